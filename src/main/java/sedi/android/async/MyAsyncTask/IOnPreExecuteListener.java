/*
 * Called once in onPreExecute, before a job's background work starts.
 */
package sedi.android.async.MyAsyncTask;

public interface IOnPreExecuteListener {
    void onPreExecute();
}
