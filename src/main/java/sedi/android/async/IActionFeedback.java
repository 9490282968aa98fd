package sedi.android.async;

/**
 * Receives either an exception or a result; implementations may throw.
 */
public interface IActionFeedback<T> {
    /**
     * Function calls from UI Thread
     */
    void FeedbackUiThread(Exception ex, T result) throws Exception;
}
