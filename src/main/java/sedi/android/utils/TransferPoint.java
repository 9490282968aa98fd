/*
 * Holds a mutable named circular area: id, name, radius and centre. isDriverInPoint measures the
 * distance from the centre with GeoTools in kilometres and compares it with the radius, so the
 * radius is read as kilometres. The boundary counts as inside: radius 0.5 with a distance of 0.5
 * gives true, while 0.51 gives false.
 */
package sedi.android.utils;

import sedi.android.net.transfer_object.LatLong;

public class TransferPoint {
    private int mId;
    private String mName;
    private double mRadius;
    private LatLong mPosition;

    public TransferPoint(int mId, String mName, double mRadius, LatLong mPosition) {
        this.mId = mId;
        this.mName = mName;
        this.mRadius = mRadius;
        this.mPosition = mPosition;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        this.mRadius = radius;
    }

    public LatLong getPosition() {
        return mPosition;
    }

    public void setPosition(LatLong position) {
        this.mPosition = position;
    }

    public boolean isDriverInPoint(LatLong position)
    {
        double distanse = GeoTools.calculateDistance(this.mPosition, position, Units.Kilometers);
        if (mRadius >= distanse)
            return true;
        return false;
    }
}
