/*
 * Receives a job's result, which may be null, on the main thread.
 */
package sedi.android.async.MyAsyncTask;

public interface IOnSuccessListener<T> {
    void onSuccess(T result);
}
