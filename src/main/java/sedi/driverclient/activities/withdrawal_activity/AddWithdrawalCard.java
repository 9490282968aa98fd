/*
 * Lets the driver set, replace or remove the phone number and bank used for withdrawals, keeping
 * the driver's locally stored purse in step with the server. onCreate binds the views and click
 * handlers, then loads the bank list from the server. The spinner and phone field are filled from
 * the saved purse once the banks arrive. The Save button validates the input and deletes any old
 * purse before adding the new one. The Delete button asks for confirmation before removing the
 * purse; both actions close the screen once the server call succeeds.
 */
package sedi.driverclient.activities.withdrawal_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class AddWithdrawalCard extends BaseActivity {

	/**
	 * One shared listener for all three buttons; it dispatches on the clicked view's id.
	 */
	private final EventHandler eventHandler = new EventHandler();

	private Spinner spnrBanks;
	private EditText etPhoneNumber;
	private Button btnSave;
	private Button btnClose;
	private Button btnDelete;

	public static Intent getIntent(Context context) {
		return new Intent(context, AddWithdrawalCard.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_add_withdrawal_card);
		updateLocale();
		updateTitleInfoWithBack(null, R.string.withdraw_money);

		InitUI();
		SetHandlers();

		// The bank load runs last because its callback writes into the spinner and phone field
		// bound by InitUI.
		LoadBanks();
	}

	/**
	 * Filled only when the bank request succeeds, and read by SetBanks to build the adapter and
	 * find the saved bank's position.
	 */
	private ShortNameInfo[] mBanks = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The server call runs only after the user confirms. On success the locally stored purse is
	 * cleared, so the next screen sees no purse.
	 */
	private void DeleteDriverPurseInfoOnServer(final Context context) {
		MessageBox.show(String.format("%s?", getString(R.string.Disconnect)), getString(R.string.withdraw_money),
				new UserChoiseListener() {
					@Override
					public void OnOkClick() {
						ProgressDialogHelper.show(context, R.string.withdraw_money);
						AsyncAction.run(() -> {
							// Removes the purse by the phone number currently stored locally for
							// the driver.
							ServerProxy.GetInstance().DeleteDriverPurse(Driver.me().getPurseForWithdrawal().PhoneNumber);
							return null;
						}, (e, o) -> {
							ProgressDialogHelper.hide();
							if (e != null) {
								LogUtil.log(e);
								ToastHelper.showLong(e.toString());
							} else {
								ToastHelper.showShort(getString(R.string.success_save));
								Driver.me().getInitializationData().PurseForWithdrawal = null;

								finish();
							}
						});
						super.OnOkClick();
					}

					@Override
					public void onCancelClick() {
						super.onCancelClick();
					}
				}, true, new int[] { R.string.Yes, R.string.No });
	}

	/**
	 * Input is checked in order: an empty or blank phone shows a toast, no selected bank returns
	 * silently, and an unchanged phone and bank pair just closes the screen without a server call.
	 * For example, a saved purse with the same phone and bank 3 as the form leads straight to
	 * finish().
	 */
	private void SaveDriverPurseInfoOnServer(final Context context) {
		String phoneNumber;
		int bankId;
		if (etPhoneNumber.getText().toString().trim().isEmpty()) {
			ToastHelper.showToast(Instance.getString(R.string.msg_EmptyPhoneNumber), 4000);
			return;
		}
		phoneNumber = etPhoneNumber.getText().toString().trim();
		if (spnrBanks.getSelectedItem() == null) {
			return;
		}
		bankId = ((ShortNameInfo) spnrBanks.getSelectedItem()).Id;
		if (Driver.me().getPurseForWithdrawal() != null && phoneNumber.equals(Driver.me().getPurseForWithdrawal().PhoneNumber)
				&& bankId == Driver.me().getPurseForWithdrawal().BankId) {
			finish();
			return;
		}

		// Captured before the background task starts, so the task knows whether an old purse must
		// be deleted before the add.
		boolean needDelete = Driver.me().getPurseForWithdrawal() != null;
		try {
			ProgressDialogHelper.show(context, R.string.Saving);
			AsyncAction.run(() -> {
				if (needDelete) {
					ServerProxy.GetInstance().DeleteDriverPurse(Driver.me().getPurseForWithdrawal().PhoneNumber);
					// The local purse is cleared right after the server delete. If the add then
					// fails, the driver is left with no purse both locally and on the server.
					Driver.me().getInitializationData().PurseForWithdrawal = null;
				}
				ServerProxy.GetInstance().AddDriverPurse(phoneNumber, bankId);
				return null;
			}, (e, o) -> {
				ProgressDialogHelper.hide();
				if (e != null) {
					LogUtil.log(e);
					ToastHelper.showLong(e.toString());
					// Re-evaluated after a failure because the old purse may already have been
					// deleted, which disables the Delete button.
					btnDelete.setEnabled(Driver.me().getPurseForWithdrawal() != null);
				} else {
					ToastHelper.showShort(getString(R.string.success_save));
					// The new local purse is stored only after the server accepted the add call.
					Driver.me().setPurseForWithdrawal(phoneNumber, bankId);
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void InitUI() {

		spnrBanks = (Spinner) findViewById(R.id.spnrBanks);
		etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnClose = (Button) findViewById(R.id.btnClose);
		btnDelete = (Button) findViewById(R.id.btnDelete);

		// Delete is enabled only when a withdrawal purse is already stored for the driver.
		btnDelete.setEnabled(Driver.me().getPurseForWithdrawal() != null);
	}

	private void SetHandlers() {

		btnClose.setOnClickListener(eventHandler);
		btnSave.setOnClickListener(eventHandler);
		btnDelete.setOnClickListener(eventHandler);
	}

	private class EventHandler implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.btnClose) {
				finish();
			} else if (view.getId() == R.id.btnSave) {
				SaveDriverPurseInfoOnServer(AddWithdrawalCard.this);
			} else if (view.getId() == R.id.btnDelete) {
				DeleteDriverPurseInfoOnServer(AddWithdrawalCard.this);
			}
		}
	}

	/**
	 * Catches only exceptions thrown synchronously while starting the request, and hides the
	 * progress dialog GetBanks may already have shown.
	 */
	private void LoadBanks() {
		try {
			GetBanks();
		} catch (Exception e) {
			LogUtil.log(e);
			ProgressDialogHelper.hide();
			AlertMessage.show(AddWithdrawalCard.this, e.getMessage());
		}
	}

	public void GetBanks() throws Exception {
		// Show progress
		ProgressDialogHelper.show(AddWithdrawalCard.this, R.string.WaitingServerResponce);

		// The callback parameter shadows the field of the same name, hence the qualified
		// assignment below.
		ServerProxy.GetInstance().GetBanks((e, mBanks) -> {
			// Hide progress
			ProgressDialogHelper.hide();

			if (e != null) {

				AlertMessage.show(AddWithdrawalCard.this, e.getMessage());
			} else {

				AddWithdrawalCard.this.mBanks = mBanks;
				SetBanks();
			}
		});
	}

	private void SetBanks() {

		// ArrayAdapter labels each spinner row with the element's toString().
		ArrayAdapter<ShortNameInfo> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mBanks);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnrBanks.setAdapter(adapter);

		if (Driver.me().getPurseForWithdrawal() != null) {

			// Selects the row whose Id matches the saved bank. If none matches, the spinner keeps
			// its default first row.
			for (int i = 0; i < mBanks.length; i++) {

				if (mBanks[i].Id == Driver.me().getPurseForWithdrawal().BankId) {

					spnrBanks.setSelection(i);
				}
			}

			etPhoneNumber.setText(Driver.me().getPurseForWithdrawal().PhoneNumber);
		}
	}
}
