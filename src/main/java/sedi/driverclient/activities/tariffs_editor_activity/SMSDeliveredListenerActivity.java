package sedi.driverclient.activities.tariffs_editor_activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.taxioptimal.driver.R;

import sedi.android.utils.SmsDialer;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.services.OutgoingSmsReceiver;

/**
 * Shows the SMS the server asked to send to a customer, hands it to the SMS app and watches the SMS
 * provider (OutgoingSmsReceiver) so that the delivery report goes to the server once the message
 * has left the phone. Closing the screen before that reports the message as not delivered.
 */
public class SMSDeliveredListenerActivity extends BaseActivity {
    public static final String KEY_PHONE_TO = "KEY_PHONE_TO";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";

    private static final int READ_SMS_REQUEST = 31;

    private String mPhone;
    private String mMessage;
    private OutgoingSmsReceiver mSmsObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_delivered_listener);
        updateTitleInfoWithBack(null, R.string.SMS);

        mPhone = getIntent().getStringExtra(KEY_PHONE_TO);
        mMessage = getIntent().getStringExtra(KEY_MESSAGE);
        if (TextUtils.isEmpty(mPhone) || mMessage == null) {
            finish();
            return;
        }

        SMSStatusStore.getInstance().setSMSWasSended(false);

        ((TextView) findViewById(R.id.tvSmsPhone)).setText(mPhone);
        ((TextView) findViewById(R.id.tvSmsMessage)).setText(mMessage);
        findViewById(R.id.btnSendSms).setOnClickListener(v -> SmsDialer.GetInstance().sendSMS(this, mPhone, mMessage));
        findViewById(R.id.btnClose).setOnClickListener(v -> close());

        // The observer reads the SMS provider, which needs READ_SMS; without it the driver still
        // can send the message, but only a "not delivered" report can follow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
            registerSmsObserver();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, READ_SMS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == READ_SMS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            registerSmsObserver();
    }

    private void registerSmsObserver() {
        if (mSmsObserver != null) return;
        mSmsObserver = new OutgoingSmsReceiver(new Handler(Looper.getMainLooper()), getApplicationContext());
        getContentResolver().registerContentObserver(Uri.parse(OutgoingSmsReceiver.CONTENT_SMS), true, mSmsObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the SMS app with the message sent: the observer has already reported it.
        if (SMSStatusStore.getInstance().isSMSWasSended())
            finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void close() {
        // SendDeliveryReport clears sSendSMSEvent, so an event still set has not been reported yet.
        if (!SMSStatusStore.getInstance().isSMSWasSended() && SeDiDriverClient.sSendSMSEvent != null && SeDiDriverClient.Instance != null)
            SeDiDriverClient.Instance.SendDeliveryReport(SeDiDriverClient.sSendSMSEvent.getMessageID(), false);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mSmsObserver != null)
            getContentResolver().unregisterContentObserver(mSmsObserver);
        super.onDestroy();
    }
}
