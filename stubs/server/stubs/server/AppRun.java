// Stand-in for the Android device: the start command. It starts the stand-in dispatch server on
// 127.0.0.1, then the app in Robolectric from its MAIN/LAUNCHER activity, runs it for a while in
// real time, prints what it does and saves a PNG of the screen shown at the end.
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sedi.android.net.socket_helper.SocketManager;
import sedi.android.ui.MainViewManager;
import sedi.configuration.Prefs;
import sedi.driverclient.Launcher;
import sedi.driverclient.SeDiDriverClient;

/**
 * The start command (README "Start"), run from the repository root through surefire:
 * <pre>
 * mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds=60 -Drun.png=target/screen.png
 * </pre>
 * Options (system properties; relative paths are taken from the repository root): run.seconds (60),
 * run.png (target/screen.png), run.port (the app's default 4020; 0 = any free port),
 * run.control-port (4021), run.data (stubs/server/data.json), run.transport (the app's default
 * SignalR on the fixed port 9011; "tcp" for the TCP path on run.port). The app's log (android.util.Log) goes
 * to stdout, with the server's lines ("[dispatch]") and this runner's ("[run]": activities, the
 * screen layout, dialogs, toasts, the connection). The system's permission questions are answered
 * as a user who allows them. Its name keeps it out of surefire's default test set.
 */
