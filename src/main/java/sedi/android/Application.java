/*
 * Sets up process-wide services when the app process starts and makes them reachable through
 * static accessors. The constructor stores the instance, and onCreate stores the context. onCreate
 * then resolves the build type and initializes preferences, theme, logging, notifications, the
 * default Realm database, the map tile user agent, WorkManager and the crash handler. Static
 * getters return null until the matching step has run. The remaining static helpers query SIM
 * state and connectivity, apply the saved language, and copy text to the clipboard for whatever
 * context they are given.
 */
package sedi.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.work.WorkManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Locale;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import ru.taxioptimal.driver.R;

import sedi.android.fabrics.BuildTypes;
import sedi.android.logs.ApplicationUncaughtExceptionHandler;
import sedi.android.net.DataStorage;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.realm_db.RealmMigration;
import sedi.driverclient.realm_db.data.DeviceUserAccount;

public class Application extends android.app.Application {
    /**
     * Defaults to SeDi and is replaced in onCreate by the enum constant named by the build_type
     * string resource; isBuildType compares against this value.
     */
    public static BuildTypes BUILD_TYPE = BuildTypes.SeDi;

    public static boolean PAUSE_NOW = false;

    /**
     * Copied into Prefs during onCreate, so other code reads it through preferences rather than
     * through this field.
     */
    private final String YANDEX_KEY = "YANDEX_NAVIGATOR_KEY_PLACEHOLDER";

    public static final String APP_PREFERENCES_KEY_DRIVER_SELECTED = "KEY_BONUS_USER_CHOISED";
    public static final int EASY_SETTING_VERSION = 1;


    /**
     * Filled from DataStorage.getInstance() in onCreate and stays null before that or when the
     * build type check returns early.
     */
    private static DataStorage mDataStorage;
    private static Context mContext;
    private static Application instance;
    /**
     * Shared static slot holding one account between setNewRegisterUser and getNewRegisterUser;
     * each set replaces the previous value.
     */
    public static DeviceUserAccount mTempUser;
    private static String authorizationGroup;

    public void onCreate() {
        super.onCreate();
        mContext = this;

        try {
            // valueOf throws when the resource string is not an exact constant name, so the
            // assignment is skipped and BUILD_TYPE keeps SeDi; the return then skips every later
            // setup step, including storage, Prefs, Realm and WorkManager.
            BUILD_TYPE = BuildTypes.valueOf(getString(R.string.build_type));
        } catch (IllegalArgumentException e) {
            Toast.makeText(mContext, "This version is not branded, please add to buildType value", Toast.LENGTH_SHORT).show();
            return;
        }

        mDataStorage = DataStorage.getInstance();

        // Prefs must be initialized before the setValue call below writes into it.
        Prefs.init(this);
        ThemeSelector.init(this);
        Prefs.setValue("YANDEX_NAVIGATOR_KEY", YANDEX_KEY);

        LogUtil.init(this);

        NotificationHelper.with(this);

        //
        // Realm Instance
        //

        Realm.init(this);

        // When the stored database has an older schema version than 11, Realm runs RealmMigration
        // on open; raising the version requires a matching migration step.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("default.realm")
                .migration(new RealmMigration())
                .schemaVersion(11)
                .build();

        // osmdroid sends this value as the HTTP User-Agent when it downloads map tiles.
        OpenStreetMapTileProviderConstants.setUserAgentValue("ru.taxioptimal.driver");

        // After this, Realm.getDefaultInstance() anywhere in the app opens default.realm with the
        // configuration above.
        Realm.setDefaultConfiguration(config);

        //
        // register work manager
        //
        WorkManager.initialize(
                this,
                new androidx.work.Configuration.Builder()
                        .setMinimumLoggingLevel(Log.VERBOSE)
                        .build());

        //
        // register crash handler
        //

        Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler());
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Обновляем выбраный язык
     */
    public static void updateLocale() {
        // Reads the LANGUAGE preference and pushes it into the application resources'
        // configuration. Any exception, such as one from mContext still being null, is printed and
        // ignored, and the previous locale is left in place.
        try {
            Resources res = mContext.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            String langName = Prefs.getString("LANGUAGE");
            conf.locale = new Locale(langName);
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can be
        // loaded by the code in onCreate.
        MultiDex.install(base);
    }

    public static Application getInstance() {
        return instance;
    }

    public Application() {
        // The framework constructs the application before any other component, so getInstance is
        // non-null from then on.
        instance = this;
    }

    public static void setNewRegisterUser(DeviceUserAccount tempUser) {
        mTempUser = tempUser;
    }

    public static DeviceUserAccount getNewRegisterUser() {
        return mTempUser;
    }

    public static boolean isBuildType(BuildTypes checkTo) {
        // A null argument yields false, because equals is called on BUILD_TYPE.
        return BUILD_TYPE.equals(checkTo);
    }

    public static String getAuthorizationGroup() {
        return authorizationGroup;
    }

    public static void setAuthorizationGroup(String authorizationGroup) {
        Application.authorizationGroup = authorizationGroup;
    }

    /**
     * @return Does the application have SimCard
     */
    public static boolean haveSimCard(Context context) {
        try {
            TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telMngr.getSimState();
            // Only ABSENT maps to false and READY to true; every other state, such as a locked or
            // not-yet-ready SIM, falls through to the final return false.
            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    return false;
                case TelephonyManager.SIM_STATE_READY:
                    return true;
            }
        } catch (Exception e) {
            // Failures, such as a missing telephony service, are reported and then also end in
            // false.
            ToastHelper.showError(190, e);
        }

        return false;
    }

    /**
     * @return Does the application have Internet Connection
     */
    public static boolean haveLan(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives a null
        // netInfo and so false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The label is the clip's description, not its content; any failure is logged at
            // verbose level and not rethrown.
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            LogUtil.log(Log.VERBOSE, e.getMessage());
        }
    }

    public static DataStorage getDataStorage() {
        // Null until onCreate has run past the build type check.
        return mDataStorage;
    }
}
