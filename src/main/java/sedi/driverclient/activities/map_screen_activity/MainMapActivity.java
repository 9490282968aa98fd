/*
 * Shows exchange orders on an osmdroid map in one of two modes chosen by intent extras. A positive
 * ORDER_ID shows that one order with its route; otherwise the map shows all orders from
 * BourseManager, filtered by VISIBLE_ONLY. showOrders rebuilds all overlays on each call. The
 * first call, from onCreate, also fits the camera to the points. Later calls, from the broadcast
 * receiver registered only in all-orders mode, keep the driver's current view. The driver's own
 * location is added as an extra marker when it is valid.
 */
package sedi.driverclient.activities.map_screen_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ru.taxioptimal.driver.R;

import sedi.android.bourse.BourseOrderInfo;
import sedi.android.geo_location.LocationService;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.OrderForm;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * Exchange orders on an OpenStreetMap map: either every order of the exchange list (one marker at
 * each start point) or one order with its whole route. A tap on an order marker opens the order
 * card. While all orders are shown, the markers follow the changes of the exchange list.
 */
public class MainMapActivity extends BaseActivity {
    private static final String ORDER_ID = "ORDER_ID";
    private static final String VISIBLE_ONLY = "VISIBLE_ONLY";
    /**
     * Used when exactly one point is to be framed, because a bounding box around a single point
     * has no size.
     */
    private static final int SINGLE_POINT_ZOOM = 15;

    private MapView mMapView;
    private int mOrderId;
    private boolean mVisibleOnly;

