// Stand-in for org.osmdroid.bonuspack.routing.Road (OSMBonusPack, not served here): a route the
// router found. mStatus is STATUS_OK (0) for a usable route, mLength is in km, mDuration in
// seconds, mRouteHigh the full polyline; getRouteLow() is that polyline with the points that add
// less than ROUTE_LOW_TOLERANCE_M of shape left out.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Road {
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 2;

    private static final double ROUTE_LOW_TOLERANCE_M = 10;
    private static final double EARTH_RADIUS_M = 6378137;

    public int mStatus = STATUS_INVALID;
    public double mLength;
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
    private ArrayList<GeoPoint> mRouteLow;

    /** Computed once, from mRouteHigh as it is at the first call. */
    public ArrayList<GeoPoint> getRouteLow() {
        if (mRouteLow == null) {
            mRouteLow = new ArrayList<>();
            if (!mRouteHigh.isEmpty()) {
                mRouteLow.add(mRouteHigh.get(0));
                if (mRouteHigh.size() > 1) {
                    simplify(mRouteHigh, 0, mRouteHigh.size() - 1, mRouteLow);
                }
            }
        }
        return mRouteLow;
    }

    /** Douglas-Peucker: adds the kept points after first, up to and including last. */
    private static void simplify(List<GeoPoint> points, int first, int last, List<GeoPoint> out) {
        int farthest = -1;
        double maxDistance = ROUTE_LOW_TOLERANCE_M;
        for (int i = first + 1; i < last; i++) {
            double distance = distanceToSegment(points.get(i), points.get(first), points.get(last));
            if (distance > maxDistance) {
                maxDistance = distance;
                farthest = i;
            }
        }
        if (farthest >= 0) {
            simplify(points, first, farthest, out);
            simplify(points, farthest, last, out);
        } else {
            out.add(points.get(last));
        }
    }

    /** Metres, on a plane tangent at a (fine for the short spans between route points). */
    private static double distanceToSegment(GeoPoint p, GeoPoint a, GeoPoint b) {
        double cosLat = Math.cos(Math.toRadians(a.getLatitude()));
        double px = Math.toRadians(p.getLongitude() - a.getLongitude()) * cosLat * EARTH_RADIUS_M;
        double py = Math.toRadians(p.getLatitude() - a.getLatitude()) * EARTH_RADIUS_M;
        double bx = Math.toRadians(b.getLongitude() - a.getLongitude()) * cosLat * EARTH_RADIUS_M;
        double by = Math.toRadians(b.getLatitude() - a.getLatitude()) * EARTH_RADIUS_M;
        double lengthSquared = bx * bx + by * by;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
        return Math.hypot(px - t * bx, py - t * by);
    }
}
