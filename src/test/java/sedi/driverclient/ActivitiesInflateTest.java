/*
 * Builds each screen of the app under Robolectric from an intent like the one its callers make,
 * and checks that the inflated view tree holds one expected view id. The two forwarding activities
 * are instead checked by the activity they start. Every outcome goes into a shared failures list
 * instead of failing at once, so a single run reports all broken screens. The names of the checked
 * activities are compared with the activities the package info declares, so the table has to grow
 * with the manifest. OrderCompleteActivity needs a current order in the OrderManager singleton,
 * which is added just before it is built and removed after the loop.
 */
package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.taxioptimal.driver.R;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.ShortCarProfileInfo;
import sedi.android.orders.OrderManager;
import sedi.driverclient.activities.AlertActivity;
import sedi.driverclient.activities.AutoAddBalanceActivity;
import sedi.driverclient.activities.ManagerActivities;
import sedi.driverclient.activities.NewFunctionSettingActivity;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.activities.additionality.AdditionalActivity;
import sedi.driverclient.activities.balance_activity.BalanceMainActivity;
import sedi.driverclient.activities.balance_activity.BillsHistoryActivity;
import sedi.driverclient.activities.balance_activity.PaymentsHistoryActivity;
import sedi.driverclient.activities.balance_activity.TaxiLiveBalanceHistoryActivity;
import sedi.driverclient.activities.bonus_activity.Bonus_Activity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.car_editor.CarEditorActivity;
import sedi.driverclient.activities.car_editor.CarEditorListActivity;
import sedi.driverclient.activities.charterContractActivity.CharterContractActivity;
import sedi.driverclient.activities.driver_badge_activity.DriverBadgeActivity;
import sedi.driverclient.activities.driver_filter_activity.DriverFilterActivity;
import sedi.driverclient.activities.driver_profile_activity.DriverProfileActivity;
import sedi.driverclient.activities.informationActivity.InformationActivity;
import sedi.driverclient.activities.loyalty_activity.LoyaltyActivity;
import sedi.driverclient.activities.map_screen_activity.MainMapActivity;
import sedi.driverclient.activities.order_history_activity.OrderHistoryActivity;
import sedi.driverclient.activities.order_payment_activity.OrderCompleteActivity;
import sedi.driverclient.activities.order_registration_activity.OrderRegistrationActivity;
import sedi.driverclient.activities.partner_program_activity.PartnerProgramActivity;
import sedi.driverclient.activities.payment_activity.PaymentActivity;
import sedi.driverclient.activities.photo_control_activity.PhotoControlActivity;
import sedi.driverclient.activities.plate_screen_activity.PlateScreenColorPickerActivity;
import sedi.driverclient.activities.plate_screen_activity.PlateScreenMainActivity;
import sedi.driverclient.activities.plate_screen_activity.PlateScreenViewerActivity;
import sedi.driverclient.activities.qrcode.QrCodeActivity;
import sedi.driverclient.activities.qrcode.QrCodeActivityKt;
import sedi.driverclient.activities.settings.SettingActivity;
import sedi.driverclient.activities.subscription_activity.SubscriptionListActivity;
import sedi.driverclient.activities.subscription_activity.SubscriptionPrelimActivity;
import sedi.driverclient.activities.subscription_activity.SubscriptionRushActivity;
import sedi.driverclient.activities.tariffs_editor_activity.SMSDeliveredListenerActivity;
import sedi.driverclient.activities.withdrawal_activity.WithdrawalActivity;

