package sedi.driverclient.activities.payment_activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.PaymentManager;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * Balance top-up: the driver enters a sum and picks a payment system. QIWI terminals get a bill
 * issued to the phone, a QIWI wallet gets the wallet to pay into, and every other system gets a web
 * bill (opened in the browser when it has a pay URL). PaymentManager runs each path and closes this
 * screen when it is done.
 */
public class PaymentActivity extends BaseActivity {
    private EditText etSum;
    private EditText etPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        updateLocale();
        updateTitleInfoWithBack(R.drawable.ic_white_money_bag, R.string.replenish_balance);

        etSum = findViewById(R.id.etSum);
        etPhone = findViewById(R.id.etPhone);
        ((TextView) findViewById(R.id.tvCurrency)).setText(Prefs.getString("CURRENCY"));
        etPhone.setText(Prefs.getString("QIWI_WALLET_PAYMENT_PHONE"));
        showSupportInfo();

        ListView lvPaymentSystems = findViewById(R.id.lvPaymentSystems);
        lvPaymentSystems.setAdapter(PaymentManager.me().getAdapter(this));
        lvPaymentSystems.setOnItemClickListener((parent, view, position, id) ->
                pay((PaymentSystem) parent.getItemAtPosition(position)));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    /**
     * Contacts of the operator's payment manager, as DriverService last stored them.
     */
    private void showSupportInfo() {
        String mail = Prefs.getString("PAYMENT_MANAGER_MAIL");
        String phone = Prefs.getString("PAYMENT_MANAGER_PHONE");
        String workTime = Prefs.getString("PAYMENT_MANAGER_WORK_TIME");
        TextView tvSupportInfo = findViewById(R.id.tvSupportInfo);
        if (TextUtils.isEmpty(mail) && TextUtils.isEmpty(phone)) {
            tvSupportInfo.setVisibility(View.GONE);
            return;
        }
        tvSupportInfo.setText(getString(R.string.payment_support_format, phone, mail, workTime));
        tvSupportInfo.setVisibility(View.VISIBLE);
    }

    private void pay(PaymentSystem system) {
        int sum;
        try {
            sum = Integer.parseInt(etSum.getText().toString().trim());
        } catch (NumberFormatException ex) {
            sum = 0;
        }
        if (sum <= 0) {
            AlertMessage.show(this, R.string.msg_SumIncorrect);
            etSum.requestFocus();
            return;
        }

        String phone = etPhone.getText().toString().trim();
        String systemId = system.getPaymentSystem().getID();
        PaymentManager manager = PaymentManager.me();
        if (PaymentManager.QIWI.equalsIgnoreCase(systemId))
            manager.paymentWithQiwiMarket(this, phone, sum);
        else if (PaymentManager.QIWI_WALLET.equalsIgnoreCase(systemId))
            manager.paymentWithQiwiWallet(this, phone, sum);
        else
            // The bill call reads these as: phone (optional), no saved card, SBP payment.
            manager.paymentWithOtherSystem(this, sum, systemId, phone, 0, system.isSbp());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
