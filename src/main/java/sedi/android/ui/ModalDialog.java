package sedi.android.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An AlertDialog that stays open when its buttons are clicked: it closes only after
 * needToClose(true), or when it is cancelled (back or a tap outside, if cancelable).
 */
public class ModalDialog extends AlertDialog {
    private boolean mNeedToClose = false;

    public ModalDialog(Context context) {
        super(context);
    }

    public void needToClose(boolean needToClose) {
        mNeedToClose = needToClose;
    }

    @Override
    public void cancel() {
        mNeedToClose = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        if (mNeedToClose)
            super.dismiss();
    }
}
