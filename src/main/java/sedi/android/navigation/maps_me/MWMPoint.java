package sedi.android.navigation.maps_me;

/**
 * A point handed to MAPS.ME: coordinates and the name shown on its pin.
 */
public class MWMPoint {
    private final double mLat;
    private final double mLon;
    private final String mName;

    public MWMPoint(double lat, double lon, String name) {
        mLat = lat;
        mLon = lon;
        mName = name;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public String getName() {
        return mName;
    }
}
