/*
 * Base for modal dialogs built from a layout resource. A caller or subclass sets the title, layout
 * and optional OK caption, calls create, then show; button and cancel events go to onOKClick,
 * onCancelClick and OnCancelButtonClick, which do nothing here and are meant to be overridden.
 * show does nothing until create has run, and close needs it too.
 */
package sedi.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.StringRes;

import ru.taxioptimal.driver.R;

import sedi.driverclient.SeDiDriverClient;

public  class PromptDialog {

    protected View view;
    /**
     * Null until create; show checks for that, close does not.
     */
    protected ModalDialog dialog;

    private String OkCaption = null;
    private String dialogTitle;
    private int dialogView;
    /**
     * The application instance serves as context unless the Context constructor replaces it.
     */
    private Context mContext = SeDiDriverClient.Instance;

    public PromptDialog() {
        dialog = null;
    }

    public PromptDialog(Context context){
        mContext = context;
        dialog = null;
    }

    public void setDialogTitle(@StringRes int titleResId){
        // Resolves the string through the application instance's resources, not mContext.
        dialogTitle = SeDiDriverClient.Instance.getResources().getString(titleResId);
    }

    public void setDialogTitle(String title){
        dialogTitle = title;
    }

    public void setDialogView(int viewResId){
        dialogView = viewResId;
    }

    /**
     * Reads title, layout and OK caption at this moment, so the setters must be called before it;
     * a later setter has no effect on an already built dialog.
     */
    protected void create(boolean showCancelButton) {

        dialog = new ModalDialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater infalter = LayoutInflater.from(mContext);
        // Inflating with no parent means the layout root's own layout_ attributes from XML are not
        // applied.
        view = infalter.inflate(dialogView, null);
        dialog.setTitle(dialogTitle);
        dialog.setView(view);

        // Falls back to the R.string.Ok text when no caption was set.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OkCaption == null ?
                SeDiDriverClient.Instance.getResources().getString(R.string.Ok) : OkCaption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                onOKClick();
            }
        });

        // Back press or tapping outside reports through onCancelClick, kept apart from the
        // optional Cancel button, which calls OnCancelButtonClick.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelClick();
            }
        });

        if (showCancelButton) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, SeDiDriverClient.Instance.getResources().getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OnCancelButtonClick();
                        }
                    });
        }

    }

    public void setOkCaption(String caption) {
        OkCaption = caption;
    }

    public void onOKClick() {
   }

    public void onCancelClick() {
    }

    public void OnCancelButtonClick() {
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }

    public void close(){
        // needToClose(true) is set before dismiss so the ModalDialog receives it before the
        // dismiss runs.
        dialog.needToClose(true);
        dialog.dismiss();
    }
}
