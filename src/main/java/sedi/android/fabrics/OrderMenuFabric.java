/*
 * Builds the order menu items for the current driver. Evacuator-type drivers get web-based order
 * lists. Each such item builds a URL from the driver's API channel, license and a preset name and
 * opens it in BrowserActivity, or shows an alert and does nothing if either value is empty. All
 * other drivers get items that start native activities, with the set chosen by build type.
 */
package sedi.android.fabrics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.MenuCommandItem;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.driver_badge_activity.DriverBadgeActivity;
import sedi.driverclient.activities.order_history_activity.OrderHistoryActivity;
import sedi.driverclient.activities.plate_screen_activity.PlateScreenMainActivity;

public class OrderMenuFabric {

    /**
     * Driver type is checked before build type, so an evacuator driver never sees the native
     * items, whatever the build type. A mobile dispatcher evacuator gets four items; any other
     * evacuator gets only the accepted-orders history.
     */
    public static MenuCommandItem[] getItems(Context context) {
        if (Driver.me().isEvacuatorType()) {
            if (Driver.me().isMobileDispatcher()) {
                return new MenuCommandItem[]{
                        getActiveWorkOrdersItem(context),
                        getSentToWorkOrdersItem(context),
                        getHistoryAcceptOrdersItem(context),
                        getHistoryGivenOrdersItem(context)
                };
            } else {
                return new MenuCommandItem[]{
                        getHistoryAcceptOrdersItem(context)
                };
            }
        }

        // LiveTaxi omits the driver badge item; the default keeps meeting plate, badge and order
        // history in that order.
        switch (Application.BUILD_TYPE) {
            case LiveTaxi:
                return new MenuCommandItem[]{
                        getMeetingPlateItem(context),
                        getOrderHistoryItem(context)
                };
            default:
                return new MenuCommandItem[] {
                        getMeetingPlateItem(context),
                        getDriverBadge(context),
                        getOrderHistoryItem(context)
                };

        }
    }

    //---------------------------------------------------------------------------------------------

    private static MenuCommandItem getMeetingPlateItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.CreatePlate),
                () -> context.startActivity(new Intent(context, PlateScreenMainActivity.class)));
    }

    private static MenuCommandItem getDriverBadge(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.DriverBadge),
                () -> context.startActivity(new Intent(context, DriverBadgeActivity.class)));
    }

    private static MenuCommandItem getOrderHistoryItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.OrderHistory),
                () -> context.startActivity(new Intent(context, OrderHistoryActivity.class)));
    }

    private static MenuCommandItem getActiveWorkOrdersItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.receive_to_work_item),
                null);
    }

    private static MenuCommandItem getSentToWorkOrdersItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.sent_to_work_item),
                () -> {
                    // A null URL means generateOrderPresetUrl has already shown an alert, so the
                    // action just stops.
                    final String url = generateOrderPresetUrl(context, PRESET_ACTIVE_OWNER);
                    if (url == null) {
                        return;
                    }

                    context.startActivity(BrowserActivity.getIntent(context, url));
                });
    }

    /**
     * This is the only item every evacuator driver gets, and it uses the archive-executor preset.
     */
    private static MenuCommandItem getHistoryAcceptOrdersItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.history_accept_item),
                () -> {
                    final String url = generateOrderPresetUrl(context, PRESET_ARCHIVE_EXECUTOR);
                    if (url == null) {
                        return;
                    }

                    context.startActivity(BrowserActivity.getIntent(context, url));
                });
    }

    private static MenuCommandItem getHistoryGivenOrdersItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.history_given_item),
                () -> {
                    // Same flow as the other preset items; only the preset differs, here
                    // archive-owner.
                    final String url = generateOrderPresetUrl(context, PRESET_ARCHIVE_OWNER);
                    if (url == null) {
                        return;
                    }

                    context.startActivity(BrowserActivity.getIntent(context, url));
                });
    }

    //---------------------------------------------------------------------------------------------

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            PRESET_ACTIVE_EXECUTOR,
            PRESET_ACTIVE_OWNER,
            PRESET_ARCHIVE_EXECUTOR,
            PRESET_ARCHIVE_OWNER
    })
    @interface PRESET_TYPE {}

    /**
     * These are the preset names sent as the preset query parameter. The PRESET_TYPE annotation
     * limits the preset argument of generateOrderPresetUrl to these four values for lint checks.
     */
    private static final String PRESET_ACTIVE_EXECUTOR  = "active-executor";
    private static final String PRESET_ACTIVE_OWNER     = "active-owner";
    private static final String PRESET_ARCHIVE_EXECUTOR = "archive-executor";
    private static final String PRESET_ARCHIVE_OWNER    = "archive-owner";

    //---------------------------------------------------------------------------------------------

    private static String generateOrderPresetUrl(Context context, @PRESET_TYPE String preset) {
        String api = Driver.me().getApiChanel();
        // TextUtils.isEmpty treats null and the empty string alike.
        if (TextUtils.isEmpty(api)) {
            AlertMessage.show(context, "Empty API_URL param.");
            return null;
        }

        String userKey = Driver.me().getLicense();
        if (TextUtils.isEmpty(userKey)) {
            AlertMessage.show(context, "Empty USER_KEY param.");
            return null;
        }

        // Worked example: API channel A, license K and preset archive-owner give
        // A/m/apps/orders/index.html?preset=archive-owner&userkey=K.
        final String apiRequestUrl = api + "/m/apps/orders/index.html?preset=" + preset;
        final String url = apiRequestUrl + "&userkey=" + userKey;

        return url;
    }
}
