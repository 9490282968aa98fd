/*
 * Collects device location through a singleton that listens to the GPS and network providers in
 * bursts. A background thread posts listener registration to the main thread whenever no listener
 * is active and the scheduled time has passed. When the sending interval is 20 s or more, the
 * first fix that is not skipped removes the updates and schedules the next burst. Accepted fixes
 * are filtered, stored as the last known location and passed to registered listeners. Provider
 * switches are also reported to the server.
 */
package sedi.android.geo_location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.gps.MobileLocation;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;
import sedi.geocoderplus.Address;
import sedi.geocoderplus.Geocoder;

public class LocationService implements LocationListener {

    /**
     * Set once by with(); me() returns null until then.
     */
    private static LocationService instance;

    private LocationManager mLocationManager;
    private Geocoder mGeoCoder;

    /**
     * Starts invalid, so the first fix from any provider is accepted; it is reset to invalid when
     * GPS is disabled.
     */
    private MobileLocation mLastKnowLocation = new MobileLocation();
    private List<LocationListener> mListeners = new ArrayList<>();
    /**
     * Subtracted when stale timestamps are corrected; nothing in this class changes it from 0.
     */
    private long mDeltaGpsTime = 0;

    private int mGpsSendingIntervalInSec;
    private Thread gpsMonitoringThread;
    /**
     * Earliest time in ms at which the thread may register listeners again; 0 means at once.
     */
    private volatile long nextRunTime;
    private volatile boolean isMonitoringRun = true;
    /**
     * True from the moment a registration is posted until updates are removed or permission is
     * missing; while true, the thread only sleeps.
     */
    private volatile boolean isListenNow;

    public static boolean isLocationEnabled;

    private LocationService(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGeoCoder = new Geocoder();
    }

    public static LocationService me() {
        return instance;
    }

