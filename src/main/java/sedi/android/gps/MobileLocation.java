/*
 * Wraps an Android Location fix and answers questions about it, falling back to defaults when no
 * fix is held. Fixes arrive through the constructors or setLocation. Getters return 200 for
 * coordinates, 500 for accuracy, the current time, or an empty provider when the wrapped fix is
 * null. isValidLocation combines accuracy, LatLong validity and mock detection, and toString uses
 * it to choose between a wait message and a formatted fix. setSpeed and setProvider change the
 * wrapped Location in place, so anyone holding it from getLocation sees the change.
 */
package sedi.android.gps;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.Locale;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.utils.LogUtil;

public class MobileLocation {

    private Location mLocation;

    public MobileLocation() {
        // 200 is outside any valid coordinate range and marks an unknown position
        mLocation = new Location(LocationManager.GPS_PROVIDER);
        mLocation.setLatitude(200.0d);
        mLocation.setLongitude(200.0d);
    }

    public MobileLocation(Location location) {
        mLocation = new Location(LocationManager.GPS_PROVIDER);
        mLocation = location;
    }

    public MobileLocation(MobileLocation location) {
        mLocation = new Location(LocationManager.GPS_PROVIDER);
        mLocation = location.getLocation();
    }

    /**
     * Accuracy is set to 1 metre, so this fix passes the 1500 m limit in isValidLocation whenever
     * LatLong accepts the coordinates.
     */
    public MobileLocation(LatLong latLong, DateTime latLongTime) {
        mLocation = new Location(LocationManager.GPS_PROVIDER);
        mLocation.setLatitude(latLong.Latitude);
        mLocation.setLongitude(latLong.Longitude);
        mLocation.setProvider(LocationManager.GPS_PROVIDER);
        mLocation.setAccuracy(1.0f);
        mLocation.setTime(latLongTime.getMillis());
    }

    public void setLocation(Location location) {
        if (location == null) return;
        // Fixes implying more than 250 km/h are ignored
        int speedKPH = (int) (location.getSpeed() * 3.6);
        if (speedKPH > 250) return;
        // The caller's Location object itself is stored, so later changes to it by the caller show
        // through this wrapper.
        mLocation = location;
        LogUtil.log(LogUtil.INFO, "Позиция изменена в %s, поставщик %s (A:%.0f, S:%.0f)", DateTime.now().toString(), mLocation.getProvider(),
                mLocation.getAccuracy(), mLocation.getSpeed());
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 200.0d;
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 200.0d;
    }

    public double getSpeed() {
        if (mLocation == null || !mLocation.hasSpeed()) {
            return 0.0;
        } else {
            // Converts m/s to km/h, for example 10 m/s becomes 36.0; a fix without speed reports
            // 0.
            return 1.0 * mLocation.getSpeed() * 3.6;
        }
    }

    public boolean isValidLocation() {
        if (mLocation == null) {
            return false;
        } else {
            // Accuracy is a radius in metres; a fix that reports none, or one above 1500 m, fails
            // regardless of its coordinates.
            boolean validAccuracy = mLocation.hasAccuracy() && mLocation.getAccuracy() <= 1500 && getLatLong().isValid();
            // Mock detection uses isMock from API 31 and isFromMockProvider on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return validAccuracy && !mLocation.isMock();
            } else {
                return validAccuracy && !mLocation.isFromMockProvider();
            }
        }
    }

    public boolean isMockLocation() {
        return mLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mLocation.isFromMockProvider();
    }

    public long getTime() {
        return mLocation != null ? mLocation.getTime() : DateTime.now().getMillis();
    }

    public int getAccuracy() {
        // The float radius is truncated, so 12.9 m reports as 12.
        return mLocation != null && mLocation.hasAccuracy() ? (int) mLocation.getAccuracy() : 500;
    }

    public String getProvider() {
        return mLocation != null ? mLocation.getProvider() : "";
    }

    public LatLong getLatLong() {
        return new LatLong(getLatitude(), getLongitude());
    }

    public Location getLocation() {
        return mLocation;
    }

    public boolean fromGps() {
        // The provider name is compared ignoring case, and a mock source on API 18 or later clears
        // the result.
        boolean fromGps = getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER);
        if (mLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fromGps = fromGps && !mLocation.isFromMockProvider();
        }
        return fromGps;
    }

    @Override
    public String toString() {
        // Until a valid fix exists, the Russian text for "Please wait..." is shown instead of the
        // coordinates.
        if (!isValidLocation())
            return "Подождите...";
        else
            return String.format(Locale.ENGLISH, "Lat: %f, Lon: %f, Acc: %.1f, Speed: %.0f, Time: %s, Prov: %s",
                    mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    mLocation.getAccuracy(),
                    mLocation.getSpeed(),
                    new DateTime(mLocation.getTime()).toString("yyyy-MM-dd'T'HH:mm:ssZ"),
                    mLocation.getProvider());
    }


    /**
     * Uses the same layout as toString but skips the validity check, so a non-null fix must be
     * held; speed here is raw m/s.
     */
    public String shortInfo() {
        return String.format(Locale.ENGLISH, "Lat: %f, Lon: %f, Acc: %.1f, Speed: %.0f, Time: %s, Prov: %s",
                mLocation.getLatitude(),
                mLocation.getLongitude(),
                mLocation.getAccuracy(),
                mLocation.getSpeed(),
                new DateTime(mLocation.getTime()).toString("yyyy-MM-dd'T'HH:mm:ssZ"),
                mLocation.getProvider());
    }

    /**
     * The value goes straight into Location, which holds m/s, so getSpeed later reports it
     * multiplied by 3.6.
     */
    public void setSpeed(int speed) {
        Location location = getLocation();
        if (location == null) return;
        location.setSpeed(speed);
    }

    public int getBearing() {
        if (mLocation == null) {
            return 0;
        } else {
            // Bearing in degrees is truncated to a whole number.
            return (int) mLocation.getBearing();
        }
    }

    public void setProvider(String provider) {
        Location location = getLocation();
        if (location == null) return;
        location.setProvider(provider);
    }
}
