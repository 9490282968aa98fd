/*
 * Offers one shared instance with two ways to send an SMS. The first opens the messaging app on a
 * smsto URI with the text prefilled. The second starts SMSDeliveredListenerActivity with the
 * recipient and text of a SendSMSEvent as extras. Both return silently for numbers shorter than
 * three characters. A helper shows the number with a please-send prompt on the main thread.
 */
package sedi.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.otto.Events.SendSMSEvent;
import sedi.android.ui.MessageBox;
import sedi.driverclient.activities.tariffs_editor_activity.SMSDeliveredListenerActivity;

public class SmsDialer {
    private static SmsDialer sInstance = new SmsDialer();

    public static SmsDialer GetInstance()
    {
        return sInstance;
    }

    public void sendSMS(Context context, String phone, String message) {
        if(phone.length() < 3) return;
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        // "sms_body" is the extra that messaging apps read to prefill the text.
        smsIntent.putExtra("sms_body", message);
        context.startActivity(smsIntent);
    }

    public void sendSMS(Context context, SendSMSEvent sendSMSEvent) {
        if (sendSMSEvent.getPhoneTo().length() < 3) return;
        Intent intent = new Intent(context.getApplicationContext(), SMSDeliveredListenerActivity.class);
        intent.putExtra(SMSDeliveredListenerActivity.KEY_PHONE_TO, sendSMSEvent.getPhoneTo());
        intent.putExtra(SMSDeliveredListenerActivity.KEY_MESSAGE, sendSMSEvent.getMessageText());
        context.startActivity(intent);
    }
    private void showSMSNumber(Context context,String phone) {
        AsyncAction.runInMainThread(()  -> MessageBox.show(context.getString(R.string.PleaseSendSMS)+ phone, null));
    }
}
