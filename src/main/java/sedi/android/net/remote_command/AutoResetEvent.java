package sedi.android.net.remote_command;

public class AutoResetEvent {

    // The gate is open when the result is true.
    private boolean m_result;
    private final Object m_lock = new Object();

    public void Set() {
        synchronized (m_lock)  {
            // Signal a waiting thread that the event has fired.
            m_result = true;
            m_lock.notify();
        }
    }

    /**
     * Waits once for up to the given milliseconds, where 0 means no limit. A Set that ran earlier
     * still makes it return true.
     */
    public boolean Wait(long millisecondsTimeout) throws InterruptedException {
        synchronized (m_lock)  {
            // Wait until the event fires or the timeout elapses; an earlier Set returns at once.
            if (!m_result) m_lock.wait(millisecondsTimeout);
            boolean result = m_result;
            m_result = false;
            return result;
        }
    }
}
