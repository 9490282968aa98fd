/*
 * Tracks whether a phone call is ringing or in progress, exposing it through the static flag
 * isCallNow. The first broadcast received registers a single call-state listener for the process,
 * and from then on only that listener updates the flag.
 */
package sedi.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingBroadcastReceiver extends BroadcastReceiver {
        public static boolean isCallNow = false;

        private static MyPhoneStateListener phoneListener;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.
                        TELEPHONY_SERVICE);
                // Only the first received broadcast registers the listener.
                if (phoneListener == null) {
                    MyPhoneStateListener listener = new MyPhoneStateListener();
                    telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                    phoneListener = listener;
                }
            } catch (Exception e) {
                // If registration throws, phoneListener stays null, so the next broadcast tries
                // again.
                Log.e("Phone Reciver Error", " " + e);
            }
        }

    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // States 1 and 2 are TelephonyManager's ringing and off-hook; idle or any other state
            // clears the flag.
            if (state == 1 || state == 2) {
                isCallNow = true;
            }else isCallNow = false;
        }
    }
}
