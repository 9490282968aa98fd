package sedi.android.net.remote_command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sedi.android.net.socket_helper.SocketManager;
import sedi.android.net.transfer_object.AuthenticationResult;
import sedi.android.net.transfer_object.MobileAuthenticationInfo;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.objects.Driver;
import sedi.android.taximeter.MobileTariffInfo;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import stubs.server.DispatchServer;
import stubs.server.DispatchState;

/**
 * The app's TCP client (SocketManager, ServerConnection, ServerProxy) against the stand-in
 * dispatch server, with the app's settings pointing at it. The driver is already known to the app
 * (Driver), so each connect goes through ServerConnection's reconnect: CheckSession2.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchServerTest {
    private static final int DRIVER_ID = 101;

    private DispatchState state;
    private DispatchServer server;

    @Before
    public void connectToTheStandIn() throws Exception {
        state = DispatchState.load(DispatchState.defaultDataFile());
        server = new DispatchServer(state);
        int port = server.start(0);
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.setValue("SERVER_ADDRESS", "127.0.0.1");
        Prefs.setValue("SERVER_PORT", port);
        Prefs.setValue("USE_WEBSOCKETS", false);

        // Built, not created: its ServerConnection takes the socket events.
        SeDiDriverClient.Instance = Robolectric.buildActivity(SeDiDriverClient.class).get();
        SeDiDriverClient.IsFirstAuthorization = false;
        ShortNameInfo driver = Driver.me().getNameInfo();
        driver.Id = DRIVER_ID;
        driver.Key = state.getDriver(DRIVER_ID).licenceKey;
        Driver.me().setCarInfo(new ShortCarInfo(11, "A123BC77"));

        SocketManager.GetInstance().Initialize();
        SocketManager.GetInstance().Connect();
        await(() -> state.getSession(DRIVER_ID) != null);
    }

    @After
    public void stop() {
        SocketManager.GetInstance().Disconnect();
        server.close();
    }

    @Test
    public void checkDriverIsAnsweredFromTheServersDrivers() throws Exception {
        MobileAuthenticationInfo known = ServerProxy.GetInstance().CheckDriverAndCorrectServer2("+7 900 123-45-67");
        MobileAuthenticationInfo unknown = ServerProxy.GetInstance().CheckDriverAndCorrectServer2("+7 999 000-00-00");

        assertEquals(AuthenticationResult.UserFoundOnServer, known.getResult());
        assertEquals("Taxi Optimal", known.getGroup().getName());
        assertEquals("127.0.0.1", known.getServerName()[0]);
        assertEquals(AuthenticationResult.UserNotFound, unknown.getResult());
    }

    @Test
    public void deferredCommandIsSentAgainAfterReconnect() throws Exception {
        SeDiDriverClient.IsFullAuthorized = true;
        server.disconnect(DRIVER_ID);
        await(() -> !SocketManager.GetInstance().IsConnected());

        // Sent while disconnected, it starts a new connection (SocketManager.SendCommand), which
        // sends the deferred command again.
        AtomicReference<MobileTariffInfo> tariff = new AtomicReference<>();
        ServerProxy.GetInstance().GetTariff2(true, (error, result) -> tariff.set(result));
        await(() -> tariff.get() != null);

        assertEquals(state.getGroup(1).defaultTariffId, tariff.get().TariffId);
        assertEquals(2, state.getReceived("CheckSession2").size());
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException ignored) {
                // The activity is not created, so UI work posted by the Initialize push may fail.
            }
            Thread.sleep(20);
        }
        assertTrue("condition reached", condition.getAsBoolean());
    }
}
