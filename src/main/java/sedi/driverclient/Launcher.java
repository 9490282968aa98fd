/*
 * Entry activity that starts analytics, connects to the install referrer service on flagged
 * launches, then opens either the main client screen or an alert screen. It finishes itself right
 * after, so it never stays in the back stack.
 */
package sedi.driverclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import ru.taxioptimal.driver.R;

import sedi.android.utils.LogUtil;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.AlertActivity;

public class Launcher extends Activity implements InstallReferrerStateListener {

    private InstallReferrerClient mInstallReferrerClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        mInstallReferrerClient = InstallReferrerClient.newBuilder(this).build();
        // The referrer connection is opened only when the FIRST_LAUNCH_3 preference is true.
        if ((Prefs.getBool("FIRST_LAUNCH_3"))) {
            mInstallReferrerClient.startConnection(this);
        }

        Intent intent = new Intent(this, SeDiDriverClient.class);

        // An installed Xposed installer replaces the main screen with an error screen
        try {
            PackageManager packageManager = getPackageManager();
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // so the usual case ends in the empty catch and keeps the default intent.
            if (packageManager.getApplicationInfo("de.robv.android.xposed.installer", 0) != null) {
                intent = AlertActivity.getIntent(this, getString(R.string.xposed_error_title), getString(R.string.xposed_error_message));
                LogUtil.log(LogUtil.ERROR, getString(R.string.xposed_error_message));
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context using the saved LANGUAGE preference, so string lookups in this
        // activity, including the alert texts, go through the wrapped context.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // The response code is not read. The connection is closed as soon as setup finishes,
        // whatever the result.
        mInstallReferrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
