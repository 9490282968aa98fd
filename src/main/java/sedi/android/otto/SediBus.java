package sedi.android.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application's event bus (Otto). Events may be posted from any thread; subscribers always
 * receive them on the main thread. Register and unregister on the main thread.
 */
public class SediBus {
    private static final SediBus sInstance = new SediBus();

    private final Bus mBus = new Bus(ThreadEnforcer.MAIN);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SediBus() {
    }

    public static SediBus getInstance() {
        return sInstance;
    }

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    /**
     * An object that is not registered is ignored.
     */
    public void unregister(Object subscriber) {
        try {
            mBus.unregister(subscriber);
        } catch (IllegalArgumentException notRegistered) {
            // Otto refuses to unregister an object it does not know; nothing to undo then.
        }
    }

    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper())
            mBus.post(event);
        else
            mHandler.post(() -> mBus.post(event));
    }

    /**
     * Delivers the event on the main thread after delaySeconds seconds.
     */
    public void postAfterDelay(Object event, int delaySeconds) {
        mHandler.postDelayed(() -> mBus.post(event), delaySeconds * 1000L);
    }
}
