package sedi.driverclient.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.activities.NewFunctionSettingActivity;

/**
 * The settings from the drawer (sound, other) and the quick settings the first connect
 * opens; what a changed setting changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppOnStandIn {
    @Test
    public void silencedChatSoundSilencesTheNextMessage() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        dispatcher("/message", "{\"driverId\": 101, \"text\": \"First\"}");
        // With the chat sound still on, the message lands on the channel whose id is the sound
        // resource's id as a string, so the channel id shows which sound was chosen.
        assertEquals(String.valueOf(R.raw.sound_message), messageNotification("First").getChannelId());

        SettingActivity settings = openFromMenu(R.id.menu_settings, SettingActivity.class).get();
        settings.findViewById(R.id.btnSoundSettings).performClick();
        idle();
        ((CheckBox) settings.findViewById(R.id.cbChatMessage)).setChecked(false);
        settings.findViewById(R.id.SaveSettingsButton).performClick();
        idle();
        // Saving the sound page returns to the settings menu, so a visible menu shows that the
        // save went through.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llSettingsMenu).getVisibility());

        dispatcher("/message", "{\"driverId\": 101, \"text\": \"Second\"}");
        // After the chat box is unchecked, the next message goes to the plain "SDC_NOTIFICATION"
        // channel instead of the sound's channel.
        assertEquals("SDC_NOTIFICATION", messageNotification("Second").getChannelId());
    }

    @Test
    public void anotherLanguageIsTheNextScreensOne() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        SettingActivity settings = openFromMenu(R.id.menu_settings, SettingActivity.class).get();
        settings.findViewById(R.id.btnOtherSettings).performClick();
        idle();
        ((Spinner) settings.findViewById(R.id.LanguageSpiner)).setSelection(4); // English
        // The spinner's selection reaches the screen only after the queued work has run, and that
        // is when the restart toast appears.
        idle();
        assertEquals(settings.getString(R.string.msg_UpdateLanguageNeedReset), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.SaveSettingsButton).performClick();
        idle();

        // Help is opened from the main screen's drawer after the save, so its locale shows whether
        // the new language applies to screens created afterwards.
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_help).performClick();
        GroupingActivity help = started(app, GroupingActivity.class).get();
        assertEquals("en", help.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theRouteTimeoutSurvivesSavingTheOtherSettings() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        SettingActivity settings = openFromMenu(R.id.menu_settings, SettingActivity.class).get();
        settings.findViewById(R.id.btnOtherSettings).performClick();
        idle();
        ((EditText) settings.findViewById(R.id.et_osmr_timeout)).setText("15");
        settings.findViewById(R.id.SaveSettingsButton).performClick();
        idle();

        // The other-settings page is reopened so that its fields are filled again from what was
        // saved, not from what was typed.
        settings.findViewById(R.id.btnOtherSettings).performClick();
        idle();
        assertEquals("15", ((EditText) settings.findViewById(R.id.et_osmr_timeout)).getText().toString());
        ((CheckBox) settings.findViewById(R.id.developerMode)).setChecked(true);
        // The second save changes only developer mode; the timeout typed earlier must still be 15
        // after it.
        settings.findViewById(R.id.SaveSettingsButton).performClick();
        idle();
        assertEquals(15, Prefs.getInt("OSMR_TIMEOUT"));
        assertTrue(Prefs.getBool("DEVELOPER_MODE"));
    }

    @Test
    public void quickSettingsOpenOnTheFirstConnectOnly() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        // On the first connect after login, the app opens the quick settings by itself.
        NewFunctionSettingActivity quick = started(app, NewFunctionSettingActivity.class).get();
        ((CheckBox) quick.findViewById(R.id.cbMoveOnBourse)).setChecked(true);
        ((Spinner) quick.findViewById(R.id.spnrNavigatorType)).setSelection(1); // Google: no confirmation
        quick.findViewById(R.id.btnSave).performClick();
        assertTrue(quick.isFinishing());
        assertTrue(Prefs.getBool("AUTO_MOVE_BOURSE_PAGE"));
        assertEquals("Google", Prefs.getString("NAVIGATION_TYPE"));

        // Restarting the app means a second connect, and the quick settings must not open on it.
        endApp();
        startApp();
        // CheckSession2 is received once per start, so two requests and a main screen mean that
        // the second connect has finished.
        await(() -> state.getReceived("CheckSession2").size() == 2 && app.findViewById(R.id.btnMenu) != null);
        idle();
        // getNextStartedActivity takes each recorded start off the queue; the loop checks all of
        // them and fails on any that opens the quick settings.
        for (android.content.Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse(next.toString(), next.getComponent() != null && next.getComponent().getClassName().equals(NewFunctionSettingActivity.class.getName()));
    }

    /** The message notification once it shows text. */
    private static Notification messageNotification(String text) throws InterruptedException {
        // The check waits for the notification's text, not only for the notification. Every
        // message shares MESSAGE_ID, so the first message's notification would already pass a
        // check for presence while the second is still on its way.
        await(() -> {
            Notification shown = shadowOf(NotificationHelper.getInstance().getNotificationManager()).getNotification(NotificationHelper.MESSAGE_ID);
            return shown != null && String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).equals(text);
        });
        // The notification is read once more after the wait, because await returns no value.
        return shadowOf(NotificationHelper.getInstance().getNotificationManager()).getNotification(NotificationHelper.MESSAGE_ID);
    }
}