    /**
     * Redraws with showOrders(false), so changes in the exchange list update the markers without
     * moving the camera.
     */
    private final BroadcastReceiver mOrdersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOrders(false);
        }
    };

    /**
     * @param visibleOnly true for the orders shown in the exchange list, false for the hidden ones
     */
    public static Intent getIntentByAllBourseOrder(Context context, boolean visibleOnly) {
        Intent intent = new Intent(context, MainMapActivity.class);
        intent.putExtra(VISIBLE_ONLY, visibleOnly);
        return intent;
    }

    public static Intent getIntentForBourseOrderById(Context context, int orderId) {
        Intent intent = new Intent(context, MainMapActivity.class);
        intent.putExtra(ORDER_ID, orderId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);
        // Without ORDER_ID this is -1; every check in this class treats any value of 0 or less as
        // all-orders mode.
        mOrderId = getIntent().getIntExtra(ORDER_ID, -1);
        mVisibleOnly = getIntent().getBooleanExtra(VISIBLE_ONLY, true);
        updateTitleInfoWithBack(null, mOrderId > 0 ? R.string.show_on_map : R.string.orders_on_map);

        mMapView = findViewById(R.id.mvOrders);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);
        mMapView.setBuiltInZoomControls(true);

        showOrders(true);

        // Only the all-orders map follows the exchange list; a single order stays as first drawn.
        if (mOrderId <= 0) {
            IntentFilter filter = new IntentFilter(BourseManager.ORDER_CHANGE_ACTION);
            filter.addAction(BourseManager.REMOVE_ORDER_ACTION);
            LocalBroadcastManager.getInstance(this).registerReceiver(mOrdersChangedReceiver, filter);
        }
    }

    /**
     * In single-order mode a missing order yields an empty array, which makes showOrders show the
     * not-found toast.
     */
    private BourseOrderInfo[] getOrders() {
        if (mOrderId <= 0)
            return BourseManager.getInstance().getAllOrders(mVisibleOnly);

        BourseOrderInfo order = BourseManager.getInstance().getOrderById(mOrderId);
        return order == null ? new BourseOrderInfo[0] : new BourseOrderInfo[]{order};
    }

    private void showOrders(boolean fitToOrders) {
        InfoWindow.closeAllInfoWindowsOn(mMapView);
        // Cleared on every call; without this each broadcast would stack another copy of every
        // marker.
        mMapView.getOverlays().clear();
        List<GeoPoint> points = new ArrayList<>();

        for (BourseOrderInfo order : getOrders()) {
            LatLong[] route = order.GetOrderGeopoint();
            // An order without a valid first point is skipped entirely: it gets no marker and no
            // route.
            if (route == null || route.length == 0 || !route[0].isValid())
                continue;

            GeoPoint start = route[0].toGeoPoint();
            points.add(start);
            addOrderMarker(order, start);

            // A single order is drawn with its whole route.
            if (mOrderId > 0 && route.length > 1)
                points.addAll(addRoute(route));
        }

        // When no order has a usable start, the driver's own location, if valid, becomes the only
        // point to frame, and it is shown at SINGLE_POINT_ZOOM.
        if (points.isEmpty())
            ToastHelper.showShort(getString(R.string.OrderNotFound));

        LatLong myLocation = LocationService.me().getLocation().getLatLong();
        if (myLocation != null && myLocation.isValid()) {
            Marker me = new Marker(mMapView);
            me.setPosition(myLocation.toGeoPoint());
            me.setTitle(getString(R.string.map_my_location));
            mMapView.getOverlays().add(me);
            if (points.isEmpty())
                points.add(myLocation.toGeoPoint());
        }

        mMapView.invalidate();
        // Zooming waits for the first layout because the map has no size before then; later
        // redraws pass false and skip it.
        if (fitToOrders && !points.isEmpty())
            mMapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> zoomTo(points));
    }

    private void addOrderMarker(BourseOrderInfo order, GeoPoint position) {
        String message = order.getOfferOrderMessage();
        Marker marker = new Marker(mMapView);
        marker.setPosition(position);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // Falls back to the displayed order id when the order has no offer message; the cost
        // snippet is only set for a positive cost.
        marker.setTitle(message == null ? order.getDisplayedOrderId() : Utils.getTextByKey(message, 5));
        if (order.getCost() > 0)
            marker.setSnippet(Utils.toStringWithFormat(order.getCost()) + " " + Prefs.getString("CURRENCY"));
        // The click listener reads the order back from the marker and opens its OrderForm, then
        // returns true to mark the tap as handled.
        marker.setRelatedObject(order);
        marker.setOnMarkerClickListener((m, mapView) -> {
            new OrderForm(this, (BourseOrderInfo) m.getRelatedObject()).show();
            return true;
        });
        mMapView.getOverlays().add(marker);
    }

    /**
     * Null or invalid route points are dropped, so the numbers on the markers count only the kept
     * points.
     */
    private List<GeoPoint> addRoute(LatLong[] route) {
        List<GeoPoint> routePoints = new ArrayList<>();
        for (LatLong point : route) {
            if (point != null && point.isValid())
                routePoints.add(point.toGeoPoint());
        }

        Polyline line = new Polyline();
        line.setColor(Color.BLUE);
        line.setWidth(6f);
        line.setPoints(routePoints);
        // Inserted at index 0, so the route line is drawn first and the markers appear on top of
        // it.
        mMapView.getOverlays().add(0, line);

        // Starts at 1 because the start point already has the order marker. The labels are
        // 1-based: for kept points A, B, C, B is marked "2" and C is marked "3".
        for (int i = 1; i < routePoints.size(); i++) {
            Marker marker = new Marker(mMapView);
            marker.setPosition(routePoints.get(i));
            marker.setTitle(String.valueOf(i + 1));
            mMapView.getOverlays().add(marker);
        }
        return routePoints;
    }

    private void zoomTo(List<GeoPoint> points) {
        if (points.size() == 1) {
            mMapView.getController().setZoom(SINGLE_POINT_ZOOM);
            mMapView.getController().setCenter(points.get(0));
        } else {
            // The box is enlarged by a factor of 1.2 so that markers at the edges don't touch the
            // screen border; the change is not animated.
            mMapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrdersChangedReceiver);
        mMapView.onDetach();
        super.onDestroy();
    }
}
