/*
 * Lists payment bills inside a dialog, each with payment system, sum, payee and a cancel button.
 * Cancel sends a wallet bill cancellation through ServerProxy while a progress dialog shows. When
 * the reply carries no error, the caller's action runs and the dialog closes. An error keeps the
 * dialog open and shows its message.
 */
package sedi.android.ui.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.IRemoteCallback;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.ui.AlertMessage;
import sedi.driverclient.activities.payment_activity.PaymentBillInfoForMobile;

public class BillCanceledAdapter extends ArrayAdapter<PaymentBillInfoForMobile> {
	public static final int LAYOUT = R.layout.listitem_bill_canceled;

	private Context mContext;
	private final Dialog mDialog;
	private PaymentBillInfoForMobile[] mBills;
	private IAction onCancelBillAction;

	public BillCanceledAdapter(Dialog dialog, IAction onCancelBillAction, PaymentBillInfoForMobile[] bills) {
		super(dialog.getContext(), LAYOUT, bills);
		mContext = dialog.getContext();
		mDialog = dialog;
		mBills = bills;
		this.onCancelBillAction = onCancelBillAction;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final PaymentBillInfoForMobile bill = mBills[i];

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Holder holder;
		// A row and its holder are built only when no recycled view is given; a recycled view
		// returns its holder from the tag.
		if (view == null) {
			view = inflater.inflate(LAYOUT, viewGroup, false);

			holder = new Holder();
			holder.tvBillDetain = (TextView) view.findViewById(R.id.tvBillDetain);
			holder.tvPayeeDetail = (TextView) view.findViewById(R.id.tvPayeeDetail);
			holder.btnCancel = (Button) view.findViewById(R.id.btnCancel);

			// The tag holds the holder at index 0 and the bill at index 1; only index 0 is read
			// back.
			view.setTag(new Object[] {holder, bill});
		}
		else {
			holder = (Holder)((Object[]) view.getTag())[0];
		}

		// Texts and the click listener are set on every call, so a recycled row shows the bill at
		// its new position.
		holder.tvBillDetain.setText(String.format(mContext.getString(R.string.system_sum_format), bill.getPaymentSystem(), bill.getPaymentSum()));
		holder.tvPayeeDetail.setText(String.format(mContext.getString(R.string.receiver_account_format), bill.getPayeeName(), bill.getPayeePurse()));

		holder.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelBill(bill.getPaymentBillId());
			}
		});

		return view;
	}

	private void cancelBill(int billId) {
		ProgressDialogHelper.show(mContext);
		IRemoteCallback<Boolean> callback = new IRemoteCallback<Boolean>() {

			@Override
			public void Callback(Exception e, Boolean aBoolean) throws Exception {
				ProgressDialogHelper.hide();
				// An error hides the progress, shows the error text and returns, leaving the
				// dialog open and the action not run.
				if (e != null) {
					AlertMessage.show(mContext, e.getMessage());
					return;
				}

				// A false result shows a not-successful alert but still runs the action and
				// dismisses the dialog.
				if (!aBoolean)
					AlertMessage.show(mContext, mContext.getString(R.string.cancellation_not_successful_message));

				if (onCancelBillAction != null)
					onCancelBillAction.action(null);
				mDialog.dismiss();
			}
		};
		try {
			ServerProxy.GetInstance().CancelQiwiWalletBill(billId, callback);
		} catch (Exception e) {
			// A failure to issue the request hides the progress and is shown to the user.
			e.printStackTrace();
			// A failure to issue the request never reaches the callback, so the progress must be
			// hidden here.
			ProgressDialogHelper.hide();
			AlertMessage.show(mContext, e.getMessage());
		}
	}

	static class Holder {
		TextView tvBillDetain;
		TextView tvPayeeDetail;
		Button btnCancel;
	}
}
