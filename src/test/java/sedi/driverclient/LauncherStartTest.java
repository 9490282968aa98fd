package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.taxioptimal.driver.R;

import sedi.android.net.socket_helper.SocketManager;
import sedi.android.ui.MainViewManager;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import stubs.server.DispatchServer;
import stubs.server.DispatchState;

/**
 * The app starts from its launcher activity, the main activity comes up on its splash layout,
 * connects by itself (AUTO_CONNECT) to the dispatch server its settings name and, with no saved
 * account, offers the login dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    private DispatchServer server;
    private SeDiDriverClient client;

    @After
    public void stop() {
        if (server != null)
            server.close();
    }

    @Test
    public void launcherOpensSplashThatConnectsAndOffersLogin() throws Exception {
        server = new DispatchServer(DispatchState.load(DispatchState.defaultDataFile()));
        client = launch(server.start(0));

        assertEquals(R.layout.activity_splash, MainViewManager.GetInstance().getCurrentLayout());
        assertTrue(client.findViewById(R.id.appNameText).isShown());
        await(30, () -> ShadowDialog.getLatestDialog() instanceof SmsAuthorizationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SocketManager.GetInstance().IsConnected());
        assertEquals(1, server.getConnectionCount());
    }

    @Test
    public void unreachableServerEndsInConnectionFailureMessage() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        client = launch(closedPort);

        // The first connect and two reconnects of the watchdog fail; the third failure is shown.
        String failure = client.getString(R.string.msg_ServerConnectionIsFail);
        await(60, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && String.valueOf(shadowOf(dialog).getMessage()).startsWith(failure + " 127.0.0.1");
        });
        assertFalse(SocketManager.GetInstance().IsConnected());
    }

    /** Sets the app's server settings, starts Launcher and the activity it hands on to. */
    private static SeDiDriverClient launch(int port) {
        Prefs.setValue("SERVER_ADDRESS", "127.0.0.1");
        Prefs.setValue("SERVER_PORT", port);
        Prefs.setValue("USE_WEBSOCKETS", false);
        Prefs.setValue("AUTO_CONNECT", true);

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SeDiDriverClient.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(SeDiDriverClient.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    private static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition reached within " + seconds + " s", condition.getAsBoolean());
    }
}
