/*
 * Receives the throwable captured from a failed job, on the main thread.
 */
package sedi.android.async.MyAsyncTask;

public interface IOnFailureListener {
    void onFailure(Throwable ex);
}
