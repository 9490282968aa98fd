package sedi.driverclient.activities.tariffs_editor_activity;

/**
 * Remembers whether the SMS that SMSDeliveredListenerActivity handed to the SMS app has left the
 * phone. OutgoingSmsReceiver sets the flag when it sees the message in the SMS provider.
 */
public class SMSStatusStore {
    private static final SMSStatusStore sInstance = new SMSStatusStore();

    private volatile boolean mSMSWasSended;

    private SMSStatusStore() {
    }

    public static SMSStatusStore getInstance() {
        return sInstance;
    }

    public boolean isSMSWasSended() {
        return mSMSWasSended;
    }

    public void setSMSWasSended(boolean value) {
        mSMSWasSended = value;
    }
}
