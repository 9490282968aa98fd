/*
 * Holds one shared GeoInformation value behind an eagerly created singleton instance.
 */
package sedi.android.net;

import sedi.android.objects.GeoInformation;

public class DataStorage {
    private static final DataStorage ourInstance = new DataStorage();
    private GeoInformation mGeoInformation;

    public static DataStorage getInstance() {
        return ourInstance;
    }

    private DataStorage() {
    }

    public GeoInformation getGeoInformation() {
        // Returns null until setGeoInformation has been called.
        return mGeoInformation;
    }

    public void setGeoInformation(GeoInformation geoInformation) {
        this.mGeoInformation = geoInformation;
    }
}
