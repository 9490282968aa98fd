/*
 * Static helpers that show toasts on the main thread using the application's base context, and
 * that report errors. showError with a code formats the exception's class and message, hands the
 * text to ShowError, and records the exception in ErrorJournal. ShowError shows a toast only in
 * developer mode and always logs. It then either reconnects the socket or sends a log line to
 * Crashlytics, depending on the text.
 */
package sedi.android.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.error_journal.ErrorJournal;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;

public class ToastHelper {
    /**
     * The private constructor means the class is used only through its static methods.
     */
    private ToastHelper() {
    }

    public static void show(int resId) {
        String message = Application.getInstance().getResources().getString(resId);
        ToastHelper.showLong(message);
    }

    public static void showLong(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showShort(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * The toast is posted through AsyncAction.runInMainThread, so callers on background threads
     * can use this.
     */
    public static void showToast(String message, int duration) {
        //noinspection CodeBlock2Expr
        AsyncAction.runInMainThread(() -> {
            Toast.makeText(Application.getInstance().getBaseContext(), message, duration).show();
        });
    }

    public static void showError(int errorCode, Exception e) {
        // A null message is replaced with a placeholder. For example, a NullPointerException with
        // no message gives "Exception class: java.lang.NullPointerException, message: *** message
        // is NULL ***".
        String message = e.getMessage() != null ? e.getMessage() : "*** message is NULL ***";
        String errorMessage = String.format("Exception class: %s, message: %s", e.getClass().getName(), message);
        ShowError(errorCode, errorMessage);
        ErrorJournal.getInstance().addException("", e);
    }

    /**
     * This only shows a short toast. Nothing is logged or written to the journal.
     */
    public static void showError(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : "*** message is NULL ***";
        ToastHelper.showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Any failure while reporting is caught and sent to ErrorJournal, so this never throws to its
     * caller.
     */
    private static void ShowError(int erCode, String text) {
        try {
            if (TextUtils.isEmpty(text))
                text = "Message is empty. Need debug.";
            if (Prefs.getBool("DEVELOPER_MODE"))
                showToast("ErrorCodes: " + Integer.toString(erCode) + "\n" + text, Toast.LENGTH_SHORT);
            LogUtil.log(LogUtil.ERROR, text);

            // A null object reference error from the server means the socket must be reconnected
            if (text.toLowerCase().contains("ссылка на объект")) {
                SocketManager.GetInstance().Connect();
            } else
                FirebaseCrashlytics.getInstance().log("ErrorCode " + erCode + " " + text);
        } catch (Exception e) {
            ErrorJournal.getInstance().addException("", e);
        }
    }
}
