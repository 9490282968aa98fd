package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.geo_location.LocationService;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.geo_tools.DistrictHelper;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.ui.MainViewManager;
import sedi.driverclient.activities.OrderConfirmationDialog;
import sedi.driverclient.services.BackgroundTaximeterWorker;

/**
 * The taximeter on an order the dispatcher assigned, started from TaximeterForm, fed by the
 * phone's GPS (Robolectric's location manager) and priced by the order's tariff from the stand-in;
 * the services the driver adds; the meter after the app is ended and started again; a rent.
 * The meter takes the phone's position once a second at the time of the phone's clock (Joda's
 * clock here, moved on by the test as the trip goes).
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest extends AppOnStandIn {
    /**
     * On tariff 4 "City meter": minimal cost 150 with 5 minutes and 2 km in it, 10 a minute, 20 a
     * km in geozone 1 "Centre" (up to latitude 55.80) and 40 out of it, waiting 8 a minute after 3
     * free minutes, 30 once, rounded to 10; services Child seat 100, Luggage 50.
     */
    private static final int CITY_ORDER = 5701;
    /**
     * On tariff 5 "Rent by the hour": minimal cost 500 with 1 hour in it, 300 an hour, waiting 5 a
     * minute after 2 free minutes, 100 once, a supplement of 50, rounded to 50.
     */
    private static final int RENT_ORDER = 5702;
    /** The pickup of the city order, in the Centre; each leg goes 0.02° north (2.224 km). */
    private static final double LATITUDE = 55.75;
    private static final double LONGITUDE = 37.62;
    private static final String WORKER = "periodic_background_taximeter_driver_work";

    private TaximeterForm form;
    private long clock;

    @Test
    public void knownTrackOnTheCityTariffGivesTheFare() throws Exception {
        startTheMeterOn(CITY_ORDER);
        assertEquals(1, state.getReceived("GetDistrictsByIds").size());
        assertEquals(WorkInfo.State.RUNNING, WorkManager.getInstance(app).getWorkInfosByTag(WORKER).get().get(0).getState());
        // the meter's report to the server (state 1: running), at once and then every 2 minutes
        await(() -> !state.getSystemEvents("EventSendTaximeterInfo").isEmpty());
        assertEquals("1", state.getSystemEvents("EventSendTaximeterInfo").get(0).fields.get(0));

        // 8 minutes at the customer: 3 free, 5 * 8 = 40; paid waiting is a route change to the server
        status(ClientStatus.DriverWaitCustomer);
        minutesPass(8);
        assertEquals("40", fare());
        await(() -> state.getOrder(CITY_ORDER).routeEvents.contains("Waiting"));

        // with the customer: minimal cost 150 and 30 once; 4 legs of 3 minutes, 2 in the Centre;
        // after the second the car stands 2 minutes with the waiting button on: 2 * 8 = 16 more
        status(ClientStatus.Work);
        drive(1, 3);
        drive(2, 3);
        form.findViewById(R.id.btnClientWaiting).performClick();
        minutesPass(2);
        form.findViewById(R.id.btnClientWaiting).performClick();
        drive(3, 3);
        drive(4, 3);

        // 56 + 150 + 30 + (12 - 5) min * 10 + (4.448 - 2) km * 20 + 4.448 km * 40 = 532.87, to 10
        assertEquals("530", fare());
        assertEquals(String.format("%.2f %s", 8.90, app.getString(R.string.Km)), text(form, R.id.tvWay));
        assertEquals("530 " + state.getGroup(1).currency, text(R.id.btn_taximeter));
        // At the order's last route point the app offers the next order.
        dialogWith(app.getString(R.string.TakeOrderAfterCurrent));
    }

    @Test
    public void chosenServicesReachTheStandInAndTheFare() throws Exception {
        startTheMeterOn(CITY_ORDER);
        status(ClientStatus.Work);
        assertEquals("180", fare());

        androidx.appcompat.app.AlertDialog services = chooseService(0);
        await(() -> !services.isShowing());
        assertEquals(List.of("ChildSeat"), state.getOrder(CITY_ORDER).specialServices);
        assertEquals("Child seat", state.getOrder(CITY_ORDER).services);
        assertEquals("280", fare());

        // the dispatcher took the order back meanwhile: the server refuses, the fare stays
        state.unassignOrder(state.getOrder(CITY_ORDER));
        androidx.appcompat.app.AlertDialog refused = chooseService(1);
        alert("No active order");
        assertTrue(refused.isShowing());
        assertEquals(List.of("ChildSeat"), state.getOrder(CITY_ORDER).specialServices);
        assertEquals("280", fare());
    }

    @Test
    public void meterGoesOnAfterTheAppIsEndedAndStartedAgain() throws Exception {
        startTheMeterOn(CITY_ORDER);
        status(ClientStatus.Work);
        // 150 + 30 + (2.224 - 2) km * 20 = 184.48; the 3 minutes are in the minimal cost
        drive(1, 3);
        assertEquals("180", fare());
        String way = text(form, R.id.tvWay);
        String time = text(form, R.id.tvTimeInWay);

        // the phone ends the app; the worker saved the meter every second
        endApp();
        endTheMetersProcess();
        startApp();
        await(() -> SeDiDriverClient.IsFullAuthorized && TaximeterService2.isWorkingNow());
        position(LATITUDE + 0.02, LONGITUDE);
        form = openTheTaximeter();
        assertEquals("180", fare());
        assertEquals(way, text(form, R.id.tvWay));
        assertTrue(time + " then " + text(form, R.id.tvTimeInWay), text(form, R.id.tvTimeInWay).compareTo(time) > 0);

        // 2 more km and 3 more minutes: 150 + 30 + (6 - 5) min * 10 + (4.448 - 2) km * 20 = 238.96
        drive(2, 3);
        assertEquals("240", fare());
        assertEquals(String.format("%.2f %s", 4.45, app.getString(R.string.Km)), text(form, R.id.tvWay));

        // the restored meter is the order's: the dispatcher takes the order away and the meter ends
        dispatcher("/not-yours", "{orderId: " + CITY_ORDER + ", message: 'Given to another driver'}");
        await(() -> !TaximeterService2.IsWorked());
    }

    @Test
    public void rentIsPricedByTheHourWithWaitingOneTimeCostAndSupplement() throws Exception {
        startTheMeterOn(RENT_ORDER);
        status(ClientStatus.DriverWaitCustomer);
        minutesPass(6);
        status(ClientStatus.Work);
        minutesPass(120);

        // waiting (6 - 2) * 5 = 20, 100 once, 500 for the first hour, 300 for the second, 50 on top:
        // 970, to 50
        assertEquals("950", fare());
    }

    // ------------------------------------------------------------------ steps

    /**
     * The driver lets the app use the phone's location; the group has positions sent more often
     * than every 20 s, so the app keeps GPS on between fixes. A new process has an OrderManager of
     * its own (what it confirmed before is gone).
     */
    @Override
    protected void startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        state.getGroup(1).gpsIntervalSeconds = 10;
        setStatic(OrderManager.class, "ourInstance", null);
        super.startApp();
    }

    @After
    public void endTheMeter() throws Exception {
        endTheMetersProcess();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Logged in, the order assigned and confirmed, the meter started on the taximeter screen. */
    private void startTheMeterOn(int orderId) throws Exception {
        logIn(IVAN_PHONE, 1);
        dispatcher("/assign", "{orderId: " + orderId + ", driverId: " + IVAN + ", message: 'Order " + orderId + "'}");
        await(OrderConfirmationDialog.class).findViewById(R.id.btnConfirmOrder).performClick();
        alert(app.getString(R.string.does_start_navigator)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> OrderManager.getInstance().getCurrentOrderId() == orderId);

        clock = DateTime.now().getMillis();
        DateTimeUtils.setCurrentMillisFixed(clock);
        position(LATITUDE, LONGITUDE);
        form = openTheTaximeter();
        form.findViewById(R.id.btnStart).performClick();
        await(TaximeterService2::isWorkingNow);
        taken(2);
    }

    /** The taximeter screen the main screen's taximeter button opens. */
    private TaximeterForm openTheTaximeter() throws InterruptedException {
        app.findViewById(R.id.txbtn_view).performClick();
        TaximeterForm opened = MainViewManager.GetInstance().GetTaximeterForm();
        await(opened::isShowing);
        return opened;
    }

    /** The driver's status from the taximeter's status button, and the meter taking it. */
    private void status(ClientStatus status) throws InterruptedException {
        form.findViewById(R.id.btnDriverStatus).performClick();
        ListView list = await(DriverStatusForm.class).findViewById(R.id.StatesListView);
        for (int row = 0; row < list.getAdapter().getCount(); row++)
            if (((sedi.android.ui.StatusInfo) list.getAdapter().getItem(row)).getStatus() == status)
                list.performItemClick(null, row, row);
        await(() -> app.getDriverStatus() == status);
        taken(2);
    }

    /** The car stands while the minutes pass. */
    private void minutesPass(int minutes) throws InterruptedException {
        clock += minutes * 60_000L;
        DateTimeUtils.setCurrentMillisFixed(clock);
        taken(2);
    }

    /** The leg-th leg north from the pickup, driven in this many minutes. */
    private void drive(int leg, int minutes) throws InterruptedException {
        clock += minutes * 60_000L;
        DateTimeUtils.setCurrentMillisFixed(clock);
        position(LATITUDE + leg * 0.02, LONGITUDE);
        taken(2);
    }

    /** The phone's GPS reports this place (Robolectric's location manager, to its listeners). */
    private void position(double latitude, double longitude) throws InterruptedException {
        LocationManager manager = app.getSystemService(LocationManager.class);
        await(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(clock);
        fix.setElapsedRealtimeNanos(clock * 1_000_000L);
        shadowOf(manager).simulateLocation(fix);
        await(() -> LocationService.me().getLocation().getLatitude() == latitude);
    }

    /** The meter has taken the phone's position this many more times. */
    private static void taken(int times) throws InterruptedException {
        int from = points();
        await(() -> points() >= from + times);
    }

    private static int points() {
        String info = BackgroundTaximeterWorker.Companion.getSTaximeterWorkAnalyzer().getAnalyzeInfo();
        return Integer.parseInt(info.substring("Points:".length(), info.indexOf('/')));
    }

    /** The special service at row ticked (or unticked) in the taximeter's services dialog, then OK. */
    private androidx.appcompat.app.AlertDialog chooseService(int row) throws InterruptedException {
        form.findViewById(R.id.btnSpecialService).performClick();
        androidx.appcompat.app.AlertDialog dialog = await(androidx.appcompat.app.AlertDialog.class);
        idle();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(row), row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The fare the taximeter screen shows once the meter has priced what happened so far. */
    private String fare() throws InterruptedException {
        taken(2);
        idle();
        return text(form, R.id.tvTotalCost);
    }

    private static String text(TaximeterForm form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * What the meter keeps in the process goes, as when the process ends: the worker leaves its loop
     * (it saves once more on the way out), then the meter, its clock and the geozones are dropped.
     */
    private void endTheMetersProcess() throws Exception {
        BackgroundTaximeterWorker.Companion meter = BackgroundTaximeterWorker.Companion;
        meter.setSTaximeterState(0);
        await(() -> {
            try {
                for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(WORKER).get())
                    if (!work.getState().isFinished())
                        return false;
                return true;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        if (meter.getSTaximeterTimer() != null)
            meter.getSTaximeterTimer().cancel();
        meter.setSTaximeter(null);
        meter.setSTaximeterTimer(null);
        meter.setSRouteInfo(null);
        meter.setSOrderId(0);
        meter.setCurrentStatus(null);
        meter.setSIsManualStart(false);
        meter.setSIsManualWait(false);
        meter.setActualTaximeterRun(false);
        meter.setSWaitingEventWorking(false);
        meter.getSTaximeterChangesListeners().clear();
        setStatic(BackgroundTaximeterWorker.class, "sLastTimeLoggingInfo", 0L);
        Field districts = DistrictHelper.class.getDeclaredField("m_districts");
        districts.setAccessible(true);
        ((List<?>) districts.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
