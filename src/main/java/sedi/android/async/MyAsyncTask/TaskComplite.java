/*
 * Carries one background outcome and, when run, hands it to at most one listener: success when
 * there is no throwable, failure otherwise. Either listener may be null, in which case nothing is
 * called for that outcome.
 */
package sedi.android.async.MyAsyncTask;

public class TaskComplite<T> implements Runnable {
    private Throwable mThrowable;
    private T mResult;
    private IOnSuccessListener<T> mOnSuccessListener;
    private IOnFailureListener mOnFailureListiner;

    public TaskComplite(IOnSuccessListener<T> mOnSuccessListener, IOnFailureListener mOnFailureListiner, Throwable mThrowable, T mResult) {
        this.mOnSuccessListener = mOnSuccessListener;
        this.mOnFailureListiner = mOnFailureListiner;
        this.mThrowable = mThrowable;
        this.mResult = mResult;
    }

    @Override
    public void run() {
        try {
            // A null result with no throwable still counts as success.
            if (mThrowable == null && mOnSuccessListener != null) {
                mOnSuccessListener.onSuccess(mResult);
            }

            if (mThrowable != null && mOnFailureListiner != null) {
                mOnFailureListiner.onFailure(mThrowable);
            }
        } catch (Exception e) {
            // Exceptions from a listener are printed, not propagated, so they never reach the
            // looper.
            e.printStackTrace();
        }
    }
}
