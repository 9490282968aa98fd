/*
 * Shows the balance turnover for a date range and a chosen direction. The request sends the
 * selected type's enum name, and the answer fills a RecyclerView of payments plus a summary block
 * with the balance at each end, two totals and the payment count. ButterKnife binds the views in
 * onCreate and unbinds them in onDestroy. The summary block stays hidden until the first non-null
 * answer and is then rewritten by each later one.
 */
package sedi.driverclient.activities.balance_activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.net.transfer_object.PaymentTaxiLive;
import sedi.android.net.transfer_object.PaymentsTaxiLive;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * LiveTaxi turnover: payments of a date range filtered by direction (all, credits, debits), with
 * the balance at both ends of the range and the totals of the period.
 */
public class TaxiLiveBalanceHistoryActivity extends BaseActivity {
    /**
     * This pattern writes today's date into the fields and parses them back, so the two uses must
     * stay in step.
     */
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    /** The type spinner lists its rows in the order of these constants. */
    private static final PaymentsTaxiLive.Type[] TYPES = PaymentsTaxiLive.Type.values();

    @BindView(R.id.etStartDate)
    EditText etStartDate;
    @BindView(R.id.etFinishDate)
    EditText etFinishDate;
    @BindView(R.id.spnrType)
    Spinner spnrType;
    @BindView(R.id.rvList)
    RecyclerView rvList;
    @BindView(R.id.rlSummaryInfo)
    RelativeLayout rlSummaryInfo;
    @BindView(R.id.tvBalanceFrom)
    TextView tvBalanceFrom;
    /**
     * The layout id tvDateTime is bound to tvDateTimeFrom, which shows the start date of the
     * range.
     */
    @BindView(R.id.tvDateTime)
    TextView tvDateTimeFrom;
    @BindView(R.id.tvInfo_1)
    TextView tvInfo_1;
    @BindView(R.id.tvInfo_2)
    TextView tvInfo_2;
    @BindView(R.id.tvInfo_1_val)
    TextView tvInfo_1_val;
    @BindView(R.id.tvInfo_2_val)
    TextView tvInfo_2_val;
    @BindView(R.id.tvComment)
    TextView tvComment;
    @BindView(R.id.tvDateTimeTo)
    TextView tvDateTimeTo;
    @BindView(R.id.tvBalanceTo)
    TextView tvBalanceTo;

