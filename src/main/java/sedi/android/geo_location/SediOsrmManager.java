package sedi.android.geo_location;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.utils.GeoTools;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Units;
import sedi.configuration.Prefs;

/**
 * Road routes from the OSRM service whose address the server sends (Initialize and the
 * SendOsrmServiceUri push, stored in pref OSRM_URI), e.g. "http://host:5000/route/v1/driving/".
 * The points go after it as "lon,lat;lon,lat". Requests block, so callers run them off the main
 * thread.
 */
public class SediOsrmManager {
    private static final int DEFAULT_TIMEOUT_SEC = 15;
    private static final String ROUTE_PATH = "route/v1/driving/";
    private static final OkHttpClient sClient = new OkHttpClient();

    private final String mUserAgent;
    private final boolean mUseTimeoutSetting;
    private String mServiceUri;

    /**
     * @param useTimeoutSetting true limits each request to the OSMR_TIMEOUT setting (seconds, 0
     *                          or less for the default), as the bourse list does so a slow router
     *                          cannot hold its distance lookups back; false always waits the
     *                          default time.
     */
    public SediOsrmManager(Context context, boolean useTimeoutSetting) {
        mUserAgent = context.getPackageName();
        mUseTimeoutSetting = useTimeoutSetting;
        mServiceUri = Prefs.getString("OSRM_URI");
    }

    /**
     * Takes a new service address; an empty one keeps the pref's.
     */
    public void updateUri(String uri) {
        mServiceUri = uri;
    }

    /**
     * The fastest route through the points, with its full shape. When the router gives none, the
     * road is the straight line through the points (length in km, no duration) with a status
     * other than Road.STATUS_OK.
     */
    public Road getRoad(ArrayList<GeoPoint> points) {
        Road road = new Road();
        try {
            JSONObject route = request(points, "overview=full&geometries=polyline", false);
            if (route != null) {
                fill(road, route);
                road.mRouteHigh = decodePolyline(route.optString("geometry"));
                road.mStatus = Road.STATUS_OK;
                return road;
            }
            road.mStatus = Road.STATUS_INVALID;
        } catch (Exception e) {
            LogUtil.log(e);
            road.mStatus = Road.STATUS_TECHNICAL_ISSUE;
        }
        road.mRouteHigh = new ArrayList<>(points);
        road.mLength = straightLength(points);
        return road;
    }

    /**
     * The shortest of the router's alternatives, length and duration only (no shape); null when
     * the router gives no route, so callers can fall back to the straight distance.
     */
    public Road getShortRoad(ArrayList<GeoPoint> points) {
        try {
            JSONObject route = request(points, "overview=false&alternatives=true", true);
            if (route == null)
                return null;
            Road road = new Road();
            fill(road, route);
            road.mStatus = Road.STATUS_OK;
            return road;
        } catch (Exception e) {
            LogUtil.log(e);
            return null;
        }
    }

    /**
     * The first route of an "Ok" answer, or with shortest set the one of least distance; null
     * for any other answer code.
     */
    private JSONObject request(ArrayList<GeoPoint> points, String options, boolean shortest) throws Exception {
        String service = getServiceUri();
        if (TextUtils.isEmpty(service) || points == null || points.size() < 2)
            return null;

        StringBuilder url = new StringBuilder(service);
        for (int i = 0; i < points.size(); i++) {
            if (i > 0)
                url.append(';');
            url.append(String.format(Locale.US, "%.6f,%.6f", points.get(i).getLongitude(), points.get(i).getLatitude()));
        }
        url.append('?').append(options);

        Request request = new Request.Builder().url(url.toString()).header("User-Agent", mUserAgent).build();
        try (Response response = getClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new Exception("OSRM HTTP " + response.code());
            JSONObject answer = new JSONObject(response.body().string());
            JSONArray routes = answer.optJSONArray("routes");
            if (!"Ok".equals(answer.optString("code")) || routes == null || routes.length() == 0)
                return null;

            JSONObject best = routes.getJSONObject(0);
            for (int i = 1; shortest && i < routes.length(); i++) {
                if (routes.getJSONObject(i).optDouble("distance") < best.optDouble("distance"))
                    best = routes.getJSONObject(i);
            }
            return best;
        }
    }

    /**
     * The service address ending in "/", with the route path added when the server gave only
     * the host.
     */
    private String getServiceUri() {
        String uri = TextUtils.isEmpty(mServiceUri) ? Prefs.getString("OSRM_URI") : mServiceUri;
        if (TextUtils.isEmpty(uri))
            return "";
        uri = uri.trim();
        if (!uri.contains("://"))
            uri = "http://" + uri;
        if (!uri.endsWith("/"))
            uri += "/";
        if (!uri.contains("/route/"))
            uri += ROUTE_PATH;
        return uri;
    }

    private OkHttpClient getClient() {
        int seconds = mUseTimeoutSetting ? Prefs.getInt("OSMR_TIMEOUT") : 0;
        if (seconds <= 0)
            seconds = DEFAULT_TIMEOUT_SEC;
        return sClient.newBuilder().callTimeout(seconds, TimeUnit.SECONDS).build();
    }

    /**
     * OSRM gives metres and seconds; Road keeps km and seconds.
     */
    private static void fill(Road road, JSONObject route) {
        road.mLength = route.optDouble("distance", 0) / 1000.0;
        road.mDuration = route.optDouble("duration", 0);
    }

    private static double straightLength(ArrayList<GeoPoint> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += GeoTools.calculateDistance(toLatLong(points.get(i - 1)), toLatLong(points.get(i)), Units.Kilometers);
        }
        return km;
    }

    private static LatLong toLatLong(GeoPoint point) {
        return new LatLong(point.getLatitude(), point.getLongitude());
    }

    /**
     * Google's encoded polyline with 5 decimals, the format OSRM uses for geometries=polyline.
     */
    private static ArrayList<GeoPoint> decodePolyline(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0, lat = 0, lon = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lon += delta[1];
            points.add(new GeoPoint(lat / 1E5, lon / 1E5));
        }
        return points;
    }
}