    /**
     * Creates the instance with the given context on the first call, and starts monitoring again
     * on every call.
     */
    public static LocationService with(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }
        instance.startMonitoring(context);
        return instance;
    }

    @SuppressLint("MissingPermission")
    private void startLocationListener(Context context) {
        if (AppPermissionHelper.locationEnabledPermission(context)) {
            startListener(LocationManager.GPS_PROVIDER);
            startListener(LocationManager.NETWORK_PROVIDER);
        } else {
            Toast.makeText(context, R.string.location_permission_deny, Toast.LENGTH_SHORT).show();
            // Retries the permission check after 2 s: clearing isListenNow lets the thread post
            // another attempt once nextRunTime passes.
            nextRunTime = System.currentTimeMillis() + 2000;
            isListenNow = false;
        }
    }

    public void setGpsSendingIntervalInSec(int gpsSendingIntervalInSec) {
        mGpsSendingIntervalInSec = gpsSendingIntervalInSec;
    }

    public void startMonitoring(Context context) {
        // Set before the thread check, so a stopped thread that has not yet left its loop keeps
        // running instead of being replaced.
        isMonitoringRun = true;
        if (gpsMonitoringThread == null || gpsMonitoringThread.getState() == Thread.State.TERMINATED) {
            gpsMonitoringThread = new Thread(() -> {
                while (isMonitoringRun) {
                    try {
                        // Setting isListenNow here, before posting, stops the loop from posting
                        // the same registration again on its next pass.
                        if (!isListenNow && (nextRunTime <= System.currentTimeMillis())) {
                            isListenNow = true;
                            AsyncAction.runInMainThread(() -> {
                                startLocationListener(context);
                            });
                        } else {
                            // A changed nextRunTime or isListenNow is noticed within this 1.2 s
                            // poll.
                            Thread.sleep(1200);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop continues while isMonitoringRun is
                        // true.
                        LogUtil.log(e);
                    }
                }
            });
        }
        if (!gpsMonitoringThread.isAlive()) {
            gpsMonitoringThread.start();
        }
    }

    public void resetMonitoringTime() {
        // Makes the current pause end at once, but it only matters while no listener is active.
        nextRunTime = 0;
    }

    public void stopMonitoring() {
        // Only ends the polling loop after its current sleep; location updates already requested
        // stay registered.
        isMonitoringRun = false;
    }

    private void stopListenerIfNeeded() {
        // Below 20 s, listeners stay registered without pause; at 20 s or more, each fix ends the
        // burst. Example: an interval of 60 with the taximeter idle puts the next run 60000 ms
        // away, while a working taximeter always gives 20000 ms.
        if (mGpsSendingIntervalInSec >= 20) {
            long delay = TaximeterService2.isWorkingNow() ? 20 : mGpsSendingIntervalInSec;
            nextRunTime = System.currentTimeMillis() + delay * 1000;
            mLocationManager.removeUpdates(this);
            isListenNow = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void startListener(String provider) {
        // Providers the device lacks are skipped; updates are requested every 2000 ms with no
        // minimum distance.
        if (mLocationManager.getAllProviders().contains(provider)) {
            mLocationManager.requestLocationUpdates(provider,
                    2000,
                    0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first valid fix is taken from whichever provider delivers it.
        if (!mLastKnowLocation.isValidLocation()) {
            mLastKnowLocation = new MobileLocation(location);
        } else {
            // After the first fix, only GPS fixes replace the stored location. A network fix is
            // dropped outright at intervals of 20 s or more; below that, listeners are still
            // called, but with the unchanged stored location.
            if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                if (mGpsSendingIntervalInSec >= 20) {
                    return;
                }
            } else {
                // Inaccurate fix at low speed: keep the previous coordinates
                if (mLastKnowLocation.getLatLong().isValid() && location.getAccuracy() > 50 && ((location.getSpeed() * 3.6) <= 4)) {
                    // Speed is in m/s, so multiplying by 3.6 gives km/h. A fix with 80 m accuracy
                    // at 1 m/s (3.6 km/h) keeps the old coordinates and accuracy but its own time.
                    location.setLatitude(mLastKnowLocation.getLatitude());
                    location.setLongitude(mLastKnowLocation.getLongitude());
                    location.setAccuracy(mLastKnowLocation.getAccuracy());
                }
                mLastKnowLocation = new MobileLocation(location);
            }
        }

        for (LocationListener listener : mListeners) {
            listener.onLocationChanged(mLastKnowLocation.getLocation());
        }

        // Reached for the first fix and for every GPS fix, so with long intervals one accepted fix
        // ends the burst.
        stopListenerIfNeeded();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        for (LocationListener listener : mListeners) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        sendChangeStateOnServer(provider, LocationProviderState.ENABLED);

        for (LocationListener listener : mListeners) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        sendChangeStateOnServer(provider, LocationProviderState.DISABLED);

        // Clearing the stored fix when GPS is off lets the next fix from any provider be accepted.
        if (!isGpsEnabled()) {
            mLastKnowLocation = new MobileLocation();
        }

        for (LocationListener listener : mListeners) {
            listener.onProviderDisabled(provider);
        }
    }

    private void sendChangeStateOnServer(String provider, LocationProviderState state) {
        try {
            // Reported only once the client is fully authorized; failures are logged and do not
            // stop listener dispatch.
            if (SeDiDriverClient.IsFullAuthorized) {
                ServerProxy.GetInstance().ChangeLocationProviderState(provider, state);
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    public boolean checkEnabled(String provider) {
        // Without a LocationManager, every provider is reported as enabled.
        if (mLocationManager == null)
            return true;
        return mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider);
    }

    public MobileLocation getLocation() {
        // Changes the stored fix: its time is overwritten in place.
        correctTimeIfNeeded(mLastKnowLocation);
        return mLastKnowLocation;
    }

    public MobileLocation getRegistrationLocation() {
        return getLocation();
    }

    private void correctTimeIfNeeded(MobileLocation mobileLocation) {
        // Whole seconds by integer division: a fix 10.9 s old gives 10 and is left alone, while
        // one 11 s old is restamped to now minus mDeltaGpsTime.
        long delta = (System.currentTimeMillis() - mobileLocation.getTime()) / 1000;
        if (delta > 10) {
            mobileLocation.getLocation().setTime(System.currentTimeMillis() - mDeltaGpsTime);
        }
    }

    public boolean isGpsEnabled() {
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public List<Address> getAddressListByLocationName(String addressName) throws IOException {
        return mGeoCoder.getFromLocationName(addressName);
    }

    public MobileLocation getFakeMoscowLocation() {
        // Fixed coordinates stamped with the current time, not taken from any provider.
        return new MobileLocation(new LatLong(55.751244, 37.618423), DateTime.now());
    }

    public MobileLocation getFakeBerlinLocation() {
        return new MobileLocation(new LatLong(52.520008, 13.404954), DateTime.now());
    }
    public MobileLocation getFakeZurishLocation() {
        return new MobileLocation(new LatLong(47.3667, 8.55), DateTime.now());
    }

    public void addListener(LocationListener listener) {
        // No duplicate check: a listener added twice is called twice per event, and removeListener
        // drops one entry.
        mListeners.add(listener);
    }

    public void removeListener(LocationListener listener) {
        mListeners.remove(listener);
    }
}
