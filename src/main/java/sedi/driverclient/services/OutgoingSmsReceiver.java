/*
 * Watches the SMS provider and, after a send started by this app, reports delivery for the pending
 * event's message id. It reads the first row of the SMS table and acts only on a row whose
 * protocol is null and whose id is new.
 */
package sedi.driverclient.services;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.tariffs_editor_activity.SMSStatusStore;

public class OutgoingSmsReceiver extends ContentObserver {
    /**
     * Set by any construction and shared by all instances.
     */
    private static boolean isCreatedReceiver = false;

    public static final String CONTENT_SMS = "content://sms/";

    /**
     * Last handled row id, kept static so repeated onChange calls for one message report it once.
     */
    private static long id = 0;

    private Context mContext;

    public OutgoingSmsReceiver(Handler handler, Context context) {
        super(handler);
        this.mContext = context;
        isCreatedReceiver = true;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (SeDiDriverClient.sSendSMSEvent == null) // Значит отправка была не запущена через наше приложение
            return;
        super.onChange(selfChange);

        Uri uriSMSURI = Uri.parse(CONTENT_SMS);
        Cursor cur = mContext.getContentResolver().query(uriSMSURI, null, null, null, null);
        if (cur == null)
            return;
        try {
            if (!cur.moveToNext()) {
                cur.close();
                return;
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        String protocol = cur.getString(cur.getColumnIndex("protocol"));
        if (protocol == null) {
            long newId = cur.getLong(cur.getColumnIndex("_id"));
            // The id check keeps duplicates out: if the provider fires twice with the same newest
            // row, the second call does nothing.
            if (newId != id) {
                id = newId;
                int threadId = cur.getInt(cur.getColumnIndex("thread_id"));
                Cursor outbox = mContext.getContentResolver().query(Uri.parse(
                        "content://sms/outbox/" + threadId), null, null, null, null);
                outbox.moveToNext();
                outbox.close();

                String phone = cur.getString(cur.getColumnIndex("address"));
                cur.getString(cur.getColumnIndex("body"));
                // Reports success and marks the store only when the row has an address.
                if (phone != null) {
                    SeDiDriverClient.Instance.SendDeliveryReport(SeDiDriverClient.sSendSMSEvent.getMessageID(), true);
                    SMSStatusStore.getInstance().setSMSWasSended(true);
                }
            }
        }
        cur.close();
    }
}
