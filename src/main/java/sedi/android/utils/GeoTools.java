/*
 * Measures the distance between two coordinates along the Earth's surface on a spherical model,
 * then converts it from kilometres into metres, statute miles or nautical miles.
 */
package sedi.android.utils;

import sedi.android.net.transfer_object.LatLong;

public class GeoTools {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_IN_MILE = 1.609344;
    private static final double KM_IN_NAUTICAL_MILE = 1.852;

    /**
     * Great-circle (haversine) distance between two points, in the given unit.
     */
    public static double calculateDistance(LatLong from, LatLong to, Units unit) {
        double dLat = Math.toRadians(to.Latitude - from.Latitude);
        double dLon = Math.toRadians(to.Longitude - from.Longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.Latitude)) * Math.cos(Math.toRadians(to.Latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The central angle 2·atan2(√a, √(1−a)) is multiplied by the mean radius. Here a stays
        // within [0, 1], so both roots are real. One degree of latitude along a meridian gives
        // 6371·π/180 ≈ 111.2 km.
        double km = 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Knots gives a distance in nautical miles, not a speed. Any unit without its own case
        // falls to the default and gets kilometres.
        switch (unit) {
            case Meters:
                return km * 1000.0;
            case Miles:
                return km / KM_IN_MILE;
            case Knots:
                return km / KM_IN_NAUTICAL_MILE;
            default:
                return km;
        }
    }
}
