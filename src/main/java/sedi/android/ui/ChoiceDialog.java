package sedi.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;

/**
 * Base for the choice forms: a dialog whose title and layout are set by the subclass constructor
 * (setDialogView first, so findViewById works right after it). AppCompat draws the title, as the
 * TitleDialog/NoTitleDialog themes mean. Show may be called from any thread.
 */
public class ChoiceDialog extends AppCompatDialog {
    /**
     * The list the subclass fills with the choices.
     */
    protected ListView listView;

    public ChoiceDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setDialogTitle(@StringRes int titleResId) {
        setTitle(titleResId);
    }

    public void setDialogView(@LayoutRes int layoutResId) {
        setContentView(layoutResId);
    }

    public void Show() {
        if (Looper.myLooper() == Looper.getMainLooper())
            show();
        else
            new Handler(Looper.getMainLooper()).post(this::show);
    }

    public void close() {
        dismiss();
    }
}
