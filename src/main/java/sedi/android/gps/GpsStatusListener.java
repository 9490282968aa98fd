/*
 * Keeps the most recent GPS satellite status, refreshed from the location manager on each
 * satellite-status event when fine-location permission is granted; a shared lock makes getStatus
 * return that last snapshot, or null before the first refresh.
 */
package sedi.android.gps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import sedi.android.Application;

/**
 * Используется для отслеживания состояния системы позиционирования.
 */
@Deprecated
public class GpsStatusListener implements GpsStatus.Listener{

    private LocationManager locationManager = null;
    private GpsStatus status;

    public GpsStatus getStatus(){
        synchronized (synchStatus){
            return this.status;
        }
    }

    /**
     * Lock shared by getStatus and onGpsStatusChanged; field initializers run before the
     * constructor body, so it exists before any call.
     */
    private Object synchStatus = new Object();

    public GpsStatusListener(LocationManager locationManager){
        this.locationManager = locationManager;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                synchronized (synchStatus) {
                    // Without fine-location permission the event is dropped and the previously
                    // cached status stays.
                    if (ActivityCompat.checkSelfPermission(Application.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Passing null makes the manager allocate a fresh GpsStatus instead of
                    // refilling an existing one.
                    status = locationManager.getGpsStatus(null);
                }
                break;
            }
        }
    }
}
