/*
 * Declares one callback, sendGPSTimer, that implementing classes must provide.
 */
package sedi.android.timer_tasks;

public interface ITimerTaskAcceptor
{
    void sendGPSTimer();
}