@RunWith(AppRun.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    /**
     * Sends the app's log to stdout from the start: Robolectric reads this property before it
     * creates the Application.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            if (System.getProperty("robolectric.logging") == null)
                System.setProperty("robolectric.logging", "stdout");
        }
    }

    private static final String PERMISSIONS_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private final Set<Dialog> dialogsShowing = new HashSet<>();
    private int toastsSeen;
    private String screen = "";
    private boolean connected;

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("run.seconds", 60);
        Path png = fromRoot(System.getProperty("run.png", "target/screen.png"));

        // The web API's https port must be trusted before the app builds its HTTP clients.
        WebApiServer.trustStandIn();
        DispatchState state = DispatchState.load(System.getProperty("run.data") != null
                ? fromRoot(System.getProperty("run.data")) : DispatchState.defaultDataFile());
        DispatchServer server = new DispatchServer(state);
        int port = server.start(Integer.getInteger("run.port", DispatchServer.DEFAULT_PORT));
        new ControlServer(server).start(Integer.getInteger("run.control-port", DispatchServer.DEFAULT_CONTROL_PORT));
        WebApiServer webApi = new WebApiServer(state);
        webApi.start(WebApiServer.DEFAULT_PORT);
        try {
            webApi.startTls(WebApiServer.FIXED_TLS_PORT);
        } catch (Exception ex) {
            log("no web API on the fixed https port: %s", ex);
        }
        // ---- the loyalty service's host (the hosts file of surefire's argLine names this machine)
        LoyaltyService loyalty = new LoyaltyService(state);
        try {
            loyalty.start(LoyaltyService.DEFAULT_PORT);
        } catch (Exception ex) {
            log("no loyalty service on port %d: %s", LoyaltyService.DEFAULT_PORT, ex);
        }
        // ---- the new API at its host name (SeDiApiUrl) and the address cache (the hosts file names 127.0.0.2)
        try {
            webApi.startApi(WebApiServer.API_PORT);
        } catch (Exception ex) {
            log("no new API on %s:%d, SeDiApiUrl stays the web API's address: %s", WebApiServer.API_ADDRESS, WebApiServer.API_PORT, ex);
        }
        try {
            webApi.startAddressCache(WebApiServer.ADDRESS_CACHE_PORT);
        } catch (Exception ex) {
            log("no address cache on %s:%d: %s", WebApiServer.API_ADDRESS, WebApiServer.ADDRESS_CACHE_PORT, ex);
        }
        boolean tcp = "tcp".equalsIgnoreCase(System.getProperty("run.transport"));
        if (!tcp)
            new SignalRServer(server).start(SignalRServer.FIXED_PORT);

        // The app's own settings, pointing at this machine; USE_WEBSOCKETS keeps the app's default
        // unless the TCP path is asked for.
        Prefs.setValue("SERVER_ADDRESS", "127.0.0.1");
        Prefs.setValue("SERVER_PORT", port);
        if (tcp)
            Prefs.setValue("USE_WEBSOCKETS", false);
        Prefs.setValue("AUTO_CONNECT", true);
        log("settings: SERVER_ADDRESS=%s SERVER_PORT=%d USE_WEBSOCKETS=%s AUTO_CONNECT=%s",
                Prefs.getString("SERVER_ADDRESS"), Prefs.getInt("SERVER_PORT"), Prefs.getBool("USE_WEBSOCKETS"),
                Prefs.getBool("AUTO_CONNECT"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Launcher.class.getName());
        start(launch);

        long end = System.currentTimeMillis() + seconds * 1000;
        long last = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                long now = System.currentTimeMillis();
                // The main looper's clock moves with the wall clock, so delayed work runs on time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                startRequestedActivities();
                report();
            }
        } finally {
            report();
            List<String> shown = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing())
                    shown.add(dialog.getClass().getSimpleName());
            log("at the end: %s, dialogs %s", screen, shown);
            Activity top = topActivity();
            if (top != null)
                savePng(top, png);
            webApi.stop();
            loyalty.stop();
            server.close();
        }
        log("done after %d s", seconds);
    }

    /** Creates, starts and resumes the activity the intent names, stopping the one below it. */
    private void start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null)
            below.pause();
        log("start activity %s", type.getName());
        activities.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null)
            below.stop();
    }

    /** Activities the app started (startActivity) are started in turn; finished ones go. */
    private void startRequestedActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PERMISSIONS_REQUEST.equals(next.getAction())) {
                grantPermissions();
                continue;
            }
            if (next.getComponent() == null) {
                log("no activity here for %s", next);
                continue;
            }
            start(next);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (!controller.get().isFinishing())
                continue;
            boolean wasTop = controller.get() == topActivity();
            log("activity %s finished", controller.get().getClass().getName());
            activities.remove(controller);
            if (wasTop)
                controller.pause().stop();
            controller.destroy();
            if (wasTop && topActivity() != null)
                controllerOf(topActivity()).restart().resume();
        }
    }

    /** Answers the system's permission question as a user who allows what the app asks for. */
    private void grantPermissions() {
        Activity top = topActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        log("permissions granted: %s", String.join(", ", request.requestedPermissions));
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Activity topActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities)
            if (controller.get() == activity)
                return controller;
        throw new IllegalStateException();
    }

    /** Prints what changed: the top activity and its layout, dialogs shown or closed, toasts. */
    private void report() {
        Activity top = topActivity();
        String now = top == null ? "none" : top.getClass().getSimpleName();
        if (top instanceof SeDiDriverClient && MainViewManager.GetInstance().getCurrentLayout() != 0)
            now += " layout " + top.getResources().getResourceEntryName(MainViewManager.GetInstance().getCurrentLayout());
        if (!now.equals(screen)) {
            screen = now;
            log("screen: %s", screen);
        }
        boolean connected = SocketManager.GetInstance().IsConnected();
        if (connected != this.connected) {
            this.connected = connected;
            log("server connection: %s", connected ? "connected" : "not connected");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialogsSeen.add(dialog) || (dialog.isShowing() && !dialogsShowing.contains(dialog))) {
                CharSequence title = shadowOf(dialog).getTitle();
                CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
                log("dialog shown: %s%s%s", dialog.getClass().getName(), title != null ? " \"" + title + "\"" : "",
                        message != null ? ": " + message : "");
            }
            if (dialog.isShowing())
                dialogsShowing.add(dialog);
            else if (dialogsShowing.remove(dialog))
                log("dialog closed: %s", dialog.getClass().getName());
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            log("toast: %s", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The activity's window with the dialogs shown over it, drawn as on a device. */
    private void savePng(Activity activity, Path file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        if (file.getParent() != null)
            Files.createDirectories(file.getParent());
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log("screen saved to %s (%dx%d)", file.toAbsolutePath(), bitmap.getWidth(), bitmap.getHeight());
    }

    /** A relative path is taken from the repository root (surefire runs in the module folder app/). */
    private static Path fromRoot(String path) {
        Path root = Paths.get("").toAbsolutePath();
        if (!Files.isDirectory(root.resolve("stubs")) && Files.isDirectory(root.resolveSibling("stubs")))
            root = root.getParent();
        return root.resolve(path).normalize();
    }

    static void log(String format, Object... args) {
        System.out.println("[run] " + String.format(format, args));
    }
}
