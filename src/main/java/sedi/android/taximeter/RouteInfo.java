/*
 * Accumulates distance travelled from successive GPS points and measures time since the object was
 * constructed.
 */
package sedi.android.taximeter;

import org.joda.time.DateTime;

import sedi.android.Application;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.utils.GeoTools;
import sedi.android.utils.IAction;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;

public class RouteInfo {
    private LatLong mLastPoint;
    private DateTime mLastPointTime = null;
    private long mTaximeterStartedTime = 0;
    private long mElapsedMinutes = 0;
    /**
     * volatile so that additions made in the server-distance callback, which may run on another
     * thread, are visible to readers.
     */
    private volatile double mElapsedDistance = 0;
    
    private int gpsFilterRadius = 60;
    /**
     * A jump between consecutive points of 3 km or more is not added directly but resolved through
     * Utils.getDistance.
     */
    private double calculateDistanceFilter = 3;
    
    public RouteInfo() {
        // Elapsed time counts from construction, not from the first point.
        mTaximeterStartedTime = System.currentTimeMillis(); 
    }

    public void addPoint(DateTime tempDate, LatLong currentPoint, IAction callback) {
        mLastPointTime = new DateTime(tempDate);

        // The first point only becomes mLastPoint; distance starts with the second point.
        if (mLastPoint != null && currentPoint.isValid())
        {
            double distance = GeoTools.calculateDistance(currentPoint, mLastPoint, Units.Kilometers);
            LogUtil.log(LogUtil.INFO, "Distance between two points: " + distance);
            // E.g. 0.05 km is added at once; 5 km goes to Utils.getDistance, and its result is
            // added asynchronously.
            if(distance < calculateDistanceFilter) {
                mElapsedDistance += distance;
            } else {
                Utils.getDistance(distance, mLastPoint, currentPoint, Application.getContext(), (distanceFromServer)-> {
                    mElapsedDistance += distanceFromServer;
                    
                    // The callback runs only on the server-distance path, never for short steps
                    // added directly.
                    if(callback != null)
                        callback.action();
                });
            }
        }
        // mLastPoint is replaced even before an asynchronous distance returns, so the next step is
        // measured from this point.
        mLastPoint = currentPoint;
    }

    public double getElapsedMinutes(){
        // Both elapsed getters compute the delta from wall-clock time at each call.
        long actTime = System.currentTimeMillis();
        long delta = actTime - mTaximeterStartedTime;
        return Utils.millisToMinutes(delta);
    }

    public long getElapsedMillis(){
        long actTime = System.currentTimeMillis();
        long delta = actTime - mTaximeterStartedTime;
        return delta;
    }

    public double getElapsedDistance() {
        return mElapsedDistance;
    }

    public LatLong getLastPoint() {
        return mLastPoint;
    }
}
