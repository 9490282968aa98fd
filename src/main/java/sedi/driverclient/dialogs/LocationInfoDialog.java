/*
 * onCreateDialog builds the view and keeps the LocationManager. onStart registers for satellite
 * status and posts a main-thread Runnable that calls refresh and reposts itself every REFRESH_MS;
 * onStop removes it and unregisters, so updates run only while the dialog is started. refresh
 * reads the providers and the last fix from LocationService.me(). The satellite counts live in two
 * fields: on API 24 and up the GnssStatus callback writes them on the same handler, so they are
 * written on the thread refresh reads them on; before that, each refresh recounts them from
 * GpsStatusListener.
 */
package sedi.driverclient.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import ru.taxioptimal.driver.R;

import sedi.android.geo_location.LocationService;
import sedi.android.gps.GpsStatusListener;
import sedi.android.gps.MobileLocation;
import sedi.android.utils.LogUtil;

/**
 * What the positioning is doing, opened from the GPS icon: whether GPS and network location are
 * on, the last fix (coordinates, accuracy, speed, source and age) and the satellites seen and used,
 * refreshed every second while shown, with a way to the system location settings. Satellites come
 * from GnssStatus from Android 7 on and from GpsStatusListener before it.
 */
public class LocationInfoDialog extends DialogFragment {
    private static final long REFRESH_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The Runnable reposts itself after every run; only removeCallbacks in onStop ends the chain.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
            mHandler.postDelayed(this, REFRESH_MS);
        }
    };

    private TextView tvProviders;
    private TextView tvFix;
    private TextView tvSatellites;

    private LocationManager mLocationManager;
    private GpsStatusListener mGpsStatusListener;
    /**
     * Held as Object and cast back to GnssStatus.Callback only behind the API 24 check.
     */
    private Object mGnssCallback;
    /**
     * -1 means no satellite status received yet; refresh shows the unknown text while the in-view
     * count is negative.
     */
    private int mSatellitesInView = -1;
    private int mSatellitesUsed = -1;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_location_info, null);
        tvProviders = view.findViewById(R.id.tvLocationProviders);
        tvFix = view.findViewById(R.id.tvLocationFix);
        tvSatellites = view.findViewById(R.id.tvLocationSatellites);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.location_info_title)
                .setView(view)
                .setPositiveButton(R.string.Close, null)
                .setNeutralButton(R.string.location_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        startSatelliteStatus();
        // post rather than postDelayed, so the first refresh happens at once and not a second
        // later.
        mHandler.post(mRefresh);
    }

    @Override
    public void onStop() {
        // The Runnable is removed before unregistering, so no refresh runs after the dialog stops.
        mHandler.removeCallbacks(mRefresh);
        stopSatelliteStatus();
        super.onStop();
    }

    private void refresh() {
        LocationService service = LocationService.me();
        // With no location service every line keeps its previous text, and the Runnable still
        // reposts itself.
        if (service == null)
            return;

        tvProviders.setText(getString(R.string.location_providers_format,
                getString(service.checkEnabled(LocationManager.GPS_PROVIDER) ? R.string.location_on : R.string.location_off),
                getString(service.checkEnabled(LocationManager.NETWORK_PROVIDER) ? R.string.location_on : R.string.location_off)));

        MobileLocation location = service.getLocation();
        // Shows the waiting text when there is no fix or its coordinates are not valid.
        if (location.getLocation() == null || !location.getLatLong().isValid()) {
            tvFix.setText(R.string.location_waiting);
        } else {
            // Age in whole seconds, clamped to 0 when the fix time is ahead of the device clock; a
            // fix 3500 ms old gives 3.
            long ageSec = Math.max(0, (System.currentTimeMillis() - location.getTime()) / 1000);
            // Locale.ENGLISH keeps a '.' as the decimal separator in the coordinates whatever the
            // device language.
            String fix = String.format(Locale.ENGLISH, getString(R.string.location_fix_format),
                    location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    location.getSpeed(), location.getProvider(), ageSec);
            if (location.isMockLocation())
                fix += "\n" + getString(R.string.location_mock);
            tvFix.setText(fix);
        }

        // Before API 24 the counts are pulled here on each refresh; from API 24 on they are pushed
        // by the callback.
        if (mGpsStatusListener != null)
            countGpsStatus(mGpsStatusListener.getStatus());
        tvSatellites.setText(mSatellitesInView < 0 ? getString(R.string.location_satellites_unknown)
                : getString(R.string.location_satellites_format, mSatellitesInView, mSatellitesUsed));
    }

    private void countGpsStatus(GpsStatus status) {
        if (status == null)
            return;
        // Counts every satellite the status lists: 9 listed with 6 used in the fix gives 9 in view
        // and 6 used.
        int inView = 0, used = 0;
        for (GpsSatellite satellite : status.getSatellites()) {
            inView++;
            if (satellite.usedInFix())
                used++;
        }
        mSatellitesInView = inView;
        mSatellitesUsed = used;
    }

    /**
     * Without the location permission (or GPS status support) the satellites stay unknown.
     */
    @SuppressLint("MissingPermission")
    private void startSatelliteStatus() {
        if (mLocationManager == null)
            return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssStatus.Callback callback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                        int used = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i))
                                used++;
                        }
                        mSatellitesInView = status.getSatelliteCount();
                        mSatellitesUsed = used;
                    }
                };
                // Kept only when registration succeeds, so stopSatelliteStatus unregisters only
                // what was registered.
                if (mLocationManager.registerGnssStatusCallback(callback, mHandler))
                    mGnssCallback = callback;
            } else {
                GpsStatusListener listener = new GpsStatusListener(mLocationManager);
                if (mLocationManager.addGpsStatusListener(listener))
                    mGpsStatusListener = listener;
            }
        } catch (RuntimeException e) {
            // A SecurityException thrown without the location permission is a RuntimeException, so
            // it lands here and the counts stay as they were.
            LogUtil.log(e);
        }
    }

    private void stopSatelliteStatus() {
        // The SDK check is repeated so the cast and call to the API 24 method only run where that
        // API exists.
        if (mGnssCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mLocationManager.unregisterGnssStatusCallback((GnssStatus.Callback) mGnssCallback);
        if (mGpsStatusListener != null)
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        // Both fields are cleared so the next onStart registers anew; the counts are not reset, so
        // after a restart the last known counts show until new status arrives.
        mGnssCallback = null;
        mGpsStatusListener = null;
    }
}
