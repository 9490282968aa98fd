/*
 * Two steps share one dialog. sendCode checks the typed number, asks the server to send a key and,
 * on Ok, remembers that number and reveals the code row. confirm sends the typed key and, on Ok,
 * closes the dialog and passes the remembered number to the callback. Both run through AsyncJob
 * with a progress indicator, show the message for any code other than Ok, and show the exception
 * message when the call fails.
 */
package sedi.driverclient.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.ui.AlertMessage;

/**
 * Confirms a new phone number: the web server sends a key by SMS to the number (CheckPhoneNumber)
 * and the driver enters it (ConfirmPhoneNumber). Once the key is accepted the number the key went
 * to is handed to the callback and the dialog closes. The number may be corrected before asking
 * for a key.
 */
public class PhoneConfirmationDialog extends AppCompatDialog {
    private final IAction<String> mOnConfirmed;
    private final EditText etPhone;
    private final EditText etCode;
    private final TextView tvInfo;
    private final View llCode;

    /** the number the last key was sent to */
    private String mSentPhone;

    public PhoneConfirmationDialog(Context context, String phone, IAction<String> onConfirmed) {
        super(context);
        mOnConfirmed = onConfirmed;
        setTitle(R.string.phone_confirmation_title);
        setContentView(R.layout.dialog_phone_confirmation);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        etPhone = findViewById(R.id.etConfirmationPhone);
        etCode = findViewById(R.id.etConfirmationCode);
        tvInfo = findViewById(R.id.tvConfirmationInfo);
        llCode = findViewById(R.id.llConfirmationCode);
        // The number starts prefilled but stays editable, so the driver can correct it before
        // asking for a key.
        etPhone.setText(phone);

        findViewById(R.id.btnConfirmationSendCode).setOnClickListener(v -> sendCode());
        findViewById(R.id.btnConfirmationConfirm).setOnClickListener(v -> confirm());
        findViewById(R.id.btnConfirmationCancel).setOnClickListener(v -> dismiss());
    }

    private void sendCode() {
        // Trimmed first, so a number of only spaces counts as empty and no request is made.
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            AlertMessage.show(getContext(), R.string.msg_EmptyPhoneNumber);
            return;
        }
        new AsyncJob.Builder<ErrorResult.ErrorCodes>()
                .withProgress(getContext(), null)
                .doWork(() -> HttpServerManager.GetInstance().checkPhoneNumber(phone))
                .onSuccess(code -> {
                    // A code other than Ok leaves mSentPhone and the code row unchanged.
                    if (code != ErrorResult.ErrorCodes.Ok) {
                        AlertMessage.show(getContext(), ErrorResult.ErrorCodes.getMessage(getContext(), code));
                        return;
                    }
                    // Recorded only on Ok, so editing the number field afterwards does not change
                    // what the callback receives until a new key is sent.
                    mSentPhone = phone;
                    tvInfo.setText(getContext().getString(R.string.phone_confirmation_code_sent, phone));
                    llCode.setVisibility(View.VISIBLE);
                    etCode.requestFocus();
                })
                .onFailure(e -> AlertMessage.show(getContext(), e.getMessage()))
                .buildAndExecute();
    }

    private void confirm() {
        String key = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            AlertMessage.show(getContext(), R.string.phone_confirmation_empty_code);
            return;
        }
        // Only the key is sent; the server matches it to the number the key went to.
        new AsyncJob.Builder<ErrorResult.ErrorCodes>()
                .withProgress(getContext(), null)
                .doWork(() -> HttpServerManager.GetInstance().confirmPhoneNumber(key))
                .onSuccess(code -> {
                    if (code != ErrorResult.ErrorCodes.Ok) {
                        AlertMessage.show(getContext(), ErrorResult.ErrorCodes.getMessage(getContext(), code));
                        return;
                    }
                    // The dialog closes before the callback runs, so the callback can open other
                    // UI without this dialog on top.
                    dismiss();
                    // The callback gets the number stored when the last key was sent, not the
                    // field's current text.
                    if (mOnConfirmed != null)
                        mOnConfirmed.action(mSentPhone);
                })
                .onFailure(e -> AlertMessage.show(getContext(), e.getMessage()))
                .buildAndExecute();
    }
}
