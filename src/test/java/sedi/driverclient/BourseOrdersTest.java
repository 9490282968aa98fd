package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.orders.OrderManager;
import sedi.android.utils.BourseManager;
import sedi.driverclient.activities.TimeFilingCarDialog;

/**
 * The exchange ("bourse") tab of the main screen against the stand-in: the list, what the
 * dispatcher changes in it, offers popping up as OrderForm, taking, refusing, hiding, sorting and
 * the display filters.
 */
@RunWith(RobolectricTestRunner.class)
public class BourseOrdersTest extends AppOnStandIn {
    /** The start addresses of the stand-in's orders on group 1's exchange (and off it). */
    private static final String TVERSKAYA = "Tverskaya st. 7";       // 5002, rush, 420
    private static final String KUTUZOVSKY = "Kutuzovsky ave. 30";   // 5003, preliminary, 780
    private static final String PROSPEKT_MIRA = "Prospekt Mira 40";  // 5006, preliminary, 520, not on it
    private static final String BELORUSSKY = "Belorussky station";   // 5007, CityRide's CR-7781, not on it
    private static final String SADOVAYA = "Sadovaya st. 5";         // 5005, rush, 1900, in auction 701

    @Test
    public void listShowsTheExchangeAndFollowsTheDispatcher() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);
        // Distances as the app computes them: by road from the phone's fix (the stand-in's router),
        // plus the route.
        awaitRows(() -> distance(TVERSKAYA).matches("[0-9.]+\\+4" + app.getString(R.string.Km)));

        dispatcher("/bourse/withdraw", "{\"orderId\":5003}");
        awaitRows(TVERSKAYA, SADOVAYA);

        dispatcher("/bourse", "{\"orderId\":5006}");
        awaitRows(TVERSKAYA, PROSPEKT_MIRA, SADOVAYA);

        // An outside system's order pops up as an offer; closed, it stays listed until withdrawn.
        dispatcher("/bourse", "{\"orderId\":5007}");
        await(OrderForm.class).findViewById(R.id.btnClose).performClick();
        awaitRows(TVERSKAYA, PROSPEKT_MIRA, BELORUSSKY, SADOVAYA);
        dispatcher("/bourse/withdraw", "{\"orderId\":5007}");
        awaitRows(TVERSKAYA, PROSPEKT_MIRA, SADOVAYA);
    }

    @Test
    public void sortAndDisplayFilters() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        exchangeMenu(app.getString(R.string.Sort));
        choose(app.getString(R.string.AtCost).toUpperCase());
        awaitRowsInOrder(SADOVAYA, KUTUZOVSKY, TVERSKAYA);
        exchangeMenu(app.getString(R.string.Sort));
        choose(app.getString(R.string.AtTime).toUpperCase());
        awaitRowsInOrder(TVERSKAYA, SADOVAYA, KUTUZOVSKY);

        exchangeMenu(app.getString(R.string.display_filters));
        choose(app.getString(R.string.display_filter_preliminary));
        awaitRows(KUTUZOVSKY);
        await(() -> state.getDisplayFilters().containsKey(IVAN));
        assertEquals("Preliminary", state.getDisplayFilters().get(IVAN).get("orderType"));
        assertEquals("true", state.getDisplayFilters().get(IVAN).get("isEnabled"));

        exchangeMenu(app.getString(R.string.display_filters));
        choose(app.getString(R.string.display_filter_off));
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);
        await(() -> "false".equals(state.getDisplayFilters().get(IVAN).get("isEnabled")));
    }

    @Test
    public void offeredAndListedOrdersTakenBecomeHis() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        // The dispatcher offers a new rush order; the group wants the arrival time.
        dispatcher("/orders", "{\"id\":5010,\"groupId\":1,\"status\":\"New\",\"type\":\"Rush\",\"startInMinutes\":5,"
                + "\"from\":\"Lubyanka sq. 1\",\"to\":\"Kitay-gorod\",\"cost\":300,\"distance\":2.5,\"tariffId\":1,"
                + "\"takeWithholding\":\"-7%\",\"route\":[[55.7596,37.6256],[55.7567,37.6311]]}");
        dispatcher("/offer", "{\"orderId\":5010,\"driverId\":" + IVAN + "}");
        OrderForm offer = await(OrderForm.class);
        assertEquals("-7%", ((TextView) offer.findViewById(R.id.btnTake)).getText().toString());
        // Taken once the list holds it (it joins the list when its road distance is known).
        await(() -> BourseManager.getInstance().getOrderById(5010) != null);
        offer.findViewById(R.id.btnTake).performClick();
        await(TimeFilingCarDialog.class).findViewById(R.id.btnTen).performClick();

        await(() -> OrderManager.getInstance().getOrderById(5010) != null);
        assertEquals(IVAN, state.getOrder(5010).driverId);
        assertEquals(10, state.getOrder(5010).timeOfFilingCar);
        assertEquals(5010, OrderManager.getInstance().getCurrentOrderId());
        assertEquals(ClientStatus.InWay, OrderManager.getInstance().getCurrentStatus());
        // Taking the offer refused none.
        assertTrue(state.getReceived("RefuseOrderOffer").isEmpty());
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        // A listed order taken through its auction at the starting withholding arrives by push.
        row(KUTUZOVSKY).findViewById(R.id.btnShowDetail).performClick();
        await(OrderForm.class).findViewById(R.id.btnRate).performClick();
        tap(app.getString(R.string.start_auction_query_message), android.R.id.button1);
        await(() -> OrderManager.getInstance().getOrderById(5003) != null);
        assertEquals(IVAN, state.getOrder(5003).driverId);
        awaitRows(TVERSKAYA, SADOVAYA);
    }

    @Test
    public void takingAnOrderAlreadyGoneShowsTheError() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);
        // Olga has just taken it on her phone.
        state.takeOrder(state.getOrder(5002), state.getDriver(OLGA), 0);

        row(TVERSKAYA).findViewById(R.id.btnShowDetail).performClick();
        await(OrderForm.class).findViewById(R.id.btnRate).performClick();
        tap(app.getString(R.string.start_auction_query_message), android.R.id.button1);
        alert("Order 5002 was given to another driver").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        row(TVERSKAYA).findViewById(R.id.btnShowDetail).performClick();
        await(OrderForm.class).findViewById(R.id.btnTake).performClick();
        await(TimeFilingCarDialog.class).findViewById(R.id.btnFive).performClick();
        alert(app.getString(R.string.Error) + " (OrderWasGivenToAnotherDriver)");

        assertEquals(OLGA, state.getOrder(5002).driverId);
        assertEquals(null, OrderManager.getInstance().getOrderById(5002));
    }

    @Test
    public void refusedOfferAndHiddenRowReachTheStandIn() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        // Refused, the offer stays on the driver's list.
        dispatcher("/offer", "{\"orderId\":5006,\"driverId\":" + IVAN + "}");
        await(OrderForm.class).findViewById(R.id.btnClose).performClick();
        await(() -> state.getRefusals().size() == 1);
        assertEquals(5006, state.getRefusals().get(0).orderId);
        assertEquals(IVAN, state.getRefusals().get(0).driverId);
        awaitRows(TVERSKAYA, KUTUZOVSKY, PROSPEKT_MIRA, SADOVAYA);

        swipeAway(row(TVERSKAYA));
        await(() -> state.isHidden(IVAN, 5002));
        awaitRows(KUTUZOVSKY, PROSPEKT_MIRA, SADOVAYA);
        assertFalse(state.isHidden(IVAN, 5003));
    }

    @Test
    public void externalOrderTakenAsTheOutsideSystemConfirms() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        dispatcher("/bourse", "{\"orderId\":5007}");
        OrderForm offer = await(OrderForm.class);
        assertEquals("\u2116:CR-7781", ((TextView) offer.findViewById(R.id.tvId)).getText().toString());
        offer.findViewById(R.id.btnTake).performClick();
        await(TimeFilingCarDialog.class).findViewById(R.id.btnSeven).performClick();

        alert(app.getString(R.string.OrderWithNumber) + "5007\r\nConfirmed by CityRide");
        await(() -> OrderManager.getInstance().getOrderById(5007) != null);
        assertEquals(IVAN, state.getOrder(5007).driverId);
        assertEquals(7, state.getOrder(5007).timeOfFilingCar);
    }

    // ------------------------------------------------------------------ steps

    /** A second tap on the exchange tab opens its menu (its rows in capitals). */
    private void exchangeMenu(String item) throws Exception {
        app.findViewById(R.id.rlBourseButton).performClick();
        choose(item.toUpperCase());
    }

    private void awaitRowsInOrder(String... froms) throws InterruptedException {
        awaitRows(() -> rows().equals(List.of(froms)));
    }

    /** A finger drags the row most of the way to the right. */
    private void swipeAway(View row) {
        RecyclerView list = exchangeList();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + list.getWidth() * 0.1f * i, y, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 9 * 16, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
    }

    private String distance(String from) {
        return ((TextView) row(from).findViewById(R.id.tvInfo2)).getText().toString();
    }
}
