package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.android.orders.OrderManager;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.dialogs.TenderDialog;
import stubs.server.DispatchState;

/**
 * Auctions and offers on the exchange against the stand-in: a bid in an auction of the list
 * (AuctionBetForm), the customer's tender (TenderDialog), a percent offered for an order
 * (OfferPercentForm), and what the dispatcher does with them.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionsTest extends AppOnStandIn {
    private static final String TVERSKAYA = "Tverskaya st. 7";       // 5002 on the exchange
    private static final String KUTUZOVSKY = "Kutuzovsky ave. 30";   // 5003 on the exchange, offers from 5%
    private static final String SADOVAYA = "Sadovaya st. 5";         // 5005, in auction 701

    @Test
    public void auctionBidIsKeptAndTheBestBidderGetsTheOrder() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);
        View auction = row(SADOVAYA);
        assertEquals(app.getString(R.string.best_rate_without_price), ((TextView) auction.findViewById(R.id.tvAuctionInfo)).getText().toString());

        auction.findViewById(R.id.btnBet).performClick();
        AuctionBetForm bet = await(AuctionBetForm.class);
        ((EditText) bet.findViewById(R.id.etBet)).setText("12");
        bet.findViewById(R.id.btnSetBet).performClick();
        await(() -> state.getAuction(701).bids.size() == 1);
        DispatchState.Bid bid = state.getAuction(701).bids.get(0);
        assertEquals(IVAN, bid.driverId);
        assertEquals(12.0, bid.value, 0);
        assertEquals("Percents", bid.unit);
        // The stand-in pushes the auction with its new best bid: the row shows it, and a bid
        // that does not beat it is refused by the reopened form.
        String best = app.getString(R.string.best_rate) + String.format("%.1f%%(%s)", 12.0, state.getDriver(IVAN).name);
        awaitRows(() -> best.equals(((TextView) row(SADOVAYA).findViewById(R.id.tvAuctionInfo)).getText().toString()));
        row(SADOVAYA).findViewById(R.id.btnBet).performClick();
        AuctionBetForm again = await(AuctionBetForm.class);
        assertEquals(best, ((TextView) again.findViewById(R.id.tvBestBet)).getText().toString());
        ((EditText) again.findViewById(R.id.etBet)).setText(".");
        again.findViewById(R.id.btnSetBet).performClick();
        dialogWith(app.getString(R.string.incorrect_value_message));
        ((EditText) again.findViewById(R.id.etBet)).setText("11");
        again.findViewById(R.id.btnSetBet).performClick();
        dialogWith(String.format(app.getString(R.string.specify_value_more_format), 10.0));
        assertEquals(1, state.getAuction(701).bids.size());

        dispatcher("/auctions/award", "{\"auctionId\":701}");
        await(() -> OrderManager.getInstance().getOrderById(5005) != null);
        assertEquals(IVAN, state.getOrder(5005).driverId);
        awaitRows(TVERSKAYA, KUTUZOVSKY);
    }

    @Test
    public void tenderOfferIsKept() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        String opened = dispatcher("/auctions", "{\"orderId\":5006,\"type\":\"BiddingDown\",\"seconds\":300,"
                + "\"recommendedValue\":500,\"minCorrectionPercent\":10,\"maxCorrectionPercent\":20}");
        TenderDialog tender = await(TenderDialog.class);
        TextView estimate = tender.findViewById(R.id.tvTenderEstimate);
        await(() -> !estimate.getText().toString().equals(app.getString(R.string.tender_estimating)));
        // The driver asks the most the scale allows.
        SeekBar scale = tender.findViewById(R.id.sbTenderCost);
        String estimated = ((TextView) tender.findViewById(R.id.tvTenderCost)).getText().toString();
        scale.setProgress(scale.getMax());
        String price = ((TextView) tender.findViewById(R.id.tvTenderCost)).getText().toString();
        tender.findViewById(R.id.btnTenderOffer).performClick();

        DispatchState.Auction auction = state.getAuctions().get(state.getAuctions().size() - 1);
        assertTrue(opened, opened.contains("\"auctionId\":" + auction.id));
        await(() -> auction.bids.size() == 1);
        assertEquals(IVAN, auction.bids.get(0).driverId);
        assertEquals("FixedSum", auction.bids.get(0).unit);
        assertEquals(app.getString(R.string.tender_cost_format, Utils.toStringWithFormat(auction.bids.get(0).value),
                Prefs.getString("CURRENCY")), price);
        // The estimate prices the stand-in's road route through the order's points; the top of the
        // scale is above it.
        DispatchState.Route route = state.getRoutes().stream()
                .filter(asked -> Arrays.equals(asked.points.get(0), state.getOrder(5006).route[0])).findFirst().get();
        assertTrue(estimate.getText().toString(), estimate.getText().toString().endsWith(Math.round(route.durations.get(0) / 60) + " мин)"));
        assertNotEquals(estimated, price);
    }

    @Test
    public void percentOfferIsKeptAndTheOrderGoesToAnother() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        offerPercent(KUTUZOVSKY, "7");
        await(() -> state.getOrderOffers().size() == 1);
        assertEquals(IVAN, state.getOrderOffers().get(0).driverId);
        assertEquals(5003, state.getOrderOffers().get(0).orderId);
        assertEquals(7, state.getOrderOffers().get(0).value);
        await(() -> app.getString(R.string.RateAccepted).equals(ShadowToast.getTextOfLatestToast()));

        dispatcher("/order-offers/award", "{\"orderId\":5003,\"driverId\":" + OLGA + "}");
        alert(app.getString(R.string.mag_GreenOrderSendOtherDriver, 5003));
        awaitRows(TVERSKAYA, SADOVAYA);
        assertEquals(OLGA, state.getOrder(5003).driverId);
    }

    @Test
    public void percentOfferRefused() throws Exception {
        openExchange();
        awaitRows(TVERSKAYA, KUTUZOVSKY, SADOVAYA);

        // Below the order's lowest percent: the app's own rule, nothing is sent.
        OfferPercentForm form = offerPercent(KUTUZOVSKY, "3");
        dialogWith(app.getString(R.string.RateCriteriaPercentFormat, 5));
        assertTrue(state.getReceived("MakeOrderOffer").isEmpty());

        // Olga has just taken the order: the stand-in refuses, the form stays for another try.
        state.takeOrder(state.getOrder(5003), state.getDriver(OLGA), 0);
        ((EditText) form.findViewById(R.id.bourseCostEdit)).setText("7");
        form.findViewById(R.id.SetCostButton).performClick();
        tap(app.getString(R.string.msg_SetPercentToOrder), android.R.id.button1);
        await(() -> state.getReceived("MakeOrderOffer").size() == 1);
        // The app journals the refusal on the server.
        await(() -> state.getErrors().stream().anyMatch(error -> error.error.startsWith("Order 5003 is no longer on the exchange")));
        assertTrue(form.isShowing());
        assertTrue(state.getOrderOffers().isEmpty());
    }

    // ------------------------------------------------------------------ steps

    /** Green rate on the order's card, the percent typed, set and confirmed. */
    private OfferPercentForm offerPercent(String from, String percent) throws Exception {
        row(from).findViewById(R.id.btnShowDetail).performClick();
        await(OrderForm.class).findViewById(R.id.btnGreenRate).performClick();
        OfferPercentForm form = await(OfferPercentForm.class);
        ((EditText) form.findViewById(R.id.bourseCostEdit)).setText(percent);
        form.findViewById(R.id.SetCostButton).performClick();
        tap(app.getString(R.string.msg_SetPercentToOrder), android.R.id.button1);
        return form;
    }
}