/**
 * Every activity the manifest declares is created under Robolectric, with the intent its
 * callers build, and its layout is inflated (a view the activity binds is found). Launcher and
 * ManagerActivities have no layout: they forward to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesInflateTest {

    /**
     * One id used by the charter contract extra, by takeCurrentOrder and by the removeOrder
     * cleanup; they must stay equal or the cleanup would miss the order that was added.
     */
    private static final int ORDER_ID = 501;

    /**
     * The application serves as the context for the intents, for resource names and for the
     * package manager; forwardsTo casts the same object to Application to reach its shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each table row is {intent, view id} or {intent, view id, flag}; only the row's length is
     * read, so a third element of any value means the activity is created but not started or
     * shown.
     */
    @Test
    public void everyManifestActivityInflatesItsLayout() throws Exception {
        // the main screen comes first, as it runs when the other screens are opened from it
        Object[][] table = {
                {new Intent(context, SeDiDriverClient.class), R.id.drawer_layout_splash},
                {AlertActivity.getIntent(context, "Title", "Message"), R.id.tvMessage},
                {NewFunctionSettingActivity.getIntent(context), R.id.btnSave},
                {new Intent(context, AutoAddBalanceActivity.class), R.id.etMinBalanceLevel},
                {GroupingActivity.getIntent(context, GroupingActivity.USER_CENTER), R.id.btnRemoveUser},
                {GroupingActivity.getIntent(context, GroupingActivity.HELP), R.id.btnInformation},
                {new Intent(context, AdditionalActivity.class), R.id.my_recycler},
                {BalanceMainActivity.getIntent(context), R.id.sbi_tvBalanceInfo},
                {new Intent(context, BillsHistoryActivity.class), R.id.lvBills},
                {new Intent(context, PaymentsHistoryActivity.class), R.id.lvPayments},
                {new Intent(context, TaxiLiveBalanceHistoryActivity.class), R.id.spnrType},
                {new Intent(context, Bonus_Activity.class), R.id.tv_bonus_information},
                {BrowserActivity.getIntent(context, "https://help.vendor-one.example/mobile/paysystems/"), R.id.webView},
                {CarEditorListActivity.getIntent(context), R.id.rvCars},
                {CarEditorActivity.getIntent(context, new ShortCarProfileInfo(12, "A123BC")), R.id.llCarProperties},
                {new Intent(context, CharterContractActivity.class).putExtra(CharterContractActivity.ORDER_ID, ORDER_ID), R.id.lvCharterContract},
                {new Intent(context, DriverBadgeActivity.class), R.id.sdb_ivPhoto},
                {new Intent(context, DriverFilterActivity.class), R.id.spnrPaymentType},
                {DriverProfileActivity.getIntent(context), R.id.vpView},
                {new Intent(context, InformationActivity.class), R.id.si_tvAppVersion},
                {LoyaltyActivity.getIntent(context), R.id.tv_code},
                {MainMapActivity.getIntentByAllBourseOrder(context, true), R.id.mvOrders},
                {new Intent(context, OrderHistoryActivity.class), R.id.lvHistory},
                {new Intent(context, OrderCompleteActivity.class).putExtra(OrderCompleteActivity.COST, 350.0)
                        .putExtra(OrderCompleteActivity.WITH_CARD, false), R.id.etCost},
                {OrderRegistrationActivity.getIntent(context), R.id.etCustomerPhone},
                {new Intent(context, PartnerProgramActivity.class), R.id.etPhone},
                {new Intent(context, PaymentActivity.class), R.id.lvPaymentSystems},
                {PhotoControlActivity.getIntent(context, 7, 3), R.id.btn_finish},
                {new Intent(context, PlateScreenMainActivity.class), R.id.spm_etText},
                {new Intent(context, PlateScreenColorPickerActivity.class).putExtra("type", "PLATE_BGCOLOR"), R.id.dcp_btnSave},
                {new Intent(context, PlateScreenViewerActivity.class).putExtra("userText", "Airport"), R.id.spv_tvUserText},
                // created only: once shown, Glide would fetch the QR image from its public web host
                {new Intent(context, QrCodeActivity.class).putExtra(QrCodeActivityKt.getEXTRA_DATA_STRING(), "invite"), R.id.iv_qrcode, false},
                {new Intent(context, SettingActivity.class), R.id.flSettingPage},
                {new Intent(context, SubscriptionListActivity.class), R.id.rvSubscriptions},
                {new Intent(context, SubscriptionPrelimActivity.class), R.id.etAddressFrom},
                {SubscriptionRushActivity.getIntent(context), R.id.etMinutesToOrder},
                {new Intent(context, SMSDeliveredListenerActivity.class).putExtra(SMSDeliveredListenerActivity.KEY_PHONE_TO, "+79990000007")
                        .putExtra(SMSDeliveredListenerActivity.KEY_MESSAGE, "Code 1234"), R.id.tvSmsPhone},
                {WithdrawalActivity.getIntent(context), R.id.etWithdrawSum},
        };

        // Collecting messages lets every row run even after one throws; at the end it is compared
        // with an empty list so the assertion message shows them all.
        List<String> failures = new ArrayList<>();
        // A sorted set makes the declared-versus-covered diff readable, and duplicate rows such as
        // the two GroupingActivity intents collapse to one name.
        Set<String> covered = new TreeSet<>();

        // the two trampolines have no layout: they start the next screen (no intent is pending yet)
        IntentHandler.getInstance().setIntent(null);
        // forwardsTo returns the trampoline's name even when its check fails, so coverage still
        // counts it while the failure is recorded separately.
        covered.add(forwardsTo(Launcher.class, SeDiDriverClient.class, failures));
        covered.add(forwardsTo(ManagerActivities.class, Launcher.class, failures));

        for (Object[] row : table) {
            Intent intent = (Intent) row[0];
            // This runs outside the try, so every intent in the table must name a component; a row
            // without one ends the whole test with a NullPointerException instead of a recorded
            // failure.
            String name = intent.getComponent().getClassName();
            covered.add(name);
            try {
                // The name is matched so that the current order exists before
                // OrderCompleteActivity's onCreate runs.
                if (name.equals(OrderCompleteActivity.class.getName()))
                    takeCurrentOrder();
                // asSubclass throws ClassCastException for a non-activity class name, which the
                // catch records as a failure; create() runs only onCreate.
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
                // Two-element rows go through the rest of the visible lifecycle before the lookup.
                if (row.length < 3)
                    controller.start().postCreate(null).resume().visible();
                // getResourceEntryName turns the int id into its resource name for the message,
                // giving for example "...OrderCompleteActivity: etCost not found".
                if (controller.get().findViewById((Integer) row[1]) == null)
                    failures.add(name + ": " + context.getResources().getResourceEntryName((Integer) row[1]) + " not found");
            } catch (Throwable t) {
                // Catching Throwable also keeps AssertionErrors and Errors from one screen from
                // stopping the rest; the stack trace is printed because the list keeps only
                // toString.
                t.printStackTrace();
                failures.add(name + ": " + t);
            }
        }

        // OrderManager is a process-wide singleton, so the order added for OrderCompleteActivity
        // is removed here, after the loop, whichever rows failed.
        OrderManager.getInstance().removeOrder(context, ORDER_ID);

        Set<String> declared = new TreeSet<>();
        // GET_ACTIVITIES fills activities with fully qualified class names, which are the same
        // form as the component class names collected in covered.
        for (ActivityInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            declared.add(info.name);

        // This is checked before failures: a declared activity with no row, or a row for an
        // undeclared class, fails here first.
        assertEquals(declared, covered);
        assertEquals(new ArrayList<String>(), failures);
    }

    /** The order SeDiDriverClient holds as current when it opens OrderCompleteActivity. */
    private void takeCurrentOrder() {
        // OrderCost 350 matches the COST extra of 350.0 given to OrderCompleteActivity; the order
        // is added before its id is made current, so the current id names a stored order.
        MobileOrderInfo order = new MobileOrderInfo();
        order.OrderId = ORDER_ID;
        order.OrderCost = 350;
        OrderManager.getInstance().addOrder(context, order, null, null);
        OrderManager.getInstance().setCurrentOrderId(ORDER_ID);
    }

    /**
     * Checks that building the trampoline through its full lifecycle starts exactly the next
     * class; a missing or wrong intent is reported with its toString, which prints "null" when
     * nothing was started.
     */
    private String forwardsTo(Class<? extends Activity> trampoline, Class<? extends Activity> next, List<String> failures) {
        try {
            // Clears intents left queued by earlier activities, so a start from another screen
            // cannot be taken for this trampoline's own start.
            shadowOf((android.app.Application) context).clearNextStartedActivities();
            Activity activity = Robolectric.buildActivity(trampoline).setup().get();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null || !started.getComponent().getClassName().equals(next.getName()))
                failures.add(trampoline.getName() + " started " + started);
        } catch (Throwable t) {
            t.printStackTrace();
            failures.add(trampoline.getName() + ": " + t);
        }
        // The trampoline's name is returned from outside the try, so coverage counts it even when
        // the check above fails.
        return trampoline.getName();
    }
}
