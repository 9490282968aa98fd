package sedi.android.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread and hands its result or exception to a feedback on the main
 * thread. Also posts plain actions to the main thread, now or after a delay.
 */
public class AsyncAction {
    private static final String TAG = "AsyncAction";
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncAction");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the work in the background; an exception it throws is logged.
     */
    public static <T> void run(IFunc<T> work) {
        run(work, null);
    }

    /**
     * Runs the work in the background, then calls the feedback on the main thread with either
     * (null, result) or (exception, null). An exception thrown by the feedback is logged.
     */
    public static <T> void run(final IFunc<T> work, final IActionFeedback<T> feedback) {
        mExecutor.execute(() -> {
            T result = null;
            Exception error = null;
            try {
                result = work.Func();
            } catch (Exception ex) {
                error = ex;
            }

            if (feedback == null) {
                if (error != null)
                    Log.e(TAG, error.getMessage(), error);
                return;
            }

            final T finalResult = result;
            final Exception finalError = error;
            mHandler.post(() -> {
                try {
                    feedback.FeedbackUiThread(finalError, finalResult);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            });
        });
    }

    /**
     * Runs an action without a result in the background; a runtime exception it throws is logged.
     */
    public static void run(final Runnable work) {
        mExecutor.execute(() -> {
            try {
                work.run();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        });
    }

    public static void runInMainThread(Runnable action) {
        mHandler.post(action);
    }

    public static void runInMainThread(Runnable action, long delayMillis) {
        mHandler.postDelayed(action, delayMillis);
    }
}
