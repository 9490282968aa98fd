/*
 * Runs one IFunc on an AsyncTask background thread and hands its outcome to success or failure
 * listeners on the main thread, with an optional modal progress dialog. Builder collects the
 * context, message, work and listeners, and the task reads them from the builder. onPreExecute
 * posts the dialog creation, doInBackground packs the result or exception into a TaskComplite, and
 * onPostExecute dismisses the dialog and posts that TaskComplite to the main looper. Cancelling
 * the dialog cancels the task, so onCancelled runs instead and no listener is called.
 */
package sedi.android.async.MyAsyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import ru.taxioptimal.driver.R;

import sedi.android.async.IFunc;
import sedi.android.ui.CustomProgressDialog;

public class AsyncJob<T> extends AsyncTask<Void, Void, TaskComplite<T>> {
    private Builder<T> mBuilder;
    /**
     * Bound to the main looper so dialog show, dialog dismiss and listener calls always run on the
     * UI thread, whatever thread triggers them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when withProgress supplied a context, and only once the posted show runnable has
     * run.
     */
    private CustomProgressDialog progressDialog;

    private AsyncJob() {

    }

    private AsyncJob(Builder<T> builder) {
        mBuilder = builder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mBuilder.context != null) {
            // The dialog is cancelable, and its cancel listener calls cancel(true), which
            // interrupts the worker and routes completion to onCancelled instead of onPostExecute.
            mHandler.post(() -> progressDialog = CustomProgressDialog.show(
                    mBuilder.context,
                    mBuilder.progressMessage,
                    true,
                    dialog -> cancel(true)));
        }

        if (mBuilder.preExecuteListener != null) {
            // Runs synchronously on the thread that called execute, before the work starts and
            // usually before the posted dialog appears.
            mBuilder.preExecuteListener.onPreExecute();
        }
    }

    @Override
    protected TaskComplite<T> doInBackground(Void... params) {
        Throwable throwable = null;
        T result = null;

        try {
            // Only Exception subclasses are captured. A missing doWork call produces a
            // NullPointerException here, which becomes the failure value, while Errors escape
            // doInBackground.
            result = mBuilder.action.Func();
        } catch (Exception ex) {
            throwable = ex;
        }

        return new TaskComplite<T>(
                mBuilder.successListener,
                mBuilder.failureListener,
                throwable,
                result);
    }

    @Override
    protected void onPostExecute(TaskComplite<T> complite) {
        super.onPostExecute(complite);

        dismissProgressDialog();

        if (complite == null) return;

        // Both the dismiss and this callback go through the same handler, so the dialog is
        // dismissed before either listener runs.
        mHandler.post(complite);
    }

    @Override
    protected void onCancelled(TaskComplite<T> complite) {
        super.onCancelled(complite);
        // Both cancellation overrides dismiss the dialog, so it closes whichever callback the
        // platform invokes.
        dismissProgressDialog();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        // Returns when no context was given, or when the show runnable has not yet run.
        if (progressDialog == null) return;

        mHandler.post(() -> {
            // Errors from dismiss are printed and swallowed so they cannot interrupt the main
            // looper.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static class Builder<T> {
        private String progressMessage;
        private Context context;
        private IOnPreExecuteListener preExecuteListener;
        private IFunc<T> action;
        private IOnSuccessListener<T> successListener;
        private IOnFailureListener failureListener;

        public Builder<T> withProgress(Context context, String message) {
            this.context = context;
            // A null message falls back to the WaitingServerResponce string.
            progressMessage = message == null ? context.getString(R.string.WaitingServerResponce) : message;
            return this;
        }

        public Builder<T> withProgress(Context context, int messageResId) {
            this.context = context;
            progressMessage = context.getString(messageResId);
            return this;
        }

        public Builder<T> doWork(IFunc<T> action) {
            this.action = action;
            return this;
        }

        public Builder<T> onSuccess(IOnSuccessListener<T> listener) {
            this.successListener = listener;
            return this;
        }

        public Builder<T> onFailure(IOnFailureListener listener) {
            this.failureListener = listener;
            return this;
        }

        public Builder<T> onPreExecute(IOnPreExecuteListener preExecuteListener) {
            this.preExecuteListener = preExecuteListener;
            return this;
        }

        /**
         * Returns an unstarted task; the caller must execute it, and an AsyncTask can run only
         * once.
         */
        public AsyncJob<T> build() {
            return new AsyncJob<T>(this);
        }

        public AsyncTask<Void, Void, TaskComplite<T>> buildAndExecute() {
            AsyncJob<T> task = new AsyncJob<T>(this);
            // execute uses AsyncTask's default serial executor, so such jobs run one after
            // another.
            return task.execute();
        }

        public AsyncTask<Void, Void, TaskComplite<T>> buildAndExecuteUseExecutor() {
            AsyncJob<T> task = new AsyncJob<T>(this);
            // The thread pool executor lets this job run alongside other tasks instead of waiting
            // behind them.
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
