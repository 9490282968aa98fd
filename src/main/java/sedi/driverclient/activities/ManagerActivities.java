/*
 * Routes startup: launches an intent left pending in the IntentHandler singleton, or the Launcher
 * activity when none is pending.
 */
package sedi.driverclient.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import sedi.driverclient.IntentHandler;
import sedi.driverclient.Launcher;

public class ManagerActivities extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNecessaryActivity();
    }

    private void loadNecessaryActivity() {
        if (IntentHandler.getInstance().getIntent() != null) {
            startActivity(IntentHandler.getInstance().getIntent());
            // The pending intent is cleared after starting it, so a later creation of this
            // activity goes to Launcher instead of replaying it.
            IntentHandler.getInstance().setIntent(null);
        } else {
            Intent splashScreenActivity = new Intent(getApplicationContext(), Launcher.class);
            startActivity(splashScreenActivity);
        }
    }
}
