/*
 * Lets the driver pick a date range, fetches the balance payments for it through an async job, and
 * lists each payment with its type, sum, balance before it, and optional contractor and comment.
 * The date fields hold text, and getPayments parses that same text back with DATE_PATTERN. A
 * successful answer replaces the list adapter, and the previous result stays on screen until then.
 */
package sedi.driverclient.activities.balance_activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.Payment;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * Balance movements (payments) for a date range from the web API. Both date fields start at today
 * and open a date picker when tapped.
 */
public class PaymentsHistoryActivity extends BaseActivity {
    /**
     * This pattern both writes today's date into the fields and parses them again. Text in any
     * other form makes DateTime.parse throw IllegalArgumentException.
     */
    private static final String DATE_PATTERN = "dd.MM.yyyy";

    private EditText etDateFrom;
    private EditText etDateTo;
    private ListView lvPayments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_history);
        updateLocale();
        updateTitleInfoWithBack(R.drawable.ic_white_money_bag, R.string.payments_history);

        etDateFrom = findViewById(R.id.etDateFrom);
        etDateTo = findViewById(R.id.etDateTo);
        lvPayments = findViewById(R.id.lvPayments);

        // Both fields start at today, so the default range is one day, from 00:00 to 23:59.
        String today = DateTime.now().toString(DATE_PATTERN);
        etDateFrom.setText(today);
        etDateTo.setText(today);
        etDateFrom.setOnClickListener(v -> MessageBox.showDatePiker(this, etDateFrom));
        etDateTo.setOnClickListener(v -> MessageBox.showDatePiker(this, etDateTo));
        findViewById(R.id.btnGetPayments).setOnClickListener(v -> getPayments());
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void getPayments() {
        // From 00:00 of the first day to 23:59 of the last one.
        final DateTime from = DateTime.parse(etDateFrom.getText().toString(), DateTimeFormat.forPattern(DATE_PATTERN))
                .withTimeAtStartOfDay();
        // The parsed date carries no time, and only the hour and minute are set. The end of the
        // range is therefore 23:59:00.000 of the last day.
        final DateTime to = DateTime.parse(etDateTo.getText().toString(), DateTimeFormat.forPattern(DATE_PATTERN))
                .withHourOfDay(23).withMinuteOfHour(59);
        // A single-day range passes because 00:00 is before 23:59 on the same day. Only a start
        // day later than the end day is rejected, and focus then goes back to the start field.
        if (from.isAfter(to)) {
            AlertMessage.show(this, R.string.IncorrectStartEndDate);
            etDateFrom.requestFocus();
            return;
        }

        // The request captures the final from and to, and shows a progress indicator while it
        // runs.
        new AsyncJob.Builder<Payment[]>()
                .withProgress(this, null)
                .doWork(() -> HttpServerManager.GetInstance().getPaymentHistory(from, to, null))
                .onSuccess(result -> {
                    // An empty array still replaces the adapter, so the old rows are cleared as
                    // well as the message being shown.
                    if (result.length == 0)
                        AlertMessage.show(this, getString(R.string.payments_not_found));
                    lvPayments.setAdapter(new PaymentAdapter(this, result));
                })
                .onFailure(e -> AlertMessage.show(this, e.getMessage()))
                .buildAndExecute();
    }

    /**
     * The action bar's home button closes the screen, the same as btnClose.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one row per Payment. The currency text is read from preferences once, when the
     * adapter is constructed.
     */
    private static class PaymentAdapter extends ArrayAdapter<Payment> {
        private final String mCurrency = Prefs.getString("CURRENCY");

        PaymentAdapter(Context context, Payment[] payments) {
            super(context, R.layout.item_payment_history, payments);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled row views come back with the previous payment's values, so every field
            // below is set again for every position.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_payment_history, parent, false);

            Payment payment = getItem(position);
            Context context = getContext();
            ((TextView) view.findViewById(R.id.tvDateTime)).setText(payment.getDate());
            ((TextView) view.findViewById(R.id.tvType)).setText(payment.getType());
            ((TextView) view.findViewById(R.id.tvSum)).setText(context.getString(R.string.payment_sum_format,
                    Utils.toStringWithFormat(payment.getSum()), mCurrency));
            ((TextView) view.findViewById(R.id.tvBalance)).setText(context.getString(R.string.payment_balance_before_format,
                    Utils.toStringWithFormat(payment.getBalanceBefore()), mCurrency));

            TextView tvContractor = view.findViewById(R.id.tvContractor);
            tvContractor.setText(payment.getContractor());
            // Contractor and comment rows collapse with GONE when their text is null or empty.
            // They are set VISIBLE explicitly so that a recycled row hidden earlier shows again.
            tvContractor.setVisibility(TextUtils.isEmpty(payment.getContractor()) ? View.GONE : View.VISIBLE);
            TextView tvComment = view.findViewById(R.id.tvComment);
            tvComment.setText(payment.getComment());
            tvComment.setVisibility(TextUtils.isEmpty(payment.getComment()) ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
