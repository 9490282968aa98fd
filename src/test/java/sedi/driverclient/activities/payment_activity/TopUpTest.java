package sedi.driverclient.activities.payment_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.AutoAddBalanceActivity;
import sedi.driverclient.activities.balance_activity.BalanceMainActivity;
import sedi.driverclient.activities.balance_activity.BillsHistoryActivity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.dialogs.BillsCancelDialog;
import stubs.server.DispatchState;

/**
 * Topping up from the drawer's "charge balance": a bill through a payment system that the
 * dispatcher's side pays, the QIWI terminal and wallet paths, cancelling an open wallet bill, and
 * the auto top-up level of the finance screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest extends AppOnStandIn {
    /**
     * Row positions in the systems list, counted from 0. pay relies on them matching the server's
     * order, which the first test asserts.
     */
    private static final int CARD = 1;
    private static final int QIWI_TERMINAL = 2;
    private static final int QIWI_WALLET = 3;

    @Test
    public void billIsPaidWhenTheDispatcherSaysAndListed() throws Exception {
        logIn(IVAN_PHONE, 1);
        // An empty phone leaves the driver's own phone as payer, checked in the bill history
        // below.
        PaymentActivity payment = topUp("500", "");
        // Names in the adapter's order. The row constants above index into this list.
        assertEquals(List.of("SBP", "Bank card", "QIWI terminal", "QIWI wallet"), systems(payment));
        pay(payment, CARD);

        // The bill's payment page opens in the browser; the bill waits for the payment system.
        await(() -> state.getBills().size() == 1);
        DispatchState.Bill bill = state.getBills().get(0);
        // The payment page URL is built from the group's apiUrl and the new bill's id, so it can
        // only be checked once the bill exists.
        assertEquals("https://" + state.getGroup(1).apiUrl + "/pay?bill=" + bill.id, startedIntent(app, BrowserActivity.class).getStringExtra("URL"));
        assertTrue(payment.isFinishing());
        // The bill stays invoiced until the dispatcher's call below pays it.
        assertEquals("invoiced", bill.status);

        dispatcher("/bills/pay", "{\"billId\": \"" + bill.id + "\"}");
        // The new balance reaches the phone by push and is awaited through the balance line,
        // formatted by the app's helper.
        await(() -> text(R.id.tvBalance).startsWith(Utils.toStringWithFormat(2520.5)));

        app.findViewById(R.id.tvBalance).performClick();
        BalanceMainActivity balance = started(app, BalanceMainActivity.class).get();
        balance.findViewById(R.id.btnBillsHistory).performClick();
        BillsHistoryActivity bills = started(balance, BillsHistoryActivity.class).get();
        // The history loads only when its button is pressed, so the list's adapter is null until
        // the reply comes.
        bills.findViewById(R.id.btnGetBills).performClick();
        ListView list = bills.findViewById(R.id.lvBills);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row directly from the adapter, without the list laying it out.
        android.view.View row = list.getAdapter().getView(0, null, list);
        TextView status = row.findViewById(R.id.tvSystemAndStatus);
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("Paid"));
        // No payer phone was typed: the driver's own phone is the payer; the group's wallet is paid.
        assertEquals(app.getString(R.string.payer_format, state.getDriver(IVAN).phone), ((TextView) row.findViewById(R.id.tvPayerPhone)).getText().toString());
        assertEquals(app.getString(R.string.receiver_format, "+79000000005"), ((TextView) row.findViewById(R.id.tvPayeePhone)).getText().toString());
    }

    @Test
    public void qiwiWalletBillIsIssuedThenCancelled() throws Exception {
        logIn(IVAN_PHONE, 1);
        pay(topUp("300", "9001234567"), QIWI_WALLET);
        alert(wallet(300)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first bill is index 0 in the server's list; the second top-up adds the bill at index
        // 1.
        DispatchState.Bill first = state.getBills().get(0);
        assertEquals("invoiced", first.status);

        // A second top-up finds the open bill: the driver cancels it and the payment goes on.
        pay(topUp("400", null), QIWI_WALLET);
        BillsCancelDialog open = await(BillsCancelDialog.class);
        ListView bills = open.findViewById(R.id.lvBills);
        assertEquals(1, bills.getAdapter().getCount());
        // Cancelling from the dialog's row marks the old bill cancelled and lets the new bill be
        // issued.
        bills.getAdapter().getView(0, null, bills).findViewById(R.id.btnCancel).performClick();

        alert(wallet(400));
        // The cancel dialog is closed by the time the new bill's alert shows.
        assertFalse(open.isShowing());
        assertEquals("cancelled", first.status);
        assertEquals("invoiced", state.getBills().get(1).status);
        assertEquals(400, state.getBills().get(1).sum);
    }

    @Test
    public void qiwiTerminalBillOutcomeComesBackFromTheServer() throws Exception {
        logIn(IVAN_PHONE, 1);
        pay(topUp("200", "9001234567"), QIWI_TERMINAL);
        // The reply's toast and the pushed outcome's come on different threads, in either order.
        await(() -> ShadowToast.showedToast(app.getString(R.string.QiwiBillSuccessful))
                && ShadowToast.showedToast(app.getString(R.string.SetBillSuccess)));
        assertEquals("9001234567", state.getBills().get(0).payerPhone);

        // A five-digit phone is refused with the wrong-phone toast, and no second bill reaches the
        // server.
        pay(topUp("200", "12345"), QIWI_TERMINAL);
        await(() -> ShadowToast.showedToast(app.getString(R.string.QiwiBillWrongPhone)));
        assertEquals(1, state.getBills().size());

        // The dispatcher's word on the bill.
        dispatcher("/qiwi-result", "{\"driverId\": 101, \"text\": \"Bill 1: 200 paid at terminal 17\"}");
        alert("Bill 1: 200 paid at terminal 17");
    }

    @Test
    public void autoTopUpLevelIsKeptUntilSwitchedOff() throws Exception {
        logIn(IVAN_PHONE, 1);
        app.findViewById(R.id.tvBalance).performClick();
        BalanceMainActivity balance = started(app, BalanceMainActivity.class).get();
        balance.findViewById(R.id.btnAutoAddBalance).performClick();
        AutoAddBalanceActivity auto = started(balance, AutoAddBalanceActivity.class).get();
        EditText level = auto.findViewById(R.id.etMinBalanceLevel);

        // A level of 0 is refused with the app's alert, which is dismissed before a valid level is
        // tried.
        level.setText("0");
        auto.findViewById(R.id.btnAction).performClick();
        alert(app.getString(R.string.msg_autoAddBalanceMinLevelBalanceIncorrect)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        level.setText("300");
        auto.findViewById(R.id.btnAction).performClick();
        // Once the level is active, its field is disabled.
        await(() -> !level.isEnabled());

        balance.findViewById(R.id.btnAutoAddBalance).performClick();
        AutoAddBalanceActivity again = started(balance, AutoAddBalanceActivity.class).get();
        // The kept level comes back as "300.0", the typed 300 held as a number. The button now
        // offers Disconnect.
        assertEquals("300.0", ((EditText) again.findViewById(R.id.etMinBalanceLevel)).getText().toString());
        assertEquals(app.getString(R.string.Disconnect), ((TextView) again.findViewById(R.id.btnAction)).getText().toString());
        // Switching off re-enables the field, and the button returns to activate.
        again.findViewById(R.id.btnAction).performClick();
        await(() -> again.findViewById(R.id.etMinBalanceLevel).isEnabled());
        assertEquals(app.getString(R.string.activate), ((TextView) again.findViewById(R.id.btnAction)).getText().toString());
    }

    // ------------------------------------------------------------------ steps

    /** Drawer, "charge balance": the sum (and the phone, unless null) typed once the systems show. */
    private PaymentActivity topUp(String sum, String phone) throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_charge_balance).performClick();
        PaymentActivity payment = started(app, PaymentActivity.class).get();
        ListView systems = payment.findViewById(R.id.lvPaymentSystems);
        // The systems come from the server, so the sum is typed only after all four rows are in.
        await(() -> systems.getAdapter().getCount() == 4);
        ((EditText) payment.findViewById(R.id.etSum)).setText(sum);
        if (phone != null)
            ((EditText) payment.findViewById(R.id.etPhone)).setText(phone);
        return payment;
    }

    /** The app's message: which wallet to send the sum to, from the phone typed. */
    private String wallet(int sum) {
        // The format takes the receiving wallet, the typed phone twice with a trailing space, the
        // sum, and the currency from Prefs. The trailing spaces are part of the expected text.
        return app.getString(R.string.QiwiPaymentResponceFormat, "+79000000005", "9001234567 ", "9001234567 ", sum,
                Prefs.getString("CURRENCY"));
    }

    private static void pay(PaymentActivity payment, int row) {
        ListView systems = payment.findViewById(R.id.lvPaymentSystems);
        // Clicks a freshly built view of the row, passing the row index as both position and id.
        systems.performItemClick(systems.getAdapter().getView(row, null, systems), row, row);
    }

    private static List<String> systems(PaymentActivity payment) {
        ListView list = payment.findViewById(R.id.lvPaymentSystems);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((PaymentSystem) list.getAdapter().getItem(i)).getPaymentSystem().getName());
        return names;
    }
}
