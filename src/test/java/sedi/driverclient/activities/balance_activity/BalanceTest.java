/*
 * Robolectric tests that drive the driver app's balance screens against a stub dispatch server.
 * The expected balance texts are built with the same string resource, number formatter and
 * currency preference the app uses, so the tests compare only numbers. The first test pushes a
 * fine from the dispatcher and waits for the new totals to appear. The other two open the payments
 * history, once in the default build and once in the LiveTaxi build, and check what the chosen
 * date range returns. Each test logs in first.
 */
package sedi.driverclient.activities.balance_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.http_server_client.tansfer_objects.Payment;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;

/**
 * The balance and its parts from the main screen and the user centre, following the
 * stand-in's SendBalanceUpdate push; the payments history (and the LiveTaxi build's turnover) for
 * the dates the driver picks.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends AppOnStandIn {
    /**
     * The expected parts satisfy available = balance + credit − locked: 1520.5 + 500 − 0 = 2020.5
     * before the fine, and 1220.5 + 500 − 100 = 1620.5 after a −300 fine with 100 locked.
     */
    @Test
    public void balanceAndItsPartsFollowTheUpdatePush() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The balance view may show more after the amount, so only its start is compared; the
        // message shows the actual text when the check fails.
        assertTrue(text(R.id.tvBalance), text(R.id.tvBalance).startsWith(money(2020.5)));
        app.findViewById(R.id.tvBalance).performClick();
        // The activity is looked up only after the click, so this check reads the screen that the
        // click opened.
        assertEquals(parts(2020.5, 1520.5, 500, 0), balanceInfo(started(app, BalanceMainActivity.class).get()));

        // The dispatcher fines the driver and locks part of the balance: the app is told at once.
        dispatcher("/balance", "{\"driverId\": 101, \"sum\": -300, \"typeName\": \"Fine\", \"lockedBalance\": 100}");

        // The push reaches the app asynchronously, so the main screen is polled until its text
        // reflects the fine rather than read once.
        await(() -> text(R.id.tvBalance).startsWith(money(1620.5)));
        app.findViewById(R.id.tvBalance).performClick();
        // The balance screen is opened afresh, so its info line is rebuilt from the updated
        // balance and does not reuse the earlier screen's text.
        assertEquals(parts(1620.5, 1220.5, 500, 100), balanceInfo(started(app, BalanceMainActivity.class).get()));
    }

    @Test
    public void paymentsHistoryListsThePaymentsOfTheChosenDates() throws Exception {
        logIn(IVAN_PHONE, 1);
        BalanceMainActivity balance = fromTheUserCentre();
        balance.findViewById(R.id.sbi_btnGetHistory).performClick();
        PaymentsHistoryActivity history = started(balance, PaymentsHistoryActivity.class).get();

        // Today only: the shift fee of 10 hours ago at most; two days back: the commission too.
        pickDate(history, R.id.etDateFrom, LocalDate.now().minusDays(2));
        history.findViewById(R.id.btnGetPayments).performClick();
        ListView list = history.findViewById(R.id.lvPayments);
        await(() -> list.getAdapter() != null);
        // Order matters: the rows are compared as a list built in adapter order, so the shift fee
        // has to come before the commission.
        assertEquals(List.of("Shift fee -576.0", "Commission -64.0"), rows(list));

        // An end before the start is refused before anything is asked.
        int asked = state.getReceived("get_payments").size();
        // The end is moved to three days back while the start stays two days back, so the range is
        // inverted.
        pickDate(history, R.id.etDateTo, LocalDate.now().minusDays(3));
        history.findViewById(R.id.btnGetPayments).performClick();
        alert(app.getString(R.string.IncorrectStartEndDate));
        // The stub server's count of received get_payments requests must not change, which shows
        // that the date check happens on the client.
        assertEquals(asked, state.getReceived("get_payments").size());
    }

    @Test
    public void liveTaxiBuildShowsTheTurnoverOfTheChosenDates() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The build type is a static field set after login, so only screens opened from here on
        // behave as in the LiveTaxi build.
        Application.BUILD_TYPE = BuildTypes.LiveTaxi;
        app.findViewById(R.id.tvBalance).performClick();
        BalanceMainActivity balance = started(app, BalanceMainActivity.class).get();
        // In this build the bills-history button is hidden, and the history button opens the
        // LiveTaxi history screen instead of the payments list.
        assertEquals(View.GONE, balance.findViewById(R.id.btnBillsHistory).getVisibility());
        balance.findViewById(R.id.sbi_btnGetHistory).performClick();
        TaxiLiveBalanceHistoryActivity history = started(balance, TaxiLiveBalanceHistoryActivity.class).get();

        // The end date is left as it was, so the range runs from two days back to the default end
        // and holds the same two payments as the default-build test.
        pickDate(history, R.id.etStartDate, LocalDate.now().minusDays(2));
        ((Spinner) history.findViewById(R.id.spnrType)).setSelection(2); // debits
        history.findViewById(R.id.btnGet).performClick();
        await(() -> history.findViewById(R.id.rlSummaryInfo).getVisibility() == View.VISIBLE);

        assertEquals(2, ((RecyclerView) history.findViewById(R.id.rvList)).getAdapter().getItemCount());
        // The two figures differ by 2160.50 − 1520.50 = 640, which matches the −640.00 total: the
        // −576 shift fee plus the −64 commission.
        assertEquals("2160.50 CHF", ((TextView) history.findViewById(R.id.tvBalanceFrom)).getText().toString());
        assertEquals("1520.50 CHF", ((TextView) history.findViewById(R.id.tvBalanceTo)).getText().toString());
        assertEquals("-640.00 CHF", ((TextView) history.findViewById(R.id.tvInfo_1_val)).getText().toString());
    }

    // ------------------------------------------------------------------ steps

    /** Drawer, user centre, balance. */
    private BalanceMainActivity fromTheUserCentre() throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        GroupingActivity centre = started(app, GroupingActivity.class).get();
        centre.findViewById(R.id.btnBalance).performClick();
        return started(centre, BalanceMainActivity.class).get();
    }

    /** Taps the date field and picks the day in the date picker. */
    private static void pickDate(android.app.Activity screen, int field, LocalDate day) throws Exception {
        screen.findViewById(field).performClick();
        DatePickerDialog picker = await(DatePickerDialog.class);
        // Joda-Time months run from 1 to 12, while DatePickerDialog months start at 0, so the
        // month is shifted down by one.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String balanceInfo(BalanceMainActivity balance) {
        return ((TextView) balance.findViewById(R.id.sbi_tvBalanceInfo)).getText().toString();
    }

    /**
     * The info line is built with the app's own format resource and argument order (available,
     * balance, credit label, credit, locked, currency), so it matches what the screen shows for
     * the same numbers.
     */
    private String parts(double available, double balance, double credit, double locked) {
        return app.getString(R.string.balance_info_format_new, Utils.toStringWithFormat(available), Utils.toStringWithFormat(balance),
                app.getString(R.string.credit), Utils.toStringWithFormat(credit), Utils.toStringWithFormat(locked),
                Prefs.getString("CURRENCY"));
    }

    /**
     * Matches the main screen's balance text: the formatted sum, one space, then the currency
     * stored in preferences.
     */
    private static String money(double sum) {
        return Utils.toStringWithFormat(sum) + " " + Prefs.getString("CURRENCY");
    }

    /**
     * Each row becomes "type sum" from the adapter's Payment item, so −576 shows as "-576.0"
     * through the default string form of its sum.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Payment payment = (Payment) list.getAdapter().getItem(i);
            rows.add(payment.getType() + " " + payment.getSum());
        }
        return rows;
    }
}
