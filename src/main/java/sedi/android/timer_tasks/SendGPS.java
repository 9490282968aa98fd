package sedi.android.timer_tasks;

import android.util.Log;

import java.util.TimerTask;

/**
 * Timer task for sending the position: each tick calls the acceptor's sendGPSTimer. An exception
 * from the acceptor is logged, so the timer keeps running.
 */
public class SendGPS extends TimerTask {
    private final ITimerTaskAcceptor mAcceptor;

    public SendGPS(ITimerTaskAcceptor acceptor) {
        mAcceptor = acceptor;
    }

    @Override
    public void run() {
        try {
            mAcceptor.sendGPSTimer();
        } catch (Exception e) {
            Log.e("SendGPS", e.getMessage(), e);
        }
    }
}
