/*
 * Shows a dialog where the driver enters an offer for a bourse order, read as a money amount or a
 * percent depending on isShowDriverCostPart. A Set Cost click checks that the text is a positive
 * integer and asks for confirmation. On OK, the value is checked against the order's minimum and
 * sent with MakeOrderOffer. On success, the order in BourseManager is marked staked, the optional
 * callback runs and the dialog closes. On any failure, the dialog stays open for another try.
 */
package sedi.driverclient;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.IAction;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.BourseManager;

class OfferPercentForm extends AppCompatDialog {
    @BindView(R.id.bourseCostEdit)
    EditText etCost;
    @BindView(R.id.OrderIDCaption)
    TextView tvMessage;

    /**
     * Paired with mUnbound so the binding is released exactly once.
     */
    private final Unbinder mUnbinder;
    private boolean mUnbound;
    private BourseOrderInfo mOrderInfo;
    private Context mContext;
    private IAction mAction;

    OfferPercentForm(Context context, BourseOrderInfo orderInfo, IAction action) {
        super(context, R.style.MyAlertDialog);

        mOrderInfo = orderInfo;
        mContext = context;
        mAction = action;

        setContentView(R.layout.dialog_borsecostform);
        setTitle(R.string.InputNewRate);
        // Must follow setContentView, since the looked-up views exist only after the layout is
        // set. tvMessage is used right after.
        mUnbinder = ButterKnife.bind(this);
        // The caption says whether money or a percent is expected. The same flag picks the check
        // run after confirmation.
        int resId = mOrderInfo.isShowDriverCostPart() ? R.string.SetOfferCost : R.string.SetOfferPersent;
        tvMessage.setText(resId);
        tvMessage.setTextSize(ThemeSelector.getTextSize());
    }

    @OnClick(R.id.SetCostButton)
    public void onSetCostClick() {
        final String value = etCost.getText().toString();
        if (value.isEmpty()) {
            showAlertMessage(mContext.getString(R.string.empty_field_format, mContext.getString(R.string.Cost)));
            return;
        }
        // Only empty text is caught above. Non-digit text, or a number outside the int range,
        // is treated as an incorrect value here.
        int newValue;
        try {
            newValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            newValue = 0;
        }
        if (newValue <= 0) {
            showAlertMessage(mContext.getString(R.string.incorrect_value_message));
            etCost.selectAll();
        } else {
            showConfirmationDialog(newValue);
        }
    }

    private void showConfirmationDialog(final int value) {
        // Both dialogs are shown on the main thread. The OK handler chooses money or percent at
        // click time.
        AsyncAction.runInMainThread(() -> new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.msg_SetPercentToOrder))
                .setPositiveButton(R.string.Ok, (dialog, which) -> {
                    if (mOrderInfo.isShowDriverCostPart()) {
                        setOfferValue(value);
                    } else {
                        setOfferPercent(value);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create()
                .show());
    }

    private void showAlertMessage(final String message) {
        AsyncAction.runInMainThread(() -> new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, null)
                .create()
                .show());
    }

    private void setOfferValue(int value) {
        // Money mode needs at least the minimum. With a minimum of 150, 120 is rejected and 150
        // passes.
        int shiftingValue = mOrderInfo.GetMinAllowedPercentForGreenOrder();
        if (shiftingValue <= value) {
            setOffer(value);
        } else {
            showAlertMessage(String.format(mContext.getString(R.string.RateCriteriaMoneyFormat), mOrderInfo.GetMinAllowedPercentForGreenOrder()));
        }
    }

    private void setOfferPercent(int value) {
        // Percent mode accepts values from the minimum to 99. With a minimum of 10, both 5 and 100
        // are rejected.
        if (value > 0 && value < 100 && mOrderInfo.GetMinAllowedPercentForGreenOrder() <= value) {
            setOffer(value);
        } else {
            showAlertMessage(String.format(Application.getInstance().getString(R.string.RateCriteriaPercentFormat), mOrderInfo.GetMinAllowedPercentForGreenOrder()));
        }
    }

    private void setOffer(int value) {
        ServerProxy.GetInstance().MakeOrderOffer((error, result) -> {
            if (error != null) {
                // On error the dialog stays open. 170 is passed to showError together with the
                // error.
                ToastHelper.showError(170, error);
            } else {
                ToastHelper.showShort(mContext.getString(R.string.RateAccepted));
                // Expects BourseManager still to hold the order under this id, as the result is
                // used directly.
                BourseOrderInfo bo = BourseManager.getInstance().getOrderById(mOrderInfo.getOrderId());
                bo.SetStakedGreenOrder(true);
                if (mAction != null) {
                    mAction.action(null);
                }
                // Closes only on success, which also unbinds the views.
                dismiss();
            }
        }, mOrderInfo.getOrderId(), value);
    }

    @Override
    public void dismiss() {
        // Unbinding happens before the window closes. It is done only once, because unbind()
        // allows only one call.
        if (!mUnbound) {
            mUnbound = true;
            mUnbinder.unbind();
        }
        super.dismiss();
    }
}