    private Unbinder mUnbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxilive_balance_history);
        updateLocale();
        // Binding must come after setContentView because it looks the ids up in the inflated
        // layout. The returned Unbinder is kept for onDestroy.
        mUnbinder = ButterKnife.bind(this);
        updateTitleInfoWithBack(R.drawable.ic_white_money_bag, R.string.payments_history);

        String today = DateTime.now().toString(DATE_PATTERN);
        etStartDate.setText(today);
        etFinishDate.setText(today);
        etStartDate.setOnClickListener(v -> MessageBox.showDatePiker(this, etStartDate));
        etFinishDate.setOnClickListener(v -> MessageBox.showDatePiker(this, etFinishDate));

        // getHistory maps row index n to TYPES[n], so these three strings must follow the
        // declaration order of the Type constants.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.balance_type_all),
                getString(R.string.balance_type_positive),
                getString(R.string.balance_type_negative)});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrType.setAdapter(typeAdapter);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        // The summary stays hidden until showHistory has an answer to put in it.
        rlSummaryInfo.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnGet)
    void getHistory() {
        // Both ends keep the midnight time from parsing. The same-day default therefore sends
        // equal from and to values, which the isAfter check lets through.
        final DateTime from = DateTime.parse(etStartDate.getText().toString(), DateTimeFormat.forPattern(DATE_PATTERN));
        final DateTime to = DateTime.parse(etFinishDate.getText().toString(), DateTimeFormat.forPattern(DATE_PATTERN));
        if (from.isAfter(to)) {
            AlertMessage.show(this, R.string.IncorrectStartEndDate);
            etStartDate.requestFocus();
            return;
        }
        // The spinner has a three-row adapter, so it always has a selection, row 0 at first. The
        // index stays within TYPES as long as there are no more rows than constants.
        final PaymentsTaxiLive.Type type = TYPES[spnrType.getSelectedItemPosition()];

        // The type reaches the server by its constant name, so renaming a constant changes the
        // request.
        new AsyncJob.Builder<PaymentsTaxiLive>()
                .withProgress(this, null)
                .doWork(() -> HttpServerManager.GetInstance().getTurnoverData(from, to, type.name()))
                .onSuccess(result -> showHistory(result, type, from, to))
                .onFailure(e -> AlertMessage.show(this, e.getMessage()))
                .buildAndExecute();
    }

    /**
     * A null answer returns before anything is touched, so the previous list and summary stay as
     * they were.
     */
    private void showHistory(PaymentsTaxiLive data, PaymentsTaxiLive.Type type, DateTime from, DateTime to) {
        if (data == null) {
            AlertMessage.show(this, getString(R.string.msg_EmptyServerResponse));
            return;
        }
        // A missing payment array gives an empty list and a count of 0 instead of failing.
        PaymentTaxiLive[] payments = data.getPayments() == null ? new PaymentTaxiLive[0] : data.getPayments();
        rvList.setAdapter(new PaymentAdapter(payments));

        // The dates shown are the ones the driver requested. The balances and totals come from the
        // answer as ready-made strings.
        tvDateTimeFrom.setText(from.toString(DATE_PATTERN));
        tvBalanceFrom.setText(data.getBalanceBefore());
        tvDateTimeTo.setText(to.toString(DATE_PATTERN));
        tvBalanceTo.setText(data.getSaldo());

        // Both directions show their totals; one direction shows its total and what of it went
        // through the balance.
        switch (type) {
            case Positive:
                setTotals(R.string.balance_total_positive, data.getTotalPaymentSumPositive(),
                        R.string.balance_total_saldo_positive, data.getTotalPaymentSumSaldoPositive());
                break;
            case Negative:
                setTotals(R.string.balance_total_negative, data.getTotalPaymentSumNegative(),
                        R.string.balance_total_saldo_negative, data.getTotalPaymentSumSaldoNegative());
                break;
            // Any type other than Positive or Negative, including the first spinner row, shows
            // both direction totals.
            default:
                setTotals(R.string.balance_total_positive, data.getTotalPaymentSumPositive(),
                        R.string.balance_total_negative, data.getTotalPaymentSumNegative());
                break;
        }
        // The count is the number of rows the list now shows.
        tvComment.setText(getString(R.string.balance_payments_count_format, payments.length));
        rlSummaryInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the summary's two label and value pairs. Each label is a string resource id, and each
     * value is shown as received.
     */
    private void setTotals(int firstLabel, String firstValue, int secondLabel, String secondValue) {
        tvInfo_1.setText(firstLabel);
        tvInfo_1_val.setText(firstValue);
        tvInfo_2.setText(secondLabel);
        tvInfo_2_val.setText(secondValue);
    }

    @OnClick(R.id.btnClose)
    void close() {
        finish();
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
        super.onDestroy();
        // Unbinding clears the view fields that ButterKnife set in onCreate.
        mUnbinder.unbind();
    }

    /**
     * Holds the array it was built with. Each answer gets a new adapter rather than updating this
     * one.
     */
    private static class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.Holder> {
        private final PaymentTaxiLive[] mPayments;

        PaymentAdapter(PaymentTaxiLive[] payments) {
            mPayments = payments;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_taxilive_payment, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            PaymentTaxiLive payment = mPayments[position];
            Context context = holder.itemView.getContext();
            holder.tvDateTime.setText(payment.getDate());
            holder.tvComment.setText(payment.getComment());
            holder.tvSum.setText(payment.getPaymentSum());
            // isPositive returns a Type, which is compared against Positive. Any other value,
            // Negative included, colours the sum as negative.
            holder.tvSum.setTextColor(ContextCompat.getColor(context,
                    payment.isPositive() == PaymentsTaxiLive.Type.Positive ? R.color.payment_positive : R.color.payment_negative));
            // Shows the balance after this payment, formatted through the balance_after_format
            // resource.
            holder.tvBalance.setText(context.getString(R.string.balance_after_format, payment.getSaldo()));
        }

        @Override
        public int getItemCount() {
            return mPayments.length;
        }

        /**
         * Keeps the four row views found once at creation, so binding does not search the layout
         * again.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final TextView tvDateTime;
            final TextView tvComment;
            final TextView tvSum;
            final TextView tvBalance;

            Holder(View view) {
                super(view);
                tvDateTime = view.findViewById(R.id.tvDateTime);
                tvComment = view.findViewById(R.id.tvComment);
                tvSum = view.findViewById(R.id.tvSum);
                tvBalance = view.findViewById(R.id.tvBalance);
            }
        }
    }
}
