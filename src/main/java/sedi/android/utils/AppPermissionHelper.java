/*
 * Static helpers that check Android runtime permissions with ContextCompat and request them with
 * ActivityCompat, plus the draw-over-apps setting, which is reached through a system settings
 * screen. Every permission request, and each check taking no Context, goes through the shared
 * static sActivity. So setActivity or requestAllPermission must run first, and results always
 * reach that activity, whatever Context the caller passed. Version checks pick which permission
 * names apply, such as media images from Android 13 versus legacy storage below it.
 */
package sedi.android.utils;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.taxioptimal.driver.R;

import sedi.driverclient.SeDiDriverClient;

public class AppPermissionHelper {
    /**
     * Request codes passed to requestPermissions or startActivityForResult; the receiving activity
     * tells callbacks apart by them, so the values are kept distinct.
     */
    public static final int LOCATION_REQUEST_CODE = 0;
    public static final int CALL_LOG_REQUEST_CODE = 1;
    public static final int PHONE_REQUEST_CODE = 2;
    public static final int ALL_PERMISSION_REQUEST_CODE = 3;
    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 11;
    public static final int NOTIFICATIONS_PERMISSION_REQUEST_CODE = 12;
    public static final int STORAGE_PERMISSION_REQUEST_CODE_PHOTO_CONTROL = 10;
    public static final int OTHER_PERMISSION_REQUEST_CODE = 999;
    public static final int ALERT_OVERLAY_REQUEST_CODE = 20;
    public static String PHONE_REQUEST_CODE_PHONE_NUMBER = "";
    public static final String MEIZU = "Meizu";
    private static final String XIAOMI = "Xiaomi";

    /**
     * Read by the no-argument checks and by both requestPermissions overloads; null until
     * setActivity or requestAllPermission assigns it.
     */
    public static Activity sActivity;

