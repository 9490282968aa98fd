/*
 * Bounding box of a set of coordinates, kept as its north-west (largest latitude, smallest
 * longitude) and south-east (smallest latitude, largest longitude) corners.
 */
package sedi.android.taximeter.geo_tools;

import sedi.android.net.transfer_object.LatLong;

public class GeoRectangle {
    private LatLong m_northWest;
    private LatLong m_southEast;

    public GeoRectangle() {
    }

    /**
     * Starts from the first point, so the array must hold at least one; for points (lat 1, lon 2)
     * and (lat 3, lon 0) the corners are NW (3, 0) and SE (1, 2).
     */
    public GeoRectangle(LatLong[] points) {
        double westPoint = points[0].Longitude; //Longitude
        double northPoint = points[0].Latitude; //Latitude
        double eastPoint = westPoint, southPoint = northPoint;

        for (LatLong point : points) {
            if (point.Longitude < westPoint) westPoint = point.Longitude;
            if (point.Longitude > eastPoint) eastPoint = point.Longitude;
            if (point.Latitude < southPoint) southPoint = point.Latitude;
            if (point.Latitude > northPoint) northPoint = point.Latitude;
        }

        m_northWest = new LatLong(northPoint, westPoint);
        m_southEast = new LatLong(southPoint, eastPoint);
    }

    public LatLong GetNorthWest() {
        return m_northWest;
    }

    public LatLong GetSouthEast() {
        return m_southEast;
    }
}
