/*
 * Pairs a description with a coordinate; the no-argument constructor leaves both null.
 */
package sedi.android.subscription;

import sedi.android.net.transfer_object.LatLong;

public class YandexAddress {
    String description;
    LatLong coordinate;
    
    public YandexAddress()
    {}
    
    public YandexAddress(String description, LatLong coords) {
        this.description = description;
        this.coordinate = coords;
    }
    
    public String getDescription() {
        return description;
    }
    public LatLong getCoordinate() {
        return coordinate;
    }
}
