/*
 * Shows and hides one app-wide progress dialog from any thread by posting all dialog work to the
 * main looper. Every show overload ends in the four-argument version, which defaults the message
 * to WaitingServerResponce and cancelable to true. The static field holds the dialog from the
 * latest show, and hide dismisses and clears it.
 */
package sedi.android.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import ru.taxioptimal.driver.R;

import sedi.android.ui.CustomProgressDialog;
import sedi.android.utils.LogUtil;

public class ProgressDialogHelper {
    private static CustomProgressDialog sProgressDialog;
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void show(final Context context) {
        // getString runs on the caller's thread before the post, so the context must be non-null
        // here.
        show(context, context.getString(R.string.WaitingServerResponce), true);
    }

    public static void show(final Context context, boolean cancelable) {
        show(context, context.getString(R.string.WaitingServerResponce), cancelable);
    }

    public static void show(final Context context, int waitingMessage) {
        show(context, context.getString(waitingMessage), true);
    }

    public static void show(final Context context, String waitingMessage) {
        show(context, waitingMessage, true);
    }

    public static void show(final Context context, String waitingMessage, boolean cancelable) {
        show(context, waitingMessage, cancelable, null);
    }

    public static void show(final Context context, String waitingMessage, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener) {
        mHandler.post(() -> {
            try {
                // If creating the dialog throws, the error is logged and the field keeps its
                // previous value.
                sProgressDialog = CustomProgressDialog.show(context, waitingMessage, cancelable, cancelListener);
            } catch (Exception e) {
                LogUtil.log(e);
            }
        });
    }

    public static void hide() {
        // The null check runs on the main looper, after any show posted before this hide().
        mHandler.post(() -> {
            if (sProgressDialog == null) return;
            sProgressDialog.dismiss();
            // Clearing the field makes a repeated hide a no-op.
            sProgressDialog = null;
        });
    }
}
