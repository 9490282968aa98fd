package sedi.driverclient.activities.order_payment_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.orders.OrderManager;
import sedi.android.utils.Utils;
import sedi.driverclient.AppOnStandIn;
import stubs.server.DispatchState;

/**
 * The driver completes the order in work from the status menu, for cash or by card; a card
 * payment waits for the dispatcher's side to say paid or refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCompleteTest extends AppOnStandIn {
    /** Ivan's order from the data file, cash only, 1450. */
    private static final int CASH_ORDER = 5001;
    /** An order the customer may pay by card, 560. */
    private static final int CARD_ORDER = 5101;

    @Test
    public void cashCompletionRecordsTheCostAndChargesTheCommission() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The balance is read before completion so the commission can be checked as a difference,
        // whatever balance the data file starts with.
        double balance = state.getDriver(IVAN).balance;
        // Completed at the pickup place, far from where the order goes: the route changed.
        gpsFix(55.7558, 37.6173);
        OrderCompleteActivity screen = completeFromTheStatusMenu(CASH_ORDER);

        // The cost field starts at the order's own price. Overwriting it is what makes the server
        // record the driver as the reason for the cost change.
        assertEquals("1450", ((EditText) screen.findViewById(R.id.etCost)).getText().toString());
        ((EditText) screen.findViewById(R.id.etCost)).setText("1500");
        screen.findViewById(R.id.btnPay).performClick();
        // Both conditions are awaited together. The order leaving OrderManager shows the server
        // accepted completion, and the finishing screen shows the app closed it.
        await(() -> OrderManager.getInstance().getOrderById(CASH_ORDER) == null && screen.isFinishing());

        DispatchState.Order order = state.getOrder(CASH_ORDER);
        assertEquals("DoneOk", order.status);
        assertEquals(1500, order.paidCost, 0.001);
        assertEquals("Driver", order.costChangeReason);
        // The deviation comes from the GPS fix set above. The card test completes near the
        // destination and expects no route events.
        assertEquals(List.of("Deviation"), order.routeEvents);
        // With 1500 paid, the driver's balance on the server ends 150 below the value read at the
        // start.
        assertEquals(balance - 150, state.getDriver(IVAN).balance, 0.001);
        // The commission reaches the phone's balance (SendBalanceUpdate).
        String shown = Utils.toStringWithFormat(balance - 150 + state.getDriver(IVAN).credit);
        await(() -> text(R.id.tvBalance).startsWith(shown));
        assertEquals(ClientStatus.Free, OrderManager.getInstance().getCurrentStatus());
        assertEquals("Free", state.getDriver(IVAN).status);
    }

    @Test
    public void cardPaymentCompletesOnlyOnceTheDispatcherSaysPaid() throws Exception {
        logIn(IVAN_PHONE, 1);
        // Completed some 20 m from where the order goes, within the group's allowed distance.
        gpsFix(55.7435, 37.5665);
        OrderCompleteActivity screen = completeFromTheStatusMenu(CARD_ORDER);
        payByCard(screen);
        // Until the dispatcher answers, the card request is only marked Requested. The order stays
        // in Execute on the server and stays in OrderManager.
        assertEquals("Requested", state.getOrder(CARD_ORDER).cardPayment);
        assertEquals("Execute", state.getOrder(CARD_ORDER).status);
        assertNotNull(OrderManager.getInstance().getOrderById(CARD_ORDER));

        // Only this push completes a card order; the phone then drops it.
        dispatcher("/card-payment", "{orderId: " + CARD_ORDER + ", paid: true}");
        await(() -> OrderManager.getInstance().getOrderById(CARD_ORDER) == null);

        DispatchState.Order order = state.getOrder(CARD_ORDER);
        assertEquals("DoneOk", order.status);
        // A card payment is recorded as InternalCash, for the order's full 560.
        assertEquals("InternalCash", order.paymentManner);
        assertEquals(560, order.paidCost, 0.001);
        assertEquals(List.of(), order.routeEvents);
        assertEquals(ClientStatus.Free, OrderManager.getInstance().getCurrentStatus());
    }

    @Test
    public void refusedCardShowsTheAppsMessageAndTheOrderIsPaidInCash() throws Exception {
        logIn(IVAN_PHONE, 1);
        payByCard(completeFromTheStatusMenu(CARD_ORDER));

        dispatcher("/card-payment", "{orderId: " + CARD_ORDER + ", paid: false}");
        // The refusal dialog must be dismissed before the order can be reopened from the status
        // menu.
        alert("Заказчик отказался произвести оплату картой").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(OrderManager.getInstance().getOrderById(CARD_ORDER));
        assertEquals("Execute", state.getOrder(CARD_ORDER).status);

        // The order is still the driver's active order on the server, so the helper skips the
        // assign call and goes straight to the status menu.
        OrderCompleteActivity screen = completeFromTheStatusMenu(CARD_ORDER);
        screen.findViewById(R.id.btnCashPay).performClick();
        // Lets the cash choice take effect on the screen before Pay is pressed.
        idle();
        screen.findViewById(R.id.btnPay).performClick();
        await(() -> OrderManager.getInstance().getOrderById(CARD_ORDER) == null);
        assertEquals("DoneOk", state.getOrder(CARD_ORDER).status);
        assertEquals("Cash", state.getOrder(CARD_ORDER).paymentManner);
    }

    @Test
    public void completionOfAnOrderCancelledMeanwhileShowsTheServersError() throws Exception {
        logIn(IVAN_PHONE, 1);
        OrderCompleteActivity screen = completeFromTheStatusMenu(CASH_ORDER);
        // The cancellation happens on the server after the screen opened, so the phone still
        // treats the order as in work when Pay is pressed.
        state.setOrderStatus(state.getOrder(CASH_ORDER), "Cancelled");

        screen.findViewById(R.id.btnPay).performClick();
        // The alert carries the server's error text. The order stays on the phone and no cost is
        // recorded.
        alert("Order " + CASH_ORDER + " is not yours");
        assertNotNull(OrderManager.getInstance().getOrderById(CASH_ORDER));
        assertEquals(0, state.getOrder(CASH_ORDER).paidCost, 0.001);
    }

    // ------------------------------------------------------------------ steps

    /** The dispatcher puts the order in work; the driver picks Complete order in the status menu. */
    private OrderCompleteActivity completeFromTheStatusMenu(int orderId) throws Exception {
        // Assigning is skipped when the order is already the driver's active one, as after a
        // refused card payment.
        if (state.getDriver(IVAN).activeOrderId != orderId) {
            dispatcher("/assign", "{orderId: " + orderId + ", driverId: " + IVAN + ", status: 'Work', notify: false}");
            // Waits for both the Work status and a current order, so the status menu offers
            // completion for this order.
            await(() -> OrderManager.getInstance().getCurrentStatus() == ClientStatus.Work
                    && OrderManager.getInstance().getCurrentOrder() != null);
        }
        pickStatus(ClientStatus.CompleteOrder);
        OrderCompleteActivity screen = started(app, OrderCompleteActivity.class).get();
        idle();
        return screen;
    }

    private void payByCard(OrderCompleteActivity screen) throws Exception {
        screen.findViewById(R.id.btnCardPay).performClick();
        idle();
        // Choosing card payment fills the cost with the card order's 560.
        assertEquals("560", ((EditText) screen.findViewById(R.id.etCost)).getText().toString());
        screen.findViewById(R.id.btnPay).performClick();
        // The waiting-for-confirmation alert is accepted. The screen then finishes while the order
        // itself stays open.
        alert(app.getString(R.string.msg_PaymentConfirmationWaitingMessage)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
    }
}
