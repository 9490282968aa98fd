package sedi.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.taxioptimal.driver.R;


/**
 * Message dialogs shown in the given context. Any thread may call; the dialog is built on the
 * main thread.
 *
 * Callbacks: the positive button calls OnOkClick; the negative button calls OnCancelButtonClick
 * and then onCancelClick; closing the dialog with back or a tap outside (allowed only when the
 * cancel button is shown) calls onCancelClick; the neutral button calls onNeutralClick of the
 * neutral listener.
 */
public class AlertMessage {
    private static final String TAG = "AlertMessage";
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private AlertMessage() {
    }

    public static void show(Context context, String message) {
        show(context, message, null);
    }

    public static void show(Context context, @StringRes int messageResId) {
        show(context, context.getString(messageResId));
    }

    public static void show(Context context, String message, String title) {
        show(context, message, title, false, null, new int[]{R.string.Ok});
    }

    /**
     * The cancel button, when shown, has the default Cancel text.
     */
    public static void show(Context context, String message, String title, boolean showCancel,
                            UserChoiseListener listener, @StringRes int okResId) {
        show(context, message, title, showCancel, listener, new int[]{okResId, R.string.Cancel});
    }

    /**
     * buttonResIds holds the positive button text and, optionally, the negative one; missing
     * texts fall back to Ok and Cancel.
     */
    public static void show(Context context, String message, String title, boolean showCancel,
                            UserChoiseListener listener, int[] buttonResIds) {
        showDialog(context, message, title, showCancel, buttonResIds, listener, false);
    }

    /**
     * Adds a neutral button with its own listener; okListener may be null.
     */
    public static void showSpecific(Context context, String message, String title, boolean showCancel,
                                    String neutralText, String okText,
                                    UserChoiseListener okListener, UserChoiseListener neutralListener) {
        runInMainThread(() -> build(context, message, title, showCancel,
                okText, context.getString(R.string.Cancel), okListener,
                neutralText, neutralListener, false));
    }

    static void showDialog(Context context, CharSequence message, String title, boolean showCancel,
                           int[] buttonResIds, UserChoiseListener listener, boolean clickableLinks) {
        runInMainThread(() -> {
            int okResId = buttonResIds != null && buttonResIds.length > 0 ? buttonResIds[0] : R.string.Ok;
            int cancelResId = buttonResIds != null && buttonResIds.length > 1 ? buttonResIds[1] : R.string.Cancel;
            build(context, message, title, showCancel,
                    context.getString(okResId), context.getString(cancelResId), listener,
                    null, null, clickableLinks);
        });
    }

    static void runInMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            mHandler.post(action);
    }

    private static void build(Context context, CharSequence message, String title, boolean showCancel,
                              String okText, String cancelText, UserChoiseListener listener,
                              String neutralText, UserChoiseListener neutralListener,
                              boolean clickableLinks) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(showCancel)
                    .setPositiveButton(okText, (dialog, which) -> {
                        if (listener != null)
                            listener.OnOkClick();
                    });

            if (!TextUtils.isEmpty(title))
                builder.setTitle(title);

            if (showCancel) {
                builder.setNegativeButton(cancelText, (dialog, which) -> {
                    if (listener != null) {
                        listener.OnCancelButtonClick();
                        listener.onCancelClick();
                    }
                });
                builder.setOnCancelListener((DialogInterface dialog) -> {
                    if (listener != null)
                        listener.onCancelClick();
                });
            }

            if (neutralText != null)
                builder.setNeutralButton(neutralText, (dialog, which) -> {
                    if (neutralListener != null)
                        neutralListener.onNeutralClick();
                });

            AlertDialog dialog = builder.show();

            if (clickableLinks) {
                TextView messageView = dialog.findViewById(android.R.id.message);
                if (messageView != null)
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
