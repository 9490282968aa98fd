/*
 * Drives the driver app under Robolectric against the test server's `state`: Ivan logs in, orders
 * are pushed to him through `dispatcher`, and the tests check the exchange map, the distance text
 * of exchange rows, the route and geocode requests the server records, the intents handed to
 * navigator apps, and the profile's address lookup. `standAt` and `offer` prepare the scene: one
 * feeds a GPS fix, the other puts an order into `BourseManager` with its offer window closed.
 * `bourseRow`, `bourseMenu`, `contextMenu` and `pickFromMenu` walk the list and menus to reach a
 * screen. `chooseNavigator`, `install` and `navigator` pick a navigator, add it to the shadow
 * package manager and press the order's Navigator button. Steps that read a launched activity
 * clear the shadow app's started-activity queue just before the click, so the next intent read is
 * the one that click caused.
 */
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import sedi.android.orders.OrdersOfferManager;
import sedi.android.ui.MainViewManager;
import sedi.android.utils.BourseManager;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.OrderForm;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.activities.NewFunctionSettingActivity;
import sedi.driverclient.activities.driver_profile_activity.DriverProfileActivity;
import stubs.server.DispatchState;

/**
 * The exchange orders on the in-app map, road distances from the stand-in's router, the
 * order's points handed to a navigator. The driver stands north-east of the orders.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersMapTest extends AppOnStandIn {
    /**
     * Latitude at index 0 and longitude at index 1, the same order `point` and `standAt` read
     * order routes and positions in.
     */
    private static final double[] HERE = {55.7900, 37.7000};
    /** Tverskaya st. 7 -> Arbat st. 21, rush. */
    private static final int TVERSKAYA = 5002;
    /** Kutuzovsky ave. 30 -> Leningradsky station, preliminary. */
    private static final int KUTUZOVSKY = 5003;
    /** Ivan's: Lenina st. 10 -> Airport, terminal B. */
    private static final int ASSIGNED = 5001;

    @Test
    public void bourseTabShowsTheOrdersOnTheMapAndATappedMarkerOpensTheOrder() throws Exception {
        // The fix is set before login and the offers; the marker expected at HERE on the map below
        // is the driver's own.
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        offer(TVERSKAYA);
        offer(KUTUZOVSKY);

        // `bourseMenu` returns the intent the menu item started, and `openMap` checks that it
        // targets `MainMapActivity` before building the activity with it.
        MainMapActivity map = openMap(bourseMenu(R.string.orders_on_map));
        MapView view = map.findViewById(R.id.mvOrders);
        // Both lists are sorted "lat,lon" strings, so overlay order is irrelevant, but their sizes
        // must match. That means exactly three markers: each order's pick-up (route index 0) and
        // the driver.
        assertEquals(sorted(point(TVERSKAYA, 0), point(KUTUZOVSKY, 0), HERE[0] + "," + HERE[1]), sorted(markerPositions(view)));
        BoundingBox shown = view.getBoundingBox();
        // Every pick-up and the driver must fall inside the box the map is zoomed to.
        for (double[] point : new double[][]{route(TVERSKAYA)[0], route(KUTUZOVSKY)[0], HERE})
            assertTrue(shown + " shows " + point[0] + "," + point[1], shown.contains(point[0], point[1]));

        // The tap lands on TVERSKAYA's pin, and the order form that opens must carry that id, so
        // the marker is tied to its own order.
        tap(view, marker(view, TVERSKAYA));
        OrderForm form = await(OrderForm.class);
        assertEquals("№:" + TVERSKAYA, ((TextView) form.findViewById(R.id.tvId)).getText().toString());
    }

    @Test
    public void bourseRowShowsTheRoadDistanceOfTheStandInsRouteAndItsOrderOnTheMap() throws Exception {
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        offer(KUTUZOVSKY);

        // KUTUZOVSKY is the only offer, so the first recorded route below must be the lookup made
        // for this row.
        View row = bourseRow(KUTUZOVSKY);
        // A leading "≈" marks a straight-line estimate (or "≈..." while pending); the row is ready
        // once road distance replaces it.
        await(() -> !info(row).startsWith("\u2248"));
        DispatchState.Route route = state.getRoutes().get(0);
        assertEquals(List.of(HERE[0] + "," + HERE[1], point(KUTUZOVSKY, 0)), points(route));
        // Expected text is the shortest route alternative in kilometres, "+", the order's own
        // distance, then the Km string, each formatted by `km`. For example, 12.6 and 0.84 give
        // "13+0.8" followed by the unit.
        assertEquals(km(java.util.Collections.min(route.distances) / 1000) + "+" + km(state.getOrder(KUTUZOVSKY).distance) + app.getString(R.string.Km), info(row));

        // A long press on the row's detail button opens its context menu, and "show on map" opens
        // the map for this one order.
        MainMapActivity map = openMap(contextMenu(row.findViewById(R.id.btnShowDetail), R.string.show_on_map));
        MapView view = map.findViewById(R.id.mvOrders);
        // For a single order the map marks both ends of its route, pick-up and destination, plus
        // the driver.
        assertEquals(sorted(point(KUTUZOVSKY, 0), point(KUTUZOVSKY, 1), HERE[0] + "," + HERE[1]), sorted(markerPositions(view)));
        Polyline line = null;
        for (Overlay overlay : view.getOverlays())
            if (overlay instanceof Polyline)
                line = (Polyline) overlay;
        // The last `Polyline` overlay found is taken; its two points match the order's two route
        // points.
        assertEquals(2, line.getPoints().size());
        BoundingBox shown = view.getBoundingBox();
        // Every point of the order's route must be visible.
        for (double[] point : route(KUTUZOVSKY))
            assertTrue(shown + " shows " + point[0] + "," + point[1], shown.contains(point[0], point[1]));
    }

    /** Without the router's address the list falls back to straight lines, as for a point off its map. */
    @Test
    public void theRoutersAddressComesByPushAndStraightLinesStandInWithoutARoute() throws Exception {
        // Clearing the group's router address before login leaves the app with no router to ask.
        state.getGroup(1).osrmUri = null;
        standAt(HERE);
        logIn(IVAN_PHONE, 1);
        offer(TVERSKAYA);
        View row = bourseRow(TVERSKAYA);
        // The wait is only for the "≈..." placeholder to go. The row must still show a
        // straight-line "≈" figure, and no route request may have been made.
        await(() -> !info(row).startsWith("\u2248..."));
        assertTrue(info(row), info(row).startsWith("\u2248"));
        assertEquals(0, state.getReceived("route").size());

        // The address is pushed as a `/osrm-uri` message for Ivan, and the step continues once the
        // app has stored it in `Prefs` under OSRM_URI.
        String router = state.getGroup(1).webApiUrl + "/osrm/";
        dispatcher("/osrm-uri", "{\"driverId\":" + IVAN + ",\"uri\":\"" + router + "\"}");
        await(() -> router.equals(Prefs.getString("OSRM_URI")));
        offer(KUTUZOVSKY);
        View second = bourseRow(KUTUZOVSKY);
        await(() -> !info(second).startsWith("\u2248"));
        // Routes to the order only (the offer's window may ask for its own as well).
        int routes = state.getRoutes().size();
        // At least one route is recorded, and every one of them runs from HERE to KUTUZOVSKY's
        // pick-up, whichever screen asked for it.
        assertTrue(routes >= 1);
        for (DispatchState.Route route : state.getRoutes())
            assertEquals(List.of(HERE[0] + "," + HERE[1], point(KUTUZOVSKY, 0)), points(route));
        // Route requests so far, used to show that the far order below still asks the router.
        int asked = state.getReceived("route").size();

        // An order in Saint Petersburg, far from the Moscow points, is posted to the server, which
        // gives it the last id in its list.
        DispatchState.Order far = new DispatchState.Order();
        far.groupId = 1;
        far.type = "Rush";
        far.from = "Nevsky ave. 1, Saint Petersburg";
        far.cost = 9000;
        far.route = new double[][]{{59.9343, 30.3351}, {59.9311, 30.3609}};
        dispatcher("/orders", new com.google.gson.Gson().toJson(far));
        int farId = state.getOrders().get(state.getOrders().size() - 1).id;
        offer(farId);
        View third = bourseRow(farId);
        // After the far order, the router is asked again (more requests) but yields no new route
        // (same route count), so the row falls back to "≈".
        await(() -> !info(third).startsWith("\u2248..."));
        assertTrue(info(third), info(third).startsWith("\u2248"));
        assertTrue(state.getReceived("route").size() > asked);
        assertEquals(routes, state.getRoutes().size());
    }

    /** Ivan's assigned order 5001 (Lenina st. 10 -> Airport), its Navigator button, each navigator the app names. */
    @Test
    public void eachNavigatorGetsTheOrdersPoints() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The first connection opens quick settings; its intent serves the first
        // `chooseNavigator`, and later ones use `NewFunctionSettingActivity.getIntent`.
        Intent quickSettings = startedIntent(app, NewFunctionSettingActivity.class);
        double[][] route = route(ASSIGNED);

        // Maps Me is made installed with a view filter for its scheme. The negative answer to the
        // first-time question routes through all points, sent as repeated "ll" parameters with six
        // decimals each.
        chooseNavigator(quickSettings, "Maps Me");
        install("com.mapswithme.maps.pro", view("mapswithme"));
        click(navigator().getButton(AlertDialog.BUTTON_NEGATIVE)); // first time: through all points
        Intent mapsMe = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mapswithme.maps.pro", mapsMe.getPackage());
        assertEquals(List.of(mwm(ASSIGNED, 0), mwm(ASSIGNED, 1)), mapsMe.getData().getQueryParameters("ll"));

        // The first-time question was answered above, so `navigator` finds no dialog now and
        // Google Maps starts at once.
        chooseNavigator(NewFunctionSettingActivity.getIntent(app), app.getString(R.string.GoogleMap));
        install(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), view("http"));
        assertNull(navigator());
        Intent google = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", google.getComponent().getClassName());
        // Google Maps gets both points as one "daddr" with "+to:" between them, latitude first.
        assertEquals("daddr=" + route[0][0] + "," + route[0][1] + "+to:" + route[1][0] + "," + route[1][1],
                google.getData().getEncodedQuery());

        chooseNavigator(NewFunctionSettingActivity.getIntent(app), "CityGuide");
        // CityGuide takes a SEND intent of its command MIME type, and the route goes as a text
        // command. `%f` with `Locale.ENGLISH` gives six decimals with a dot.
        IntentFilter command = new IntentFilter(Intent.ACTION_SEND);
        command.addCategory(Intent.CATEGORY_DEFAULT);
        command.addDataType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
        install("cityguide.probki.net", command);
        assertNull(navigator());
        Intent cityGuide = shadowOf(app).getNextStartedActivity();
        assertEquals("cityguide.probki.net", cityGuide.getPackage());
        assertEquals(String.format(Locale.ENGLISH, "cgcmd delroute setroute 2 %f %f %f %f", route[0][0], route[0][1], route[1][0], route[1][1]),
                cityGuide.getStringExtra(Intent.EXTRA_TEXT));

        chooseNavigator(NewFunctionSettingActivity.getIntent(app), "2GIS");
        install("ru.dublgis.dgismobile", view("dgis"));
        // 2GIS is reached through the order's menu button rather than the Navigator button. The
        // assigned order's row is the list's last child, and the queue is cleared so
        // `pickFromMenu` reads this launch.
        RecyclerView orders = app.findViewById(R.id.rvMainLfist);
        shadowOf(app).clearNextStartedActivities();
        orders.getChildAt(orders.getChildCount() - 1).findViewById(R.id.btnMenuOrder).performClick();
        Intent dublGis = pickFromMenu(R.string.LayRouteOnMap);
        assertEquals("ru.dublgis.dgismobile", dublGis.getPackage());
        // 2GIS links put longitude before latitude, unlike the other navigators.
        assertTrue(dublGis.getDataString(), dublGis.getDataString().startsWith("dgis://2gis.ru/routeSearch/rsType/car/from/"
                + route[0][1] + "," + route[0][0] + "/to/" + route[1][1] + "," + route[1][0]));
    }

    /**
     * A navigator that is not on the phone is offered from the store; Yandex's link must be signed
     * with the key the build carries, and without one the app says why and starts nothing.
     */
    @Test
    public void aMissingNavigatorIsOfferedFromTheStoreAndAnUnsignedYandexLinkIsRefused() throws Exception {
        logIn(IVAN_PHONE, 1);
        chooseNavigator(startedIntent(app, NewFunctionSettingActivity.class), "2GIS");
        // The positive answer to the first-time question means pick-up only. 2GIS is not installed
        // here, so the app asks to get it, and confirming opens a link whose "id" is 2GIS's
        // package.
        click(navigator().getButton(AlertDialog.BUTTON_POSITIVE)); // first time: to the pick-up only
        click(alert(app.getString(R.string.msg_NeedAppFromMarker)).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("ru.dublgis.dgismobile", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("id"));

        chooseNavigator(NewFunctionSettingActivity.getIntent(app), app.getString(R.string.YandexNavigator));
        install("ru.yandex.yandexnavi", view("yandexnavi"));
        // The latest dialog is kept so a newly shown refusal can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        // The refusal is a platform `AlertDialog`, not the androidx kind `navigator` looks for, so
        // `navigator` returns null while the refusal shows and nothing starts.
        assertNull(navigator());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal != before && refusal.isShowing() && refusal instanceof AlertDialog);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The driver's address in the profile is looked up in the stand-in's geocoder (GetGeocoderSettings). */
    @Test
    public void theProfileAddressIsFoundByTheStandInsGeocoder() throws Exception {
        logIn(IVAN_PHONE, 1);
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        GroupingActivity centre = started(app, GroupingActivity.class).get();
        centre.findViewById(R.id.btnDriverProfile).performClick();
        DriverProfileActivity profile = started(centre, DriverProfileActivity.class).get();
        EditText address = profile.findViewById(R.id.etAddress);
        // The profile's address field is filled before typing begins.
        await(() -> address.getText().length() > 0);

        type(profile, address, "Lenina");
        // Typing and leaving the field brings up a list of the geocoder's matches, and picking the
        // second one puts house 12 into the field.
        ListView places = await(androidx.appcompat.app.AlertDialog.class).getListView();
        assertEquals(List.of("Lenina st. 10, Moscow, Russia, 101000", "Lenina st. 12, Moscow, Russia, 101000"),
                List.of(places.getAdapter().getItem(0), places.getAdapter().getItem(1)));
        places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
        await(() -> address.getText().toString().contains("12"));

        // An address with no match ends in the empty-response alert, which is confirmed away.
        type(profile, address, "Nowhere lane 1");
        click(alert(app.getString(R.string.msg_EmptyServerResponse)).getButton(AlertDialog.BUTTON_POSITIVE));

        address.setText("Arbat 21");
        // Saving geocodes the raw text, and the parsed parts are stored in the driver's profile on
        // the server.
        profile.saveProfile();
        await(() -> "Arbat st.".equals(state.getDriver(IVAN).profile.address.street));
        DispatchState.Address saved = state.getDriver(IVAN).profile.address;
        assertEquals(List.of("Russia", "Moscow", "21", "119002"), List.of(saved.countryName, saved.city, saved.houseNumber, saved.postalCode));
        // Index 2: the "Lenina" and "Nowhere lane 1" lookups were geocode requests 0 and 1.
        assertEquals("Arbat 21", state.getReceived("geocode").get(2).parameters.get("address"));
    }

    // ------------------------------------------------------------------ steps

    /** The Navigator button of the assigned order on the orders tab; the first time's question, if asked. */
    private androidx.appcompat.app.AlertDialog navigator() throws Exception {
        // Switches to the orders tab only when it is not already showing, since the button's
        // effect when tapped twice is not relied on.
        if (!MainViewManager.GetInstance().isOrdersPage())
            app.findViewById(R.id.rlOrderButton).performClick();
        RecyclerView list = app.findViewById(R.id.rvMainLfist);
        // The assigned order's row is taken as the list's last child, once it has a Navigator
        // button.
        await(() -> list.getChildCount() > 0 && list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btnStartNavi) != null);
        // Clearing here means a caller's `getNextStartedActivity` returns only what this click
        // started.
        shadowOf(app).clearNextStartedActivities();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btnStartNavi).performClick();
        idle();
        // Null when no question dialog shows; the Google Maps, CityGuide and Yandex steps rely on
        // that.
        return shown(androidx.appcompat.app.AlertDialog.class);
    }

    private static void click(View button) {
        button.performClick();
        // Idling the main looper lets the click's dialogs and launches happen before the caller
        // looks.
        idle();
    }

    /** Text typed into the field, then the finger moves on to the next field. */
    private static void type(DriverProfileActivity profile, EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        // Moving focus to the name field is what makes the profile act on the typed address.
        profile.findViewById(R.id.etName).requestFocus();
        idle();
    }

    /** The phone's position fix, as its location service reports it (permission granted). */
    private void standAt(double[] position) throws Exception {
        // Both location permissions are granted first, so the app's location service can receive
        // fixes.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A fresh fix with the current time is simulated on every check. Any listener registered
        // after an earlier check still gets one, and the step ends when `LocationService` reports
        // a valid position.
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

    /**
     * The dispatcher offers the order to the driver (SendOfferOrder); the offer window, which
     * opens after its own route lookup, is closed once it comes.
     */
    private void offer(int orderId) throws Exception {
        // The `/offer` push asks the app to offer the order to Ivan.
        dispatcher("/offer", "{\"orderId\":" + orderId + ",\"driverId\":" + IVAN + "}");
        // Each check closes any offer form showing. The step is done when `BourseManager` holds
        // the order and no offer is being processed.
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof OrderForm && dialog.isShowing())
                    dialog.dismiss();
            return BourseManager.getInstance().getOrderById(orderId) != null && !OrdersOfferManager.inProcess;
        });
        idle();
    }

    /** The bourse tab's row of the order. */
    private View bourseRow(int orderId) throws Exception {
        // Switches to the exchange tab only when it is not already showing.
        if (!MainViewManager.GetInstance().isBoursePage())
            app.findViewById(R.id.rlBourseButton).performClick();
        RecyclerView list = app.findViewById(R.id.rvMainLfist);
        // A one-element array carries the row out of the lambda. Rows are matched by the
        // `BourseOrderInfo` tag on their detail button, and the last match wins.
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
        // Waits for the first exchange order's row before the second tap opens the menu.
        // `getAllOrders()[0]` needs at least one order to have been offered.
        bourseRow(BourseManager.getInstance().getAllOrders()[0].getOrderId());
        shadowOf(app).clearNextStartedActivities();
        app.findViewById(R.id.rlBourseButton).performClick();
        pickItem(await(androidx.appcompat.app.AlertDialog.class).getListView(), item);
        return shadowOf(app).getNextStartedActivity();
    }

    /** A long press on the view opens its context menu; the item is picked. */
    private Intent contextMenu(View view, int item) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // The long press must be consumed, or no context menu comes.
        assertTrue(view.performLongClick());
        return pickFromMenu(item);
    }

    /** The item picked in the context menu showing; what it started, if anything. */
    private Intent pickFromMenu(int item) throws Exception {
        // Takes the last showing platform `AlertDialog` that has a list, which the context menus
        // are.
        AlertDialog[] menu = new AlertDialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null)
                    menu[0] = (AlertDialog) dialog;
            return menu[0] != null;
        });
        pickItem(menu[0].getListView(), item);
        idle();
        // `peek` leaves the intent queued and may return null when the item started nothing.
        return shadowOf(app).peekNextStartedActivity();
    }

    private void pickItem(ListView list, int item) {
        // Menu rows are matched against the upper-cased resource text. An item that is absent
        // fails the test instead of being skipped.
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
        // Built with the started intent, so the map gets the extras that choose which orders it
        // shows.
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
        // One draw gives the map its size and projection before the pin's pixel position is read.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Point pixels = view.getProjection().toPixels(marker.getPosition(), null);
        Rect screen = view.getProjection().getIntrinsicScreenRect();
        // Projection pixels are shifted by the intrinsic screen rect into view coordinates, and
        // the touch goes 5 px higher, on the pin.
        float x = pixels.x - screen.left;
        float y = pixels.y - screen.top - 5;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 500 ms lets the tap's handler run and open the order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Quick settings (opened at the first connection): the navigator is picked and saved. */
    private void chooseNavigator(Intent quickSettings, String name) {
        assertEquals(NewFunctionSettingActivity.class.getName(), quickSettings.getComponent().getClassName());
        NewFunctionSettingActivity settings = Robolectric.buildActivity(NewFunctionSettingActivity.class, quickSettings).setup().get();
        Spinner navigators = settings.findViewById(R.id.spnrNavigatorType);
        // The spinner entry equal to the name is selected; a name that is absent leaves the
        // current choice.
        for (int i = 0; i < navigators.getCount(); i++)
            if (navigators.getItemAtPosition(i).equals(name))
                navigators.setSelection(i);
        settings.findViewById(R.id.btnSave).performClick();
        // When Save does not close the screen, a confirmation dialog is answered positively, which
        // the Yandex choice needs.
        if (!settings.isFinishing()) // Yandex asks again
            click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(settings.isFinishing());
    }

    /** The navigator app is on the phone: an activity of its package takes the intents the filter names. */
    private void install(String packageName, IntentFilter filter) {
        // Gives the package a route activity under a made-up class name, which is enough for
        // intent resolution.
        install(new ComponentName(packageName, packageName + ".RouteActivity"), filter);
    }

    private void install(ComponentName activity, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // `addActivityIfNotPresent` keeps a repeat install of the same component from adding it
        // twice.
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
        // Six decimals with a dot, as the Maps Me "ll" values are compared: 55.79 gives
        // "55.790000".
        return String.format(Locale.US, "%.6f,%.6f", route(orderId)[index][0], route(orderId)[index][1]);
    }

    private static List<String> points(DispatchState.Route route) {
        // Route points in "lat,lon" form, comparable with `point` and HERE.
        List<String> points = new ArrayList<>();
        for (double[] point : route.points)
            points.add(point[0] + "," + point[1]);
        return points;
    }

    /** As the bourse row writes kilometres. */
    private static String km(double km) {
        // Above 1 km, whole kilometres; otherwise one decimal. For example, 12.6 gives "13", 0.84
        // gives "0.8", and exactly 1.0 gives "1.0".
        return String.format(Locale.ENGLISH, km > 1 ? "%.0f" : "%.1f", km);
    }
}
