package sedi.driverclient.activities.map_screen_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import ru.taxioptimal.driver.R;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.geo_location.LocationService;
import sedi.android.ui.MainViewManager;
import sedi.android.utils.BourseManager;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.OrderForm;
import sedi.driverclient.activities.NewFunctionSettingActivity;
import stubs.server.DispatchState;

/**
 * J10: the exchange orders on the in-app map, road distances from the stand-in's router, the
 * order's points handed to a navigator. The driver stands north-east of the orders.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersMapTest extends AppOnStandIn {
    private static final double[] HERE = {55.7900, 37.7000};
    /** Tverskaya st. 7 -> Arbat st. 21, rush. */
    private static final int TVERSKAYA = 5002;
    /** Kutuzovsky ave. 30 -> Leningradsky station, preliminary. */
    private static final int KUTUZOVSKY = 5003;

    @Test
    public void bourseTabShowsTheOrdersOnTheMapAndATappedMarkerOpensTheOrder() throws Exception {
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        offer(TVERSKAYA);
        offer(KUTUZOVSKY);

        MainMapActivity map = openMap(bourseMenu(R.string.orders_on_map));
        MapView view = map.findViewById(R.id.mvOrders);
        assertEquals(sorted(point(TVERSKAYA, 0), point(KUTUZOVSKY, 0), HERE[0] + "," + HERE[1]), sorted(markerPositions(view)));
        BoundingBox shown = view.getBoundingBox();
        for (double[] point : new double[][]{route(TVERSKAYA)[0], route(KUTUZOVSKY)[0], HERE})
            assertTrue(shown + " shows " + point[0] + "," + point[1], shown.contains(point[0], point[1]));

        tap(view, marker(view, TVERSKAYA));
        OrderForm form = await(OrderForm.class);
        assertEquals("№:" + TVERSKAYA, ((TextView) form.findViewById(R.id.tvId)).getText().toString());
    }

    @Test
    public void bourseRowShowsTheRoadDistanceOfTheStandInsRouteAndItsOrderOnTheMap() throws Exception {
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        offer(KUTUZOVSKY);

        View row = bourseRow(KUTUZOVSKY);
        await(() -> !info(row).startsWith("\u2248"));
        DispatchState.Route route = state.getRoutes().get(0);
        assertEquals(List.of(HERE[0] + "," + HERE[1], point(KUTUZOVSKY, 0)), points(route));
        assertEquals(km(java.util.Collections.min(route.distances) / 1000) + "+" + km(state.getOrder(KUTUZOVSKY).distance) + app.getString(R.string.Km), info(row));

        MainMapActivity map = openMap(contextMenu(row.findViewById(R.id.btnShowDetail), R.string.show_on_map));
        MapView view = map.findViewById(R.id.mvOrders);
        assertEquals(sorted(point(KUTUZOVSKY, 0), point(KUTUZOVSKY, 1), HERE[0] + "," + HERE[1]), sorted(markerPositions(view)));
        Polyline line = null;
        for (Overlay overlay : view.getOverlays())
            if (overlay instanceof Polyline)
                line = (Polyline) overlay;
        assertEquals(2, line.getPoints().size());
        BoundingBox shown = view.getBoundingBox();
        for (double[] point : route(KUTUZOVSKY))
            assertTrue(shown + " shows " + point[0] + "," + point[1], shown.contains(point[0], point[1]));
    }

    /** Without the router's address the list falls back to straight lines, as for a point off its map. */
    @Test
    public void theRoutersAddressComesByPushAndStraightLinesStandInWithoutARoute() throws Exception {
        state.getGroup(1).osrmUri = null;
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        offer(TVERSKAYA);
        View row = bourseRow(TVERSKAYA);
        await(() -> !info(row).startsWith("\u2248..."));
        assertTrue(info(row), info(row).startsWith("\u2248"));
        assertEquals(0, state.getReceived("route").size());

        String router = state.getGroup(1).webApiUrl + "/osrm/";
        control("POST", "/osrm-uri", "{\"driverId\":" + IVAN + ",\"uri\":\"" + router + "\"}");
        await(() -> router.equals(Prefs.getString("OSRM_URI")));
        offer(KUTUZOVSKY);
        View second = bourseRow(KUTUZOVSKY);
        await(() -> !info(second).startsWith("\u2248"));
        assertEquals(1, state.getRoutes().size());

        DispatchState.Order far = new DispatchState.Order();
        far.groupId = 1;
        far.type = "Rush";
        far.from = "Nevsky ave. 1, Saint Petersburg";
        far.cost = 9000;
        far.route = new double[][]{{59.9343, 30.3351}, {59.9311, 30.3609}};
        control("POST", "/orders", new com.google.gson.Gson().toJson(far));
        int farId = state.getOrders().get(state.getOrders().size() - 1).id;
        offer(farId);
        View third = bourseRow(farId);
        await(() -> !info(third).startsWith("\u2248..."));
        assertTrue(info(third), info(third).startsWith("\u2248"));
        assertEquals(2, state.getReceived("route").size());
        assertEquals(1, state.getRoutes().size());
    }

    @Test
    public void theRouteGoesToTheChosenNavigatorWithTheOrdersPoints() throws Exception {
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        chooseNavigator(shadowOf(app).getNextStartedActivity(), "Maps Me");
        install("com.mapswithme.maps.pro", view("mapswithme"));
        offer(KUTUZOVSKY);

        contextMenu(bourseRow(KUTUZOVSKY).findViewById(R.id.btnShowDetail), R.string.full_route);
        androidx.appcompat.app.AlertDialog question = await(androidx.appcompat.app.AlertDialog.class);
        System.out.println("QUESTION " + ((TextView) question.findViewById(android.R.id.message)).getText() + " " + Prefs.getString("NAVIGATION_TYPE"));
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // all points
        idle();
        System.out.println("NAV " + Prefs.getString("NAVIGATION_TYPE") + " " + sedi.android.navigation.maps_me.MapsWithMeApi.isMapsWithMeInstalled(app) + " full " + Prefs.getBool("SHOW_FULL_ROUTE"));
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) System.out.println("NAVDIALOG " + d + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : ""));
        Uri all = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("mapswithme", all.getScheme());
        assertEquals(List.of(mwm(KUTUZOVSKY, 0), mwm(KUTUZOVSKY, 1)), all.getQueryParameters("ll"));

        contextMenu(bourseRow(KUTUZOVSKY).findViewById(R.id.btnShowDetail), R.string.route_to_client);
        assertEquals(List.of(mwm(KUTUZOVSKY, 0)), shadowOf(app).getNextStartedActivity().getData().getQueryParameters("ll"));
    }

    // ------------------------------------------------------------------ steps

    /** The phone's position fix, as its location service reports it (permission granted). */
    private void standAt(double[] position) throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        await(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(position[0]);
            fix.setLongitude(position[1]);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            return LocationService.me().getLocation().getLatLong().isValid();
        });
    }

    /** The dispatcher offers the order to the driver (SendOfferOrder); the offer window is closed. */
    private void offer(int orderId) throws Exception {
        control("POST", "/offer", "{\"orderId\":" + orderId + ",\"driverId\":" + IVAN + "}");
        await(() -> BourseManager.getInstance().getOrderById(orderId) != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof OrderForm && dialog.isShowing())
                dialog.dismiss();
        idle();
    }

    /** The bourse tab's row of the order. */
    private View bourseRow(int orderId) throws Exception {
        if (!MainViewManager.GetInstance().isBoursePage())
            app.findViewById(R.id.rlBourseButton).performClick();
        RecyclerView list = app.findViewById(R.id.rvMainLfist);
        View[] row = new View[1];
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View button = list.getChildAt(i).findViewById(R.id.btnShowDetail);
                if (button != null && ((BourseOrderInfo) button.getTag()).getOrderId() == orderId)
                    row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static String info(View row) {
        return ((TextView) row.findViewById(R.id.tvInfo2)).getText().toString();
    }

    /** The bourse tab tapped again opens its menu; the item is picked. */
    private Intent bourseMenu(int item) throws Exception {
        bourseRow(BourseManager.getInstance().getAllOrders()[0].getOrderId());
        shadowOf(app).clearNextStartedActivities();
        app.findViewById(R.id.rlBourseButton).performClick();
        pickItem(await(androidx.appcompat.app.AlertDialog.class).getListView(), item);
        return shadowOf(app).getNextStartedActivity();
    }

    /** A long press on the view opens its context menu; the item is picked. */
    private Intent contextMenu(View view, int item) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        assertTrue(view.performLongClick());
        AlertDialog[] menu = new AlertDialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null)
                    menu[0] = (AlertDialog) dialog;
            return menu[0] != null;
        });
        pickItem(menu[0].getListView(), item);
        idle();
        return shadowOf(app).peekNextStartedActivity();
    }

    private void pickItem(ListView list, int item) {
        String text = app.getString(item).toUpperCase();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private MainMapActivity openMap(Intent intent) {
        assertEquals(MainMapActivity.class.getName(), intent.getComponent().getClassName());
        MainMapActivity map = Robolectric.buildActivity(MainMapActivity.class, intent).setup().get();
        idle();
        return map;
    }

    private static List<String> markerPositions(MapView view) {
        List<String> positions = new ArrayList<>();
        for (Overlay overlay : view.getOverlays())
            if (overlay instanceof Marker)
                positions.add(((Marker) overlay).getPosition().getLatitude() + "," + ((Marker) overlay).getPosition().getLongitude());
        return positions;
    }

    private static List<String> sorted(List<String> items) {
        List<String> result = new ArrayList<>(items);
        java.util.Collections.sort(result);
        return result;
    }

    private static List<String> sorted(String... items) {
        return sorted(List.of(items));
    }

    private static Marker marker(MapView view, int orderId) {
        for (Overlay overlay : view.getOverlays())
            if (overlay instanceof Marker && ((Marker) overlay).getRelatedObject() instanceof BourseOrderInfo
                    && ((BourseOrderInfo) ((Marker) overlay).getRelatedObject()).getOrderId() == orderId)
                return (Marker) overlay;
        return null;
    }

    /** A finger on the marker's pin (drawn once, as the screen shows it). */
    private static void tap(MapView view, Marker marker) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Point pixels = view.getProjection().toPixels(marker.getPosition(), null);
        Rect screen = view.getProjection().getIntrinsicScreenRect();
        float x = pixels.x - screen.left;
        float y = pixels.y - screen.top - 5;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Quick settings (opened at the first connection): the navigator is picked and saved. */
    private void chooseNavigator(Intent quickSettings, String name) {
        assertEquals(NewFunctionSettingActivity.class.getName(), quickSettings.getComponent().getClassName());
        NewFunctionSettingActivity settings = Robolectric.buildActivity(NewFunctionSettingActivity.class, quickSettings).setup().get();
        Spinner navigators = settings.findViewById(R.id.spnrNavigatorType);
        for (int i = 0; i < navigators.getCount(); i++)
            if (navigators.getItemAtPosition(i).equals(name))
                navigators.setSelection(i);
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
    }

    /** The navigator app is on the phone: an activity of its package takes the intents the filter names. */
    private void install(String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".RouteActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter view(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    private double[][] route(int orderId) {
        return state.getOrder(orderId).route;
    }

    private String point(int orderId, int index) {
        return route(orderId)[index][0] + "," + route(orderId)[index][1];
    }

    private String mwm(int orderId, int index) {
        return String.format(Locale.US, "%.6f,%.6f", route(orderId)[index][0], route(orderId)[index][1]);
    }

    private static List<String> points(DispatchState.Route route) {
        List<String> points = new ArrayList<>();
        for (double[] point : route.points)
            points.add(point[0] + "," + point[1]);
        return points;
    }

    /** As the bourse row writes kilometres. */
    private static String km(double km) {
        return String.format(Locale.ENGLISH, km > 1 ? "%.0f" : "%.1f", km);
    }

    /** The dispatcher's side of the stand-in. */
    private String control(String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + controlPort + path).openConnection();
        http.setRequestMethod(method);
        if (json != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = http.getResponseCode();
        String body = new String((code < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(path + ": " + code + " " + body, code < 400);
        return body;
    }
}
