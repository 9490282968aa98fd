/*
 * Latitude and longitude pair with a string parser, a tolerance-based comparison, a validity check
 * and conversions to the osmdroid GeoPoint and the Google Maps LatLng types.
 */
package sedi.android.net.transfer_object;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public class LatLong {
    public double Latitude;
    public double Longitude;

    /**
     * Expects longitude first: the separator is replaced by ';' and the second part becomes
     * latitude, so "30.3,59.9" with "," gives Latitude 59.9 and Longitude 30.3. A null input, a
     * missing part or bad number returns null.
     */
    public static LatLong fromStringWithRevert(String geoPoint, CharSequence revertChar) {
        try {
            geoPoint = geoPoint.replace(revertChar, ";");
            String[] strings = geoPoint.split(";");
            LatLong result = new LatLong(Double.parseDouble(strings[1]), Double.parseDouble(strings[0]));
            return result;
        } catch (Exception ex) {
            ex.toString();
        }
        return null;
    }

    public LatLong() {
    }

    public LatLong(double latitude, double longitude) {
        Latitude = latitude;
        Longitude = longitude;
    }

    public boolean Equals(LatLong pt) {
        // Points count as equal when both coordinates differ by less than 1e-05 degrees; a
        // difference on either axis alone makes them unequal.
        final double MIN_DISTANCE = 1e-05;
        if (pt == null)
            return false;
        if (this == pt)
            return true;
        return (Math.abs(pt.Latitude - Latitude) < MIN_DISTANCE && Math.abs(pt.Longitude - Longitude) < MIN_DISTANCE);
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(Latitude, Longitude);
    }

    public boolean isValid() {
        // Exact comparisons: a value of 0 or 200 in either coordinate marks the point invalid, so
        // a real point on the equator also fails.
        return Latitude != 200 && Longitude != 200 && Latitude != 0 && Longitude != 0;
    }

    @Override
    public String toString() {
        // Five decimals with a dot separator, e.g. "59.93428, 30.33509".
        return String.format(Locale.ENGLISH, "%.5f, %.5f", Latitude, Longitude);
    }

    public LatLng toLatLng() {
        return new LatLng(Latitude, Longitude);
    }

    public LatLong copy() {
        return new LatLong(Latitude, Longitude);
    }
}
