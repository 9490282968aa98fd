/*
 * Plane geometry on coordinate pairs, treating longitude as x and latitude as y with no account of
 * the earth's curvature. GetPointStateRelativelyToPolygon ties the other methods together: a
 * bounding-box check, then vertex and edge tests for the border, then a ray-crossing count for
 * inside or outside.
 */
package sedi.android.taximeter.geo_tools;

import sedi.android.net.transfer_object.LatLong;

public class GeometryHelper {

    /**
     * Border tests run before the crossing count, which alone may put a point lying on an edge on
     * either side. Fewer than three points or no box gives Out.
     */
    public static GeoPointStates GetPointStateRelativelyToPolygon(LatLong[] polygon,
                                                                  GeoRectangle minRectangle, LatLong pointCheck, double tolerance) {
        if (polygon == null || polygon.length <= 2 || minRectangle == null)
            return GeoPointStates.Out;

        if (IsPointInRectangle(minRectangle, pointCheck)) {
            if (IsPointVertex(polygon, pointCheck))
                return GeoPointStates.OnBorder;

            if (IsPointOnBound(polygon, pointCheck, tolerance))
                return GeoPointStates.OnBorder;

            return PointInConcavePolygon(polygon, pointCheck) ? GeoPointStates.In : GeoPointStates.Out;
        }
        return GeoPointStates.Out;
    }

    public static boolean IsPointInRectangle(GeoRectangle minRectangle, LatLong pointCheck) {
        return pointCheck.Longitude >= minRectangle.GetNorthWest().Longitude
            && pointCheck.Longitude <= minRectangle.GetSouthEast().Longitude
            && pointCheck.Latitude <= minRectangle.GetNorthWest().Latitude
            && pointCheck.Latitude >= minRectangle.GetSouthEast().Latitude;
    }

    public static boolean IsPointVertex(LatLong[] polygon, LatLong pointCheck) {
        for (LatLong vertex : polygon) {
            if (vertex.Equals(pointCheck))
                return true;
        }
        return false;
    }

    public static boolean IsPointOnBound(LatLong[] polygon, LatLong pointCheck, double tolerance) {
        for (int i = 0; i < polygon.length; i++) {
            LatLong projectionPoint = GetProjectionOnLine(polygon[i], polygon[(i + 1) % polygon.length], pointCheck);
            // The projection lies on the edge's infinite line, so it must also fall in the edge's
            // own box, or points near the line past a vertex would count. The modulo pairs the
            // last vertex with the first.
            if (DistanceFromPointToPoint(projectionPoint, pointCheck) < tolerance &&
                IsPointInRectangle(new GeoRectangle(new LatLong[]{polygon[i], polygon[(i + 1) % polygon.length]}), projectionPoint))
                return true;
        }
        return false;
    }

    public static LatLong GetProjectionOnLine(LatLong a, LatLong b, LatLong point) {
        double segmentLength = DistanceFromPointToPoint(a, b);
        // A segment shorter than 1e-8 returns a, avoiding division by a near-zero squared length.
        if (segmentLength < 1.e-8)
            return a;

        // r is how far along a to b the projection falls: for a (lon 0, lat 0), b (lon 2, lat 0)
        // and point (lon 1, lat 1), r = 2/4 = 0.5, giving (lon 1, lat 0).
        double r = ((b.Longitude - a.Longitude) * (point.Longitude - a.Longitude)
            + (b.Latitude - a.Latitude) * (point.Latitude - a.Latitude)) / (segmentLength * segmentLength);

        double resPointX = (b.Longitude - a.Longitude) * r + a.Longitude;
        double resPointY = (b.Latitude - a.Latitude) * r + a.Latitude;

        return new LatLong(resPointY, resPointX);
    }

    public static double DistanceFromPointToPoint(LatLong start, LatLong end) {
        return Math.sqrt((end.Longitude - start.Longitude) * (end.Longitude - start.Longitude)
            + (end.Latitude - start.Latitude) * (end.Latitude - start.Latitude));
    }

    public static boolean PointInConcavePolygon(LatLong[] polygon, LatLong pointCheck) {
        if (polygon.length <= 2)
            return false;

        int intersectsCount = 0;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            // The half-open latitude test counts a shared vertex once and skips horizontal edges,
            // so the division never has a zero divisor; the longitude test counts only crossings
            // west of the point.
            if (((polygon[i].Latitude <= pointCheck.Latitude && pointCheck.Latitude < polygon[j].Latitude) ||
                (polygon[j].Latitude <= pointCheck.Latitude && pointCheck.Latitude < polygon[i].Latitude)) &&
                (pointCheck.Longitude > (polygon[j].Longitude - polygon[i].Longitude) * (pointCheck.Latitude - polygon[i].Latitude)
                    / (polygon[j].Latitude - polygon[i].Latitude) + polygon[i].Longitude))
                intersectsCount++;

        }
        return intersectsCount % 2 == 1;
    }
}
