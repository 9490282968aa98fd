/*
 * Gathers OS, device model, network type, app version, screen size, total memory and a device key
 * into public fields, all filled in the constructor from Android system services. A separate set
 * of private helpers reads SIM details: getSimInfos returns an empty array unless the SIM is ready
 * and phone permissions are granted, then tries the subscription list on API 22 and later and
 * falls back to a single TelephonyManager entry. toString gives a short one-line summary.
 */
package sedi.android.net.transfer_object;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Locale;

import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.LogUtil;

public class DeviceInfo {
    public String OsName;
    public String OsVersion;
    public String DeviceModel;
    public String ConnectionType;
    public String TotalRamMb;
    public String ScreenResolution;
    public String AppVersion;
    public String DeviceKey;
    public SimcardInfo[] SimcardInfos;

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public DeviceInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        OsName = "Android";
        OsVersion = Build.VERSION.RELEASE;
        // Brand followed by the model in parentheses.
        DeviceModel = String.format("%s (%s)", Build.BRAND, Build.MODEL);

        DeviceKey = Build.SERIAL;
        // No connectivity service or no active network gives "Unknown"; otherwise the active
        // network's type name is used.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null)
            ConnectionType = connectivityManager.getActiveNetworkInfo().getTypeName();
        else
            ConnectionType = "Unknown";
        try {
            AppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppVersion = "";
            e.printStackTrace();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics != null) {
            // Height comes first, so a portrait screen of 1080 by 1920 pixels gives "1920x1080";
            // the English locale keeps plain ASCII digits.
            ScreenResolution = String.format(Locale.ENGLISH, "%dx%d", metrics.heightPixels, metrics.widthPixels);
        } else {
            // Placeholder used only when display metrics are unavailable.
            ScreenResolution = "0000x0000";
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Without an ActivityManager the MemoryInfo keeps its default totalMem of 0, so TotalRamMb
        // becomes "0".
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        // Divides bytes by 0x100000 (1,048,576) to get whole megabytes, e.g. 3,221,225,472 bytes
        // gives "3072".
        TotalRamMb = String.valueOf(mi.totalMem / 0x100000L);
    }

    /**
     * Returns an empty array when the SIM is not ready or phone permissions are missing; otherwise
     * a non-null array from one of the two readers.
     */
    private SimcardInfo[] getSimInfos(Context context, TelephonyManager telephonyManager) {
        SimcardInfo[] simcardInfos = new SimcardInfo[0];
        if (!isSimReady(telephonyManager.getSimState()))
            return simcardInfos;
        if (isMakeReadNumber(context)) {
            if (isPosibleReciveFromSubscription())
                simcardInfos = getSimInfosNew(context);
            // The subscription reader returns null for a missing list and may return an empty
            // array, and both cases fall back to the single-SIM reader.
            if (simcardInfos == null || simcardInfos.length < 1)
                simcardInfos = tryGetSimcardInfosOld(telephonyManager);
        }
        return simcardInfos;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private SimcardInfo[] getSimInfosNew(Context context) {
        // One SimcardInfo per active subscription, holding its number and ICC id; a null list
        // returns null so the caller can fall back.
        List<SubscriptionInfo> subscriptionInfos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        if (subscriptionInfos != null) {
            SimcardInfo[] simCardInfo = new SimcardInfo[subscriptionInfos.size()];
            for (int i = 0; i < subscriptionInfos.size(); i++) {
                SubscriptionInfo info = subscriptionInfos.get(i);
                simCardInfo[i] = new SimcardInfo(info.getNumber(), info.getIccId());
            }
            return simCardInfo;
        }
        return null;
    }

    private boolean isPosibleReciveFromSubscription() {
        // API level 22 is LOLLIPOP_MR1, the level getSimInfosNew is targeted at.
        return android.os.Build.VERSION.SDK_INT >= 22;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private SimcardInfo[] tryGetSimcardInfosOld(TelephonyManager telephonyManager) {
        // Always one element long; the element stays null when the manager is missing or the SIM
        // is not ready.
        SimcardInfo[] result = new SimcardInfo[1];
        if (telephonyManager != null && isSimReady(telephonyManager.getSimState()))
            result[0] = new SimcardInfo(telephonyManager.getLine1Number(), telephonyManager.getSimSerialNumber());
        return result;
    }

    private boolean isMakeReadNumber(Context context) {
        // READ_PHONE_NUMBERS is checked only on Android O and later; before that READ_PHONE_STATE
        // alone decides.
        boolean readPhoneStateAllowed = AppPermissionHelper.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);
        boolean readPhoneNumberAllowed = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            readPhoneNumberAllowed = AppPermissionHelper.checkPermission(context, android.Manifest.permission.READ_PHONE_NUMBERS);
        return readPhoneStateAllowed && readPhoneNumberAllowed;
    }

    private boolean isSimReady(int simState) {
        return simState == android.telephony.TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Null fields are appended as the text "null"; any exception is logged and the partial
        // text is returned.
        try {
            result.append("Android:" + OsVersion);
            result.append("|Device:" + DeviceModel);
            result.append("|DriverAppVer:" + AppVersion);
        } catch (Exception e) {
            LogUtil.log(LogUtil.ERROR, e.getMessage());
        }
        return result.toString();
    }
}
