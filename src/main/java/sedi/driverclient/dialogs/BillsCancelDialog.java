/*
 * Shows a full-width dialog that lists payment bills through BillCanceledAdapter, which receives
 * the dialog, the cancel action and the bills. The list is built in show, so
 * setOnCancelPaymentListiner must be called before show for the adapter to get the action; the
 * close button only dismisses.
 */
package sedi.driverclient.dialogs;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.ui.adapters.BillCanceledAdapter;
import sedi.driverclient.activities.payment_activity.PaymentBillInfoForMobile;

public class BillsCancelDialog extends AppCompatDialog {
    public static final int LAYOUT = R.layout.dialog_bills_cancel;

    private final PaymentBillInfoForMobile[] mPaymentBills;
    private IAction onCancelBillAction;

    public BillsCancelDialog(Context context, PaymentBillInfoForMobile[] paymentBills) {
        super(context);

        // Widens the window to match its parent before the content is set.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);

        mPaymentBills = paymentBills;

        setContentView(LAYOUT);
        ButterKnife.bind(this);

    }

    /**
     * Returns this so the call can be chained between construction and show.
     */
    public BillsCancelDialog setOnCancelPaymentListiner(IAction cancelAction) {
        this.onCancelBillAction = cancelAction;
        return this;
    }


    @OnClick(R.id.btnClose)
    public void onCloseClick() {
        dismiss();
    }

    @Override
    public void show() {
        super.show();

        // The adapter is created on every show, using the bills array given to the constructor and
        // whatever action is set at that moment.
        ListView lvBills = findViewById(R.id.lvBills);
        lvBills.setAdapter(new BillCanceledAdapter(this, onCancelBillAction, mPaymentBills));
    }
}
