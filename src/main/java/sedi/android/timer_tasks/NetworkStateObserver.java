package sedi.android.timer_tasks;

import java.util.Timer;
import java.util.TimerTask;

import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

/**
 * Connection watchdog. Every sign of life (a command received, a connect attempt) resets its
 * timeouts. While connected and silent for PING_AFTER_MS it pings the server; a failed ping means
 * the connection is dead: it is reported as a disconnect and dropped. While disconnected, with
 * AUTO_CONNECT on and not disconnected by the user, it starts a new connect every
 * RECONNECT_AFTER_MS.
 */
public class NetworkStateObserver {
    static final long CHECK_PERIOD_MS = 5 * 1000;
    static final long PING_AFTER_MS = 30 * 1000;
    static final long RECONNECT_AFTER_MS = 10 * 1000;

    private static Timer sTimer;
    private static volatile long sLastActivity = System.currentTimeMillis();

    /**
     * Starts the watchdog once; later calls do nothing.
     */
    public static synchronized void Start() {
        if (sTimer != null)
            return;
        ResetTimeouts();
        sTimer = new Timer("NetworkStateObserver", true);
        sTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
    }

    public static void ResetTimeouts() {
        sLastActivity = System.currentTimeMillis();
    }

    /**
     * One watchdog step; runs on the timer thread, so the blocking ping does not hold up the UI.
     */
    static void check() {
        SeDiDriverClient client = SeDiDriverClient.Instance;
        if (client == null)
            return;
        long silence = System.currentTimeMillis() - sLastActivity;
        SocketManager socketManager = SocketManager.GetInstance();

        if (socketManager.IsConnected()) {
            if (silence < PING_AFTER_MS)
                return;
            long sent = System.currentTimeMillis();
            try {
                ServerProxy.GetInstance().Ping(sent, SeDiDriverClient.IsFullAuthorized);
                ResetTimeouts();
                LogUtil.log(LogUtil.INFO, "Ping %d ms", System.currentTimeMillis() - sent);
            } catch (Exception ex) {
                LogUtil.log(LogUtil.WARNING, "Ping failed: %s", ex.toString());
                // The socket drops its own event handler on Dispose, so the disconnect is
                // announced here before the socket is closed.
                socketManager.Disconnected();
                socketManager.Disconnect();
                ResetTimeouts();
            }
        } else if (Prefs.getBool("AUTO_CONNECT") && !client.IsManualDisconnect() && silence >= RECONNECT_AFTER_MS) {
            ResetTimeouts();
            client.initConnection();
        }
    }
}
