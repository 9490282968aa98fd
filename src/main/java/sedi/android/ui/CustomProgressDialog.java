/*
 * Builds its layout in code rather than from a resource: one padded horizontal row holding an
 * indeterminate wheel and then the message text. The static show method sets how the dialog may be
 * cancelled and displays it.
 */
package sedi.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinning wheel and a waiting message, without a title.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, CharSequence message) {
        super(context);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Turns 16 dp into pixels; at density 2.0 this gives 32 px.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        // Padding on the left only, which puts the gap between the wheel and the text.
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);

        setContentView(layout);
    }

    /**
     * Creates and shows the dialog; call on the main thread.
     */
    public static CustomProgressDialog show(Context context, CharSequence message, boolean cancelable,
                                            DialogInterface.OnCancelListener cancelListener) {
        CustomProgressDialog dialog = new CustomProgressDialog(context, message);
        dialog.setCancelable(cancelable);
        // Taps outside never cancel the dialog. When cancelable is true, only the back button
        // does, and that calls cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
