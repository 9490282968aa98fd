package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.taxioptimal.driver.R;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import stubs.server.DispatchServer;

/**
 * The notices the dispatcher pushes (ControlServer) and how the app shows them: the
 * information dialog (InformDriver), a link and a message top-most (SendMessage LinkTopMost /
 * MessageTopMost), the move to another server with the app's restart (ChangeConnectToAnotherServer),
 * and a login key sent to the phone (SendAuthKey). The photo-control pair is in
 * PhotoControlUploadTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest extends AppOnStandIn {
    @Test
    public void informationNoticeShowsItsTextAndLinks() throws Exception {
        logIn(IVAN_PHONE, 1);
        dispatcher("/notice", "{\"driverId\":" + IVAN + ",\"text\":\"Road works on <b>Lenina st.</b> until 18:00. "
                + "<a href='https://taxi-optimal.example/map'>Detour</a>\"}");

        AlertDialog notice = alert("Road works on Lenina st. until 18:00. Detour");
        assertEquals(app.getString(R.string.Notification), shadowOf(notice).getTitle().toString());
        TextView message = notice.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://taxi-optimal.example/map", links[0].getURL());
    }

    @Test
    public void linkOpensInTheBrowserAndATopMostMessageShowsOverTheApp() throws Exception {
        logIn(IVAN_PHONE, 1);
        dispatcher("/message", "{\"driverId\":" + IVAN + ",\"fromId\":1,\"type\":\"LinkTopMost\","
                + "\"text\":\"https://taxi-optimal.example/news\"}");
        Intent browser = startedIntent(app, BrowserActivity.class);
        assertEquals("https://taxi-optimal.example/news", browser.getStringExtra("URL"));

        dispatcher("/message", "{\"driverId\":" + IVAN + ",\"fromId\":1,\"type\":\"MessageTopMost\","
                + "\"text\":\"Drivers' meeting at 18:00 in the office\"}");
        dialogWith("Drivers' meeting at 18:00 in the office");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = false;
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            notified |= "Drivers' meeting at 18:00 in the office".equals(
                    String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(notified);
    }

    @Test
    public void serverSwitchRestartsTheAppOnTheOtherServer() throws Exception {
        logIn(IVAN_PHONE, 1);
        DispatchServer other = new DispatchServer(state);
        int otherPort = other.start(0);
        try {
            dispatcher("/switch-server", "{\"driverId\":" + IVAN + ",\"address\":\"127.0.0.1\",\"port\":" + otherPort + "}");
            AlertDialog restart = alert(app.getString(R.string.ServerChangeSettings));
            assertEquals(otherPort, Prefs.getInt("SERVER_PORT"));

            // Yes: the app leaves the server, asks the system to start it again and ends its process.
            assertTrue(processEnds(() -> restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
            assertEquals(1, state.getReceived("Exit").size());
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).getNextScheduledAlarm();
            assertNotNull(relaunch);
            assertEquals(SeDiDriverClient.class.getName(),
                    shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());

            // The alarm starts it: it comes up on the other server.
            startApp();
            await(() -> other.getConnectionCount() > 0);
            assertEquals(0, server.getConnectionCount());
        } finally {
            other.close();
        }
    }

    @Test
    public void loginKeySentToThePhoneLogsInWithoutTheCode() throws Exception {
        SmsAuthorizationDialog dialog = requestCode(IVAN_PHONE);
        dispatcher("/auth-key", "{\"driverId\":" + IVAN + "}");

        pick(await(SelectCarForm.class), R.id.CarsListView, 0);
        await(() -> SeDiDriverClient.IsFullAuthorized && state.getSession(IVAN) != null);
        assertFalse(dialog.isShowing());
        assertEquals(11, state.getSession(IVAN).carId);
        assertTrue(state.getReceived("GetAuthenticationData").isEmpty());
    }

    // ------------------------------------------------------------------ steps

    /** Set when the app ends its process (System.exit). */
    private static volatile boolean processEnded;

    /**
     * Runs the action with the looper until the app ends its process, which this JVM refuses
     * (surefire's argLine allows a security manager); true when it did. What the ended process
     * leaves behind is then ended as the process would be: the main activity, and the
     * process-wide instance the connection watchdog works for.
     */
    @SuppressWarnings("removal")
    private boolean processEnds(Runnable action) throws InterruptedException {
        processEnded = false;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                processEnded = true;
                throw new SecurityException("the process ends here");
            }
        });
        try {
            action.run();
            for (int i = 0; i < 1000 && !processEnded; i++) {
                idle();
                Thread.sleep(20);
            }
        } finally {
            System.setSecurityManager(null);
        }
        if (processEnded) {
            SeDiDriverClient.Instance = null;
            endApp();
        }
        return processEnded;
    }
}
