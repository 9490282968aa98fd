package sedi.driverclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.foregroundservice.ForegroundService;
import sedi.android.net.socket_helper.SocketManager;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.SeDiDriverClient;
import stubs.server.DispatchState;

/**
 * The background work of the logged-in app against the stand-in: positions at the set
 * interval, the track file written and uploaded, the foreground service's notification, the
 * background GPS worker run by WorkManager after the app's process has gone, and the connection
 * coming back after the stand-in drops it. Robolectric's location shadow is the phone's GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest extends AppOnStandIn {
    /** Points along a street; a city fix of 40 m, so the track's accuracy filter stays off. */
    private static final double[] A = {55.751244, 37.618423};
    private static final double[] B = {55.753012, 37.621250};
    private static final double[] C = {55.755108, 37.624031};
    private static final float CITY_ACCURACY = 40;

    private long fixes;

    /** The driver allowed location on the phone before starting the app. */
    @Override
    protected void startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        super.startApp();
    }

    /** The app may have ended with its process already (the worker's run). */
    @Override
    protected void endApp() {
        if (!app.isFinishing())
            super.endApp();
    }

    @Test
    public void positionsGoAtTheSetIntervalAndTheTrackIsUploaded() throws Exception {
        drive(A, CITY_ACCURACY);
        logIn(IVAN_PHONE, 1);
        // The group sends every 20 s (data.json); the second position is where the car is then.
        await(() -> lastPoint("OK") != null);
        assertEquals(A[0], lastPoint("OK").latitude, 1e-6);
        long first = positions().get(0).time;
        drive(B, CITY_ACCURACY);
        for (int i = 0; i < 1500 && positions().size() < 2; i++) {
            idle();
            Thread.sleep(20);
        }
        List<DispatchState.Received> sent = positions();
        assertEquals(2, sent.size());
        long interval = sent.get(1).time - first;
        assertTrue("interval " + interval, interval >= 19500 && interval < 22000);
        DispatchState.GpsPoint now = lastPoint("OK");
        assertEquals(B[0], now.latitude, 1e-6);
        assertEquals(B[1], now.longitude, 1e-6);
        // Both points went into the track file (a worker left by an earlier test in this JVM may
        // still report a write of its own into a folder that is gone).
        assertTrue(state.getTrackReports(IVAN, "write").stream().filter(report -> report.success).count() >= 2);
        // The event the app reports: its check for other taxi apps. (Its journal's report of the
        // missing push token races with the end of login, which drops reports sent before it.)
        await(() -> !state.getSystemEvents("EventDriverHasOtherTaxiApplications").isEmpty());

        // The track file left by this run is uploaded by the next one, with both points.
        endApp();
        startApp();
        await(() -> SeDiDriverClient.IsFullAuthorized);
        drive(C, CITY_ACCURACY);
        await(() -> !state.getTrackReports(IVAN, "send").isEmpty());
        assertTrue(state.getTrackReports(IVAN, "send").get(0).success);
        assertEquals(1, state.getTrackUploads(IVAN));
        assertTrue(tracked(A));
        assertTrue(tracked(B));
    }

    @Test
    public void gpsSwitchedOffIsReportedAndPositionsGoAsBadFix() throws Exception {
        setGps(false);
        logIn(IVAN_PHONE, 1);

        AlertDialog gpsOff = alert(app.getString(R.string.gps_necessary_message));
        await(() -> lastPoint("BadFix") != null);
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        setGps(true);
        await(() -> "ENABLED".equals(state.getProviderStates(IVAN).get(LocationManager.GPS_PROVIDER)));
        setGps(false);
        await(() -> "DISABLED".equals(state.getProviderStates(IVAN).get(LocationManager.GPS_PROVIDER)));
        alert(app.getString(R.string.gps_necessary_message));
    }

    @Test
    public void foregroundServiceShowsTheDriverStatus() throws Exception {
        logIn(IVAN_PHONE, 1);

        // The app asked at its start for the foreground service; the phone starts it.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(ForegroundService.class.getName()));
        assertNotNull(started);
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();

        assertEquals(ForegroundService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(ForegroundService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel(ForegroundService.CHANNEL_ID));
        assertEquals(DriverStatus.toString(ClientStatus.valueOf(state.getDriver(IVAN).status), false),
                String.valueOf(shadowOf(notification).getContentText()));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());

        // What Android 14 asks of a location foreground service.
        PackageManager packages = app.getPackageManager();
        ServiceInfo declared = packages.getServiceInfo(new ComponentName(app, ForegroundService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, declared.getForegroundServiceType());
        List<String> permissions = Arrays.asList(packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(permissions.contains(Manifest.permission.FOREGROUND_SERVICE));
        assertTrue(permissions.contains(Manifest.permission.FOREGROUND_SERVICE_LOCATION));
    }

    @Test
    public void gpsWorkerSendsPositionsWhileTheAppIsGone() throws Exception {
        logIn(IVAN_PHONE, 1);
        String lastStatus = DriverStatus.toString(ClientStatus.valueOf(state.getDriver(IVAN).status), false);

        // The phone ends the app's process; later WorkManager runs the periodic work in a new one.
        endApp();
        SeDiDriverClient.Instance = null;
        newProcess();
        periodOver("periodic_background_gps_driver_work");
        drive(A, 10);
        await(() -> !state.getReceived("UpdateGpsData").isEmpty());

        DispatchState.Received sent = state.getReceived("UpdateGpsData").get(0);
        assertEquals(IVAN, sent.driverId);
        assertEquals(String.format(java.util.Locale.ENGLISH, "%f_%f", A[0], A[1]), sent.parameters.get("position"));
        assertNotNull(notifications().getNotificationChannel("default"));
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("default", notification.getChannelId());
        assertEquals(lastStatus, String.valueOf(shadowOf(notification).getContentText()));

        // The driver opens the app again: it takes over the connection.
        startApp();
        await(() -> SeDiDriverClient.IsFullAuthorized && state.getReceived("CheckSession2").size() == 2);
    }

    @Test
    public void droppedConnectionIsReconnectedAndTheSessionResumes() throws Exception {
        logIn(IVAN_PHONE, 1);
        // Dropped right after a position: with no fix, nothing is sent for the next 20 s, so the
        // connection watchdog (NetworkStateObserver) is what brings it back.
        await(() -> positions().size() == 1);

        assertTrue(server.disconnect(IVAN));
        await(() -> state.getSession(IVAN) == null);
        await(() -> state.getReceived("CheckSession2").size() == 2 && state.getSession(IVAN) != null
                && server.getConnection(IVAN) != null && SeDiDriverClient.IsFullAuthorized);
        assertTrue(SocketManager.GetInstance().IsConnected());
        assertEquals(12, state.getSession(IVAN).carId);
        assertEquals(1, positions().size());
    }

    @Test
    public void aCommandSentWhileDisconnectedBringsTheConnectionBack() throws Exception {
        drive(A, CITY_ACCURACY);
        logIn(IVAN_PHONE, 1);
        await(() -> state.getTrackReports(IVAN, "write").size() >= 2);

        // The app keeps writing its track (and telling the server) every second; the first of
        // these sent while the connection is down starts a new one at once, before the watchdog
        // would (10 s of silence).
        long dropped = System.currentTimeMillis();
        assertTrue(server.disconnect(IVAN));
        await(() -> state.getReceived("CheckSession2").size() == 2 && state.getSession(IVAN) != null);
        long back = System.currentTimeMillis() - dropped;
        assertTrue("reconnected after " + back + " ms", back < 8000);
        await(() -> SeDiDriverClient.IsFullAuthorized);
    }

    // ------------------------------------------------------------------ the phone's side

    /** The phone's GPS gives a fix at the point with this accuracy (m), to every location manager. */
    private void drive(double[] point, float accuracy) throws InterruptedException {
        await(() -> !listening().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point[0]);
        fix.setLongitude(point[1]);
        fix.setAccuracy(accuracy);
        fix.setSpeed(10);
        fix.setBearing(45);
        fix.setTime(System.currentTimeMillis());
        // The app asks for a fix at most every 2 s; the phone's GPS gives them 3 s apart.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 3_000_000_000L * fixes++);
        for (LocationManager manager : listening())
            shadowOf(manager).simulateLocation(fix);
        idle();
    }

    private void setGps(boolean enabled) throws InterruptedException {
        await(() -> !listening().isEmpty());
        for (LocationManager manager : locationManagers())
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        idle();
    }

    /** The location managers of the app's contexts (activity and application). */
    private Set<LocationManager> locationManagers() {
        Set<LocationManager> managers = Collections.newSetFromMap(new IdentityHashMap<>());
        if (SeDiDriverClient.Instance != null)
            managers.add((LocationManager) SeDiDriverClient.Instance.getSystemService(Context.LOCATION_SERVICE));
        managers.add((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        return managers;
    }

    private List<LocationManager> listening() {
        List<LocationManager> result = new ArrayList<>();
        for (LocationManager manager : locationManagers())
            if (!shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
                result.add(manager);
        return result;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * WorkManager's period (or back-off) for the tagged work is over: the work runs, as WorkManager's
     * test driver does it (setPeriodDelayMet), off the main thread as WorkManager's database wants.
     */
    private static void periodOver(String tag) throws Exception {
        Exception[] failure = new Exception[1];
        Thread scheduler = new Thread(() -> {
            try {
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
                for (WorkInfo work : workManager.getWorkInfosByTag(tag).get())
                    if (work.getState() == WorkInfo.State.ENQUEUED)
                        workManager.getWorkDatabase().workSpecDao().setLastEnqueuedTime(work.getId().toString(), 0);
                Schedulers.schedule(workManager.getConfiguration(), workManager.getWorkDatabase(), workManager.getSchedulers());
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        scheduler.start();
        scheduler.join();
        if (failure[0] != null)
            throw failure[0];
    }

    // ------------------------------------------------------------------ the stand-in's side

    /** The positions the app sent over its connection (UpdateGpsData3), oldest first. */
    private List<DispatchState.Received> positions() {
        List<DispatchState.Received> result = new ArrayList<>();
        for (DispatchState.Received received : state.getReceived("UpdateGpsData3"))
            if (received.driverId == IVAN)
                result.add(received);
        return result;
    }

    /** The newest position the stand-in stored with this GPS status. */
    private DispatchState.GpsPoint lastPoint(String gpsStatus) {
        DispatchState.GpsPoint last = null;
        for (DispatchState.GpsPoint point : state.getGpsPoints())
            if (point.driverId == IVAN && gpsStatus.equals(point.gpsStatus))
                last = point;
        return last;
    }

    /** Whether an uploaded track (points without a GPS status) holds the point. */
    private boolean tracked(double[] point) {
        for (DispatchState.GpsPoint stored : state.getGpsPoints())
            if (stored.gpsStatus == null && Math.abs(stored.latitude - point[0]) < 1e-6 && Math.abs(stored.longitude - point[1]) < 1e-6)
                return true;
        return false;
    }
}
