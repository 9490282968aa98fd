/*
 * Drives the order history screen, opened from the orders menu after Ivan logs in. Dates are set
 * through each field's `DatePickerDialog`, statuses are chosen in a multi-choice dialog, and the
 * test server's past orders are requested. It checks the listed rows, the "statuses" sent with
 * `get_orders`, and the cases that ask for nothing or get nothing back.
 */
package sedi.driverclient.activities.order_history_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;

/**
 * The order history from the "my orders" menu: a date range and statuses chosen, and the
 * stand-in's past orders of the driver listed with their statuses (get_orders).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest extends AppOnStandIn {
    /** Rows of R.array.order_history_status. */
    private static final int ALL = 0, DONE_OK = 6, CANCELLED = 9;

    @Test
    public void historyListsThePastOrdersOfTheChosenStatuses() throws Exception {
        OrderHistoryActivity history = openHistory();
        pickDate(history, R.id.etStartDate, LocalDate.now().minusDays(3));
        pickDate(history, R.id.etEndDate, LocalDate.now().plusDays(2));
        history.findViewById(R.id.spnrStatuses).performClick();
        idle();
        ListView statuses = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // "All" starts checked, so it is unchecked first. DoneOk and Cancelled are then checked,
        // and the request sends "DoneOk,Cancelled".
        assertTrue(statuses.isItemChecked(ALL));
        statuses.performItemClick(null, ALL, ALL);
        statuses.performItemClick(null, DONE_OK, DONE_OK);
        statuses.performItemClick(null, CANCELLED, CANCELLED);
        // Dismissing the dialog closes the status choice before the request is made.
        ShadowDialog.getLatestDialog().dismiss();

        history.findViewById(R.id.btnGetHistory).performClick();
        ListView orders = history.findViewById(R.id.lvHistory);
        // An adapter is set once the first answer has been listed.
        await(() -> orders.getAdapter() != null);
        List<String> rows = rows(orders);

        // Newest first; order 5001 waits for its driver and is left out.
        assertEquals(2, rows.size());
        // Each row starts with "#" and the order id, and its fields are separated by "; ".
        assertTrue(rows.get(0), rows.get(0).startsWith("#4992; "));
        assertTrue(rows.get(0), rows.get(0).contains("; 1500.0 \u20bd; Airport, terminal D \u2192Lenina st. 10 ; Dmitry; Cancelled;"));
        assertTrue(rows.get(1), rows.get(1).startsWith("#4991; "));
        assertTrue(rows.get(1), rows.get(1).endsWith("; Elena; DoneOk;"));
        assertEquals("DoneOk,Cancelled", state.getReceived("get_orders").get(0).parameters.get("statuses"));
    }

    @Test
    public void rangeWithoutOrdersSaysSoAndKeepsTheList() throws Exception {
        OrderHistoryActivity history = openHistory();
        pickDate(history, R.id.etStartDate, LocalDate.now().minusDays(3));
        history.findViewById(R.id.btnGetHistory).performClick();
        ListView orders = history.findViewById(R.id.lvHistory);
        await(() -> orders.getAdapter() != null);
        // Rows after the first query, which must survive the empty answer below.
        int shown = orders.getAdapter().getCount();

        // A week a year back has no orders: the app shows a toast and leaves the earlier list in
        // place, though the server did receive the second request.
        pickDate(history, R.id.etStartDate, LocalDate.now().minusYears(1));
        pickDate(history, R.id.etEndDate, LocalDate.now().minusYears(1).plusDays(7));
        history.findViewById(R.id.btnGetHistory).performClick();
        await(() -> history.getString(R.string.no_order_in_range_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, orders.getAdapter().getCount());
        assertEquals(2, state.getReceived("get_orders").size());

        // An end before the start is refused before anything is asked.
        pickDate(history, R.id.etStartDate, LocalDate.now());
        pickDate(history, R.id.etEndDate, LocalDate.now().minusDays(3));
        history.findViewById(R.id.btnGetHistory).performClick();
        dialogWith(history.getString(R.string.IncorrectStartEndDate));
        // The request count stays at 2, so the bad range never reaches the server.
        assertEquals(2, state.getReceived("get_orders").size());
    }

    // ------------------------------------------------------------------ steps

    private OrderHistoryActivity openHistory() throws Exception {
        logIn(IVAN_PHONE, 1);
        ordersMenu(R.string.OrderHistory);
        return awaitStarted(OrderHistoryActivity.class);
    }

    /** The date field tapped and the day set in its calendar. */
    private static void pickDate(OrderHistoryActivity history, int field, LocalDate day) {
        history.findViewById(field).performClick();
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run from 1 and the picker's from 0, so December (12) is set as 11.
        calendar.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        press(calendar, DialogInterface.BUTTON_POSITIVE);
        // The field must then show the day in dd.MM.yyyy form.
        assertEquals(day.toString("dd.MM.yyyy"), ((EditText) history.findViewById(field)).getText().toString());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }
}
