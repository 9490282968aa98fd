/*
 * Reports throwables to a server and to Firebase Crashlytics through one lazily created shared
 * instance. addException flattens the throwable's message and stack frames into text and wraps it
 * in an ErrorEntry. It queues the upload on a background thread, then logs the throwable to
 * Crashlytics from the caller's thread. A null throwable produces only a Crashlytics log line
 * marked "Null".
 */
package sedi.android.error_journal;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sedi.android.net.remote_command.ServerProxy;
import sedi.android.utils.LogUtil;
import sedi.android.utils.WrapperCrashliticsLogsKt;

public class ErrorJournal {
    private static ErrorJournal mThis = null;
    /**
     * There is one worker thread, so uploads run one after another in the order submitted and
     * never block the caller.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    //---------------------------------------------------------------------------------------------

    private ErrorJournal() {
    }

    //---------------------------------------------------------------------------------------------

    public static ErrorJournal getInstance() {
        if (mThis == null) {
            mThis = new ErrorJournal();
        }

        return mThis;
    }

    //---------------------------------------------------------------------------------------------

    public void addException(String name, Throwable e) {
        if (e != null) {
            String errMessage = getErrorMessage(e);

            // The text is empty only when there is no message and no stack frames; then neither
            // the upload nor the Crashlytics logging happens.
            if (errMessage.isEmpty())
                return;

            ErrorEntry entry = new ErrorEntry(name, errMessage);

            mExecutorService.submit(sendErrorOnServer(entry));

            LogUtil.logToFirebaseCrashlytics(e);
        } else {
            FirebaseCrashlytics.getInstance().log(
                    WrapperCrashliticsLogsKt.wrapLogs(name, "Null")
            );
        }
    }

    //---------------------------------------------------------------------------------------------

    private String getErrorMessage(Throwable e) {
        // Builds the message line first, then one line per frame, each ending in a newline; for
        // example, message "boom" with two frames gives three lines.
        String errMessage = "";

        if (e.getMessage() != null)
            errMessage += e.getMessage() + "\n";

        if (e.getStackTrace() != null)
            for (StackTraceElement stackTraceElement : e.getStackTrace())
                errMessage += stackTraceElement.toString() + "\n";

        return errMessage;
    }

    //---------------------------------------------------------------------------------------------

    private Runnable sendErrorOnServer(ErrorEntry entry) {
        return () -> {
            // Failures are logged locally and not rethrown, since the Future returned by submit is
            // never read.
            try {
                ServerProxy.GetInstance().SaveError(entry);
            } catch (Exception ex) {
                LogUtil.log(ex);
            }
        };
    }

    //---------------------------------------------------------------------------------------------
}