    /**
     * Opens the overlay settings screen for this package only while drawing over other apps is not
     * allowed; the outcome arrives in onActivityResult with ALERT_OVERLAY_REQUEST_CODE.
     */
    public static void requestSystemAlertPermission(Activity activity) {
        if (!systemAlertPermissionIsEnabled(activity)) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, AppPermissionHelper.ALERT_OVERLAY_REQUEST_CODE);
        }
    }

    /**
     * Compares Build.DEVICE, the device name rather than the manufacturer, with the two brand
     * strings ignoring case.
     */
    public static boolean isExcludeAlertWindowDevice() {
        return Build.DEVICE.equalsIgnoreCase(XIAOMI) || Build.DEVICE.equalsIgnoreCase(MEIZU);
    }

    /**
     * Below Android 6 overlays need no grant, so this is true there; from 6 on
     * Settings.canDrawOverlays decides.
     */
    public static boolean systemAlertPermissionIsEnabled(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        Settings.canDrawOverlays(context)));
    }

    /**
     * Calls Settings.canDrawOverlays with no version guard; that method exists only from API 23,
     * so callers must run on Android 6 or later.
     */
    public static boolean displayOverlayPermissionIsEnabled(Context context) {
        return Settings.canDrawOverlays(context);
    }
    public static void requestDisplayOverlayPermission(Activity activity) {
        if(!displayOverlayPermissionIsEnabled(activity)) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, AppPermissionHelper.ALERT_OVERLAY_REQUEST_CODE);
        }
    }
    /**
     * The activity argument only feeds the check; the request goes through sActivity with
     * ALL_PERMISSION_REQUEST_CODE.
     */
    public static void requestLocationBackgroundPermission(Activity activity) {
        if(!locationBackgroundEnabledPermission(activity)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
        }
    }

    /**
     * The Context only feeds the check; the request uses sActivity. The names chosen match
     * externalStorageEnabledPermission: media images from Android 13, both legacy storage
     * permissions below.
     */
    public static void requestStoragePermissions(final Context context) {
        if(!externalStorageEnabledPermission(context)) {
            List<String> requestPermissions = new ArrayList<>();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions.add(READ_MEDIA_IMAGES);
            } else {
                requestPermissions.add(READ_EXTERNAL_STORAGE);
                requestPermissions.add(WRITE_EXTERNAL_STORAGE);
            }
            requestPermissions(requestPermissions.toArray(new String[0]), AppPermissionHelper.STORAGE_PERMISSION_REQUEST_CODE_PHOTO_CONTROL);
        }
    }

    public static boolean checkPowerSaveModeEnabled(@Nonnull Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager available, power saving reads as off.
        if(powerManager != null)
            return powerManager.isPowerSaveMode();
        return false;
    }

    public static boolean checkAppInFilter(@Nonnull Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // True when the fixed package name, not the activity's package, is exempt from battery
        // optimizations; false otherwise or without a PowerManager.
        if(powerManager != null)
            return powerManager.isIgnoringBatteryOptimizations("ru.taxioptimal.driver");
        return false;
    }

    /**
     * Проверка внешнего хранилища на разрешение
     */
    public static boolean externalStorageEnabledPermission(Context context) {
        // From Android 13 only READ_MEDIA_IMAGES counts; below that both read and write storage
        // must be granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkPermission(context, READ_MEDIA_IMAGES);
        }
        return checkPermission(context, READ_EXTERNAL_STORAGE) && checkPermission(context, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Проверка на журнал вызовов
     */
    public static boolean callLogEnabledPermission(Context context) {
        // Checks no permission and ignores context: true only on API levels below Jelly Bean.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Есть ли разрешения на звонки и состояние телефона
     */
    public static boolean phoneStateEnabledPermission(Context context) {
        return checkPermission(context, CALL_PHONE) && checkPermission(context, READ_PHONE_STATE);
    }

    /**
     * Есть ли разрешения на определение координат
     */
    public static boolean locationEnabledPermission(Context context) {
        // Holding only coarse location yields false, which makes requestAllPermission ask for both
        // again.
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean locationBackgroundEnabledPermission(Context context) {
        return checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean checkPermission(Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //                  +-------------------+
    //##CUSTOM_METHODS##| Права на локейшэн |
    //                  +-------------------+
    public static boolean checkLocationPermition() {
        // Goes through sActivity's application context, so it throws while sActivity is unset.
        return (checkPermission(sActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                && checkPermission(sActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    //                  +-------------------+
    //##CUSTOM_METHODS##| Права на телефон |
    //                  +-------------------+
    public static boolean checkPhonePermission() {
        // Inverted sense: true when CALL_PHONE or READ_PHONE_STATE is missing, the opposite of
        // phoneEnabledPermission.
        return (!checkPermission(sActivity, Manifest.permission.CALL_PHONE) ||
                !checkPermission(sActivity, READ_PHONE_STATE));
    }

    public static boolean phoneEnabledPermission() {
        return checkPermission(sActivity, Manifest.permission.CALL_PHONE) &&
                checkPermission(sActivity, READ_PHONE_STATE);
    }

    public static void requestPhonePermissions() {
        requestPermissions(new String[]{Manifest.permission.CALL_PHONE,
                READ_PHONE_STATE}, PHONE_REQUEST_CODE);
    }

    //                  +-------------------+
    //##CUSTOM_METHODS##| Права на контакты |
    //                  +-------------------+
    public static boolean contactsEnabledPermission() {
        return checkPermission(sActivity , Manifest.permission.READ_CONTACTS);
    }

    public static boolean notificationsEnabledPermission() {
        // Before Android 13 notifications need no runtime grant, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkPermission(sActivity , POST_NOTIFICATIONS);
        }
        return true;
    }

    public static void requestContactsPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST_CODE);
    }

    public static void requestNotificationsPermission() {
        requestPermissions(new String[]{POST_NOTIFICATIONS}, NOTIFICATIONS_PERMISSION_REQUEST_CODE);
    }

    //                  +-------------------+
    //##CUSTOM_METHODS##| Права на смс |
    //                  +-------------------+
    public static boolean checkSMSPermission()
    {
        return checkPermission(sActivity , Manifest.permission.SEND_SMS);
    }

    //                  +-------------------+
    //##CUSTOM_METHODS##| Права на позволения номеров телефонов |
    //                  +-------------------+
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean checkNumberPermissions() {
        // True only on Android 8 or later when a phone permission and READ_PHONE_NUMBERS are both
        // missing; e.g. READ_PHONE_STATE denied plus READ_PHONE_NUMBERS denied gives true, all
        // phone permissions granted gives false.
        if (checkPhonePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !checkPermission(sActivity, READ_PHONE_NUMBERS);
        }
        return false;
    }

    //                  +-------------------+
    //##CUSTOM_METHODS##| Запросить все запросы разрешений |
    //                  +-------------------+
    public static void requestAllPermission(Activity activity) {
        // Must come first: notificationsEnabledPermission and requestPermissions below both read
        // sActivity.
        sActivity = activity;
        List<String> requestPermissions = new ArrayList<>();
        // Coarse and fine are added together when either is missing; background location joins
        // this batch only on Android 10 exactly.
        if(!locationEnabledPermission(activity)) {
            requestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                requestPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }
        // Storage is asked for only below Android 10.
        if(!externalStorageEnabledPermission(activity) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                requestPermissions.add(READ_EXTERNAL_STORAGE);
                requestPermissions.add(WRITE_EXTERNAL_STORAGE);
        }
        // Notifications wait until location is granted: on a first Android 13 run with nothing
        // granted, only coarse and fine location are requested, and the notification prompt needs
        // a later call.
        if(!notificationsEnabledPermission() && locationEnabledPermission(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions.add(POST_NOTIFICATIONS);
        }
        // With everything granted no request is sent, so no ALL_PERMISSION_REQUEST_CODE callback
        // arrives.
        if(!requestPermissions.isEmpty()) {
            requestPermissions(requestPermissions.toArray(new String[0]));
        }
    }

    public static void requestPermissions(final String[] permissions) {
        ActivityCompat.requestPermissions(sActivity, permissions, ALL_PERMISSION_REQUEST_CODE);
    }

    public static void requestPermissions(final String[] permissions, final int requestCode) {
        ActivityCompat.requestPermissions(sActivity, permissions, requestCode);
    }

    /**
     * The positive button re-runs requestStoragePermissions, prompting through sActivity only if
     * storage is still missing; the negative button just dismisses.
     */
    public static void showPhotoControlExternalPermissionMissingDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.photocontrol_missing_permission_message)
                .setPositiveButton(R.string.Settings, (dialog1, which) -> {
                    requestStoragePermissions(context);
                }).setNegativeButton(R.string.Close, (dialog1, which) -> {}).create();
        dialog.show();
    }

    /**
     * Replaces any activity stored by requestAllPermission; must run before the no-argument checks
     * and requests.
     */
    public static void setActivity(SeDiDriverClient activity) {
        sActivity = activity;
    }
}
