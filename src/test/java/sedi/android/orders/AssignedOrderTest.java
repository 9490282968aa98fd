package sedi.android.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.utils.Utils;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.DriverStatusForm;
import sedi.driverclient.activities.OrderConfirmationDialog;
import sedi.driverclient.dialogs.ActiveOrderForm;
import stubs.server.DispatchState;

/**
 * The driver's orders on the main screen; an order the dispatcher assigns, confirmed and worked
 * through its statuses; refusing one with the fine the stand-in names; the dispatcher's pushes on
 * an order the driver has.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignedOrderTest extends AppOnStandIn {
    /** Ivan's preliminary order from the data file (fine 150). */
    private static final int PRELIMINARY = 5001;
    /** A rush order the dispatcher is finding a driver for. */
    private static final int RUSH = 5101;

    @Test
    public void assignedOrderIsConfirmedAndWorkedThroughItsStatuses() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The message text sent here is the one asserted in the confirmation dialog below, so the
        // two must change together.
        dispatcher("/assign", "{orderId: " + RUSH + ", driverId: " + IVAN + ", message: 'Order 5101, Novy Arbat 15'}");

        OrderConfirmationDialog assignment = await(OrderConfirmationDialog.class);
        assertEquals("Order 5101, Novy Arbat 15", ((TextView) assignment.findViewById(R.id.tvMessageText)).getText().toString());
        assignment.findViewById(R.id.btnConfirmOrder).performClick();
        // Confirming raises a navigator question; the test answers it with the negative button,
        // then waits until the server has marked the order read.
        alert(app.getString(R.string.does_start_navigator)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> state.getOrder(RUSH).read);
        assertEquals(DriverStatus.toString(ClientStatus.InWay, false), text(R.id.formButton));

        // The order's row opens the order; its status button opens the status menu.
        orderRow(RUSH).performClick();
        await(ActiveOrderForm.class).findViewById(R.id.rlStatus).performClick();
        pick(await(DriverStatusForm.class), ClientStatus.DriverWaitCustomer);
        await(() -> OrderManager.getInstance().getCurrentStatus() == ClientStatus.DriverWaitCustomer);
        shown(ActiveOrderForm.class).findViewById(R.id.btnClose).performClick();

        // On the server, Work is recorded as the status "Execute", so the test waits for the
        // server's name and then for the app's ClientStatus.
        pickStatus(ClientStatus.Work);
        await(() -> "Execute".equals(state.getOrder(RUSH).status));
        await(() -> OrderManager.getInstance().getCurrentStatus() == ClientStatus.Work);

        // This is the server's log of status changes for RUSH, in order; each status the app
        // reported appears once, so a missed or repeated report breaks the list.
        assertEquals(List.of("InWay", "DriverWaitCustomer", "Execute"), statusesOf(RUSH));
        assertEquals("Work", state.getDriver(IVAN).status);
        assertEquals(RUSH, state.getDriver(IVAN).activeOrderId);
        assertEquals(RUSH, OrderManager.getInstance().getCurrentOrderId());
    }

    @Test
    public void anotherOrderIsMadeActiveFromItsCard() throws Exception {
        logIn(IVAN_PHONE, 1);

        orderRow(PRELIMINARY).performClick();
        await(ActiveOrderForm.class).findViewById(R.id.rlStatus).performClick();
        // For an order that is not current, the status button opens an appcompat dialog, and its
        // positive button makes the order current in InWay.
        await(androidx.appcompat.app.AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> OrderManager.getInstance().getCurrentOrderId() == PRELIMINARY
                && OrderManager.getInstance().getCurrentStatus() == ClientStatus.InWay);

        assertEquals(PRELIMINARY, state.getDriver(IVAN).activeOrderId);
        assertEquals(List.of("InWay"), statusesOf(PRELIMINARY));
        idle(); // the status button is redrawn from the main looper (OrderManager.setClientStatus)
        assertEquals(DriverStatus.toString(ClientStatus.InWay, false), text(R.id.formButton));
    }

    @Test
    public void alarmEndsInTheStatusTheOrderHad() throws Exception {
        logIn(IVAN_PHONE, 1);
        // This sets Ivan to Work on PRELIMINARY straight from the server, with no confirmation in
        // the app.
        dispatcher("/driver-state", "{driverId: " + IVAN + ", orderId: " + PRELIMINARY + ", status: 'Work'}");
        await(() -> OrderManager.getInstance().getCurrentStatus() == ClientStatus.Work
                && OrderManager.getInstance().getCurrentOrderId() == PRELIMINARY);

        pickStatus(ClientStatus.Alarm);
        await(() -> "Alarm".equals(state.getDriver(IVAN).status) && OrderManager.getInstance().getCurrentStatus() == ClientStatus.Alarm);
        // After CancelAlarm the app must return to Work, the status before the alarm, and keep the
        // same current order.
        pickStatus(ClientStatus.CancelAlarm);
        await(() -> OrderManager.getInstance().getCurrentStatus() == ClientStatus.Work);

        assertEquals("Work", state.getDriver(IVAN).status);
        assertEquals(PRELIMINARY, OrderManager.getInstance().getCurrentOrderId());
    }

    @Test
    public void refusalChargesTheFineTheServerNames() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The balance is read before refusing, so the fine is checked as a difference: with a fine
        // of 150, balance B becomes B - 150.
        double balance = state.getDriver(IVAN).balance;

        orderRow(PRELIMINARY).findViewById(R.id.btnRefuseOrder).performClick();
        alert(app.getString(R.string.refuse_order_with_penalty_question_format, PRELIMINARY, "150 ₽", PRELIMINARY))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> OrderManager.getInstance().getOrderById(PRELIMINARY) == null);

        assertEquals(0, state.getOrder(PRELIMINARY).driverId);
        assertEquals(balance - 150, state.getDriver(IVAN).balance, 0.001);
        // The screen shows balance plus credit, so the expected text is built from both; only its
        // start is matched.
        String shown = Utils.toStringWithFormat(balance - 150 + state.getDriver(IVAN).credit);
        await(() -> text(R.id.tvBalance).startsWith(shown));
        assertTrue(state.getDriverOrders(IVAN).isEmpty());
    }

    @Test
    public void anOrderTheServerNoLongerGivesTheDriverIsRefused() throws Exception {
        logIn(IVAN_PHONE, 1);
        // Because notify is false, no confirmation dialog appears, and RUSH becomes the current
        // order directly.
        dispatcher("/assign", "{orderId: " + RUSH + ", driverId: " + IVAN + ", notify: false}");
        await(() -> OrderManager.getInstance().getCurrentOrderId() == RUSH);
        // The dispatcher takes both orders back without telling the phone.
        state.unassignOrder(state.getOrder(RUSH));
        state.unassignOrder(state.getOrder(PRELIMINARY));

        pickStatus(ClientStatus.Work);
        // Because the server no longer gives Ivan RUSH, it rejects the status change, and the app
        // shows this alert.
        alert("Order " + RUSH + " is not yours").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        orderRow(PRELIMINARY).findViewById(R.id.btnRefuseOrder).performClick();
        alert("Order " + PRELIMINARY + " is not yours");
        // A refusal the server rejects leaves the order in the app's list.
        assertNotNull(OrderManager.getInstance().getOrderById(PRELIMINARY));
        // InWay comes from the assignment and New from the unassignment; the rejected Work adds
        // nothing.
        assertEquals(List.of("InWay", "New"), statusesOf(RUSH));
    }

    @Test
    public void dispatcherAsksToConfirmChangesAndTakesTheOrder() throws Exception {
        logIn(IVAN_PHONE, 1);

        dispatcher("/confirm-in-way", "{orderId: " + PRELIMINARY + ", message: 'Set out for 5001?'}");
        OrderConfirmationDialog confirmation = await(OrderConfirmationDialog.class);
        assertEquals("Set out for 5001?", ((TextView) confirmation.findViewById(R.id.tvMessageText)).getText().toString());
        confirmation.findViewById(R.id.btnConfirmOrder).performClick();
        await(() -> OrderManager.getInstance().getCurrentOrderId() == PRELIMINARY
                && OrderManager.getInstance().getCurrentStatus() == ClientStatus.InWay);
        // The confirmation request itself is logged as WaitConfirmInWayFromDriver, before the
        // InWay the driver's confirmation sends.
        assertEquals(List.of("WaitConfirmInWayFromDriver", "InWay"), statusesOf(PRELIMINARY));

        dispatcher("/change-order", "{orderId: " + PRELIMINARY + ", cost: 1600, message: 'The customer pays 1600'}");
        alert("The customer pays 1600");
        await(() -> OrderManager.getInstance().getOrderById(PRELIMINARY).getCost() == 1600);

        dispatcher("/not-yours", "{orderId: " + PRELIMINARY + ", message: 'Given to another driver'}");
        await(() -> OrderManager.getInstance().getOrderById(PRELIMINARY) == null);
        // The toast text is built from two string resources, the order number and the dispatcher's
        // message, joined by ".\n".
        String notice = app.getString(R.string.Order) + " #" + PRELIMINARY + " " + app.getString(R.string.IsNotYours)
                + ".\nGiven to another driver";
        await(() -> ShadowToast.showedToast(notice));
        assertEquals(0, state.getOrder(PRELIMINARY).driverId);
    }

    // ------------------------------------------------------------------ helpers

    private static void pick(DriverStatusForm form, ClientStatus status) {
        // Every adapter row whose status matches is clicked, passing the row as both position and
        // id; if none matches, nothing is clicked.
        android.widget.ListView list = form.findViewById(R.id.StatesListView);
        for (int row = 0; row < list.getAdapter().getCount(); row++)
            if (((sedi.android.ui.StatusInfo) list.getAdapter().getItem(row)).getStatus() == status)
                list.performItemClick(null, row, row);
    }

    /** The row of the orders list on the main screen that shows the order. */
    private View orderRow(int orderId) throws InterruptedException {
        // A RecyclerView lays out only the rows near its scroll position, so a row for an order
        // far down the list exists only after scrolling near it.
        RecyclerView list = app.findViewById(R.id.rvMainLfist);
        // The driver scrolls through the list until the order shows.
        for (int i = 0; i < 500 && row(list, orderId) == null; i++) {
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0)
                list.scrollToPosition(i % list.getAdapter().getItemCount());
            idle();
            Thread.sleep(20);
        }
        // On failure, the message reports the list's children, adapter, item count, layout and
        // visibility state, and the order ids the app holds.
        assertNotNull("row of " + orderId + " among " + list.getChildCount() + " rows of " + list.getAdapter()
                + " (" + (list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()) + " items), layout requested "
                + list.isLayoutRequested() + ", shown " + list.isShown() + ", orders " + java.util.Arrays.toString(ids()), row(list, orderId));
        return row(list, orderId);
    }

    private static int[] ids() {
        // These are the ids of every order OrderManager holds, used only in orderRow's failure
        // message.
        return java.util.Arrays.stream(OrderManager.getInstance().getAllOrders()).mapToInt(MobileOrderInfo::getOrderId).toArray();
    }

    private static View row(RecyclerView list, int orderId) {
        // Only rows currently laid out are checked, matched by their MobileOrderInfo tag; the
        // result is null when the order's row is not on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof MobileOrderInfo && ((MobileOrderInfo) tag).getOrderId() == orderId)
                return list.getChildAt(i);
        }
        return null;
    }

    private List<String> statusesOf(int orderId) {
        List<String> result = new ArrayList<>();
        // This filters the server's log of status changes down to one order, keeping the order in
        // which the changes were made.
        for (DispatchState.OrderStatusChange change : state.getOrderStatusChanges())
            if (change.orderId == orderId)
                result.add(change.status);
        return result;
    }
}
