/*
 * Shows the driver's withdrawal settings and withdraws money to a bank card registered on the
 * server. Setup runs as a chain of steps: LoadData reads the locally held settings and computes
 * the limits, then LoadPublicOffers fetches the offer the driver must accept, and only then
 * LoadPaymentCard fetches the card. mIsConfigured marks that the chain reached the card step, so
 * onResume reloads the card after the driver returns from adding one in the browser. WithdrawMoney
 * validates the entered sum against mMaxSum, mMinSum and mCardId, asks for confirmation, marks the
 * offer read if needed, and then calls the server.
 */
package sedi.driverclient.activities.withdrawal_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.MobileMoneyWithdrawalSettings;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.PaymentCardType;
import sedi.android.net.transfer_object.PublicOfferType;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;

public class WithdrawalActivity extends BaseActivity {
	/**
	 * Intent extra key under which the browser screen receives its title.
	 */
	private static final String TITLE = "TITLE";

	private final EventHandler eventHandler = new EventHandler();
	private TextView tvCardNumber;
	private EditText etWithrawSum;
	private Button btnMaxSum;
	private Button btnChangeDriverPurse;
	/**
	 * The button's label as set by the layout, kept so it can be restored after being replaced by
	 * the "add new card" text.
	 */
	private CharSequence mChangeDriverPurseLabel;
	private TextView tvBalanceInfo;
	private TextView tvMinAllowedRemain;
	private TextView tvCommissionInfo;
	private TextView tvCommissionSumInfo;
	private TextView tvMinAllowedSumInfo;
	private Button btnWithdrawMoney;
	private LinearLayout llWithdrawal;

	private CheckBox cbPublicOffer;

	public static Intent getIntent(Context context) {
		return new Intent(context, WithdrawalActivity.class);
	}

	private String mCurrency;

	/**
	 * Set to true only after a public offer was found, and back to false by ShowNotConfigured.
	 */
	private boolean mIsConfigured;

	private double mMinSum = 0;

	/**
	 * Available balance minus the minimum required remainder, truncated to an int. It may be
	 * negative, in which case any positive sum is rejected.
	 */
	private int mMaxSum = 0;

	private int mPulicOfferId;

	/**
	 * Whether the server reports the offer as already read; if not, withdrawing first marks it
	 * read.
	 */
	private boolean mWasRead;

	private double mCommissionPercent = 0;

	/**
	 * Commission for the last sum typed into the field, also used for the net amount shown in the
	 * confirmation dialog.
	 */
	private double mCommissionCurrent = 0;

	/**
	 * Id of the first withdrawal card; 0 means no card, which makes the change button add a card
	 * instead of removing one.
	 */
	private int mCardId;

	private double mMinAllowedCommission = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		updateTitleInfoWithBack(null, R.string.withdraw_money);
		setContentView(R.layout.withdrawal_activity);

		InitUI();
		SetHandlers();

		LoadData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skipped on the first resume after onCreate because the flag is still false; the setup
		// chain loads the card itself then.
		if (mIsConfigured) {

			LoadPaymentCard();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class EventHandler implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.btnClose) {
				finish();
			} else if (view.getId() == R.id.btnChangeDriverPurse) {
				// Replacing an existing card means deleting it first; RemoveCard then starts the
				// add flow on success.
				if (mCardId > 0) {
					new AlertDialog.Builder(WithdrawalActivity.this).setMessage(R.string.msg_DeletePaymentCardForWithdrawalQuestion)
							.setPositiveButton(R.string.Yes, (dialog, which) -> {
								RemoveCard();
							}).setNegativeButton(R.string.No, null).create().show();
				} else {
					AddCard();
				}
			} else if (view.getId() == R.id.btnMaxSum) {
				// Fills the field with the maximum sum, shown as 0 when the balance is below the
				// required remainder.
				etWithrawSum.setText(String.format(Locale.US, "%d", Math.max(mMaxSum, 0)));
			} else if (view.getId() == R.id.btnWithdrawMoney) {
				WithdrawMoney();
			}
		}
	}

	private void updateCommissionSumText(double sum) {
		// The commission is the percentage of the sum, but never less than the minimum commission.
		// For example, sum 1000 at 2 percent gives 20, but with a minimum of 50 the result is 50.
		mCommissionCurrent = Math.max(sum * (mCommissionPercent / 100), mMinAllowedCommission);
		tvCommissionSumInfo.setText(getString(R.string.withdraw_commission_sum, Utils.numberFormat(mCommissionCurrent), mCurrency));
	}

	private void InitUI() {

		tvCardNumber = (TextView) findViewById(R.id.tvCardNumber);
		btnChangeDriverPurse = (Button) findViewById(R.id.btnChangeDriverPurse);
		mChangeDriverPurseLabel = btnChangeDriverPurse.getText();
		tvCommissionInfo = (TextView) findViewById(R.id.tvCommissionInfo);
		tvCommissionSumInfo = (TextView) findViewById(R.id.tvCommissionSumInfo);
		tvMinAllowedSumInfo = (TextView) findViewById(R.id.tvMinAllowedSumInfo);
		tvBalanceInfo = (TextView) findViewById(R.id.tvBalanceInfo);

		tvMinAllowedRemain = (TextView) findViewById(R.id.tvMinAllowedRemain);

		btnMaxSum = (Button) findViewById(R.id.btnMaxSum);
		etWithrawSum = (EditText) findViewById(R.id.etWithdrawSum);
		TextView tvCurrency = (TextView) findViewById(R.id.tvCurrency);
		btnWithdrawMoney = (Button) findViewById(R.id.btnWithdrawMoney);
		cbPublicOffer = (CheckBox) findViewById(R.id.cbPublicOffer);

		cbPublicOffer.setMovementMethod(LinkMovementMethod.getInstance());
		llWithdrawal = (LinearLayout) findViewById(R.id.llWithdrawal);

		// Currency code from preferences, reused in every amount label on this screen.
		mCurrency = Prefs.getString("CURRENCY");
		tvCurrency.setText(mCurrency);

		tvBalanceInfo.setText(getString(R.string.balanceFormat, Utils.numberFormat(Driver.me().getAvailableBalanceForWithdrawal()), mCurrency));
	}

	private void SetHandlers() {
		findViewById(R.id.btnClose).setOnClickListener(eventHandler);
		btnChangeDriverPurse.setOnClickListener(eventHandler);
		btnMaxSum.setOnClickListener(eventHandler);
		btnWithdrawMoney.setOnClickListener(eventHandler);
		etWithrawSum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Empty text is skipped, so the commission label keeps its last value. Text that
				// does not parse as a number shows a toast instead.
				String value = s.toString();
				if (TextUtils.isEmpty(value))
					return;
				try {
					double sum = Double.parseDouble(value);
					updateCommissionSumText(sum);
				} catch (NumberFormatException ignored) {
					ToastHelper.showShort(getString(R.string.msg_SumIncorrect));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
	}

	private void RemoveCard() {

		// Show progress
		ProgressDialogHelper.show(WithdrawalActivity.this, R.string.msg_DeletePaymentCard);

		// On a confirmed deletion, AddCard opens the add flow right away, so the driver is sent to
		// register a replacement card.
		ServerProxy.GetInstance().DeletePaymentCard(mCardId, (e, success) -> {
			// Hide progress
			ProgressDialogHelper.hide();

			if (e != null) {
				LogUtil.log(e);
				AlertMessage.show(this, e.getMessage());

				return;
			}

			if (success != null && success) {

				AddCard();
			} else {

				AlertMessage.show(this, R.string.unknown_exception);
			}
		});
	}

	private void AddCard() {

		// Show progress
		ProgressDialogHelper.show(WithdrawalActivity.this, R.string.msg_AddCardForWithdrawal);

		// The server returns a page address, which is opened in BrowserActivity. When the driver
		// comes back, onResume reloads the card.
		ServerProxy.GetInstance().AddCardForWithdrawal((e, url) -> {
			// Hide progress
			ProgressDialogHelper.hide();

			if (e != null) {
				LogUtil.log(e);
				AlertMessage.show(this, e.getMessage());

				return;
			}

			if (url != null) {
				Intent intent = BrowserActivity.getIntent(this, url);
				intent.putExtra(TITLE, getString(R.string.add_new_card));
				startActivity(intent);
			}
		});
	}

	private void LoadData() {
		// Without settings the withdrawal form is hidden and setup stops here, before any server
		// request.
		MobileMoneyWithdrawalSettings withdrawalSettings = Driver.me().getWithdrawalSettings();
		if (withdrawalSettings != null) {

			llWithdrawal.setVisibility(View.VISIBLE);

			tvMinAllowedRemain.setText(getString(R.string.withdraw_minallowed_remain, Utils.numberFormat(withdrawalSettings.MinAllowedRemain),
					mCurrency));

			// For example, a balance of 1234.7 with a required remainder of 200 gives (int) 1034.7
			// = 1034.
			mMaxSum = (int) (Driver.me().getAvailableBalanceForWithdrawal() - withdrawalSettings.MinAllowedRemain);
			btnMaxSum.setText(String.format(Locale.US, "%d", Math.max(mMaxSum, 0)));

			// The percentage is stored in the field inside the format call and then used by
			// updateCommissionSumText.
			String sCommissionInfo = getString(R.string.PaymentPercentFormat, Utils.numberFormat(mCommissionPercent = withdrawalSettings.CommissionPercent));
			// The minimum commission is applied, and mentioned in the label, only when it is
			// positive; otherwise the field stays 0.
			if (withdrawalSettings.MinAllowedCommission > 0) {

				mMinAllowedCommission = withdrawalSettings.MinAllowedCommission;
				sCommissionInfo += getString(R.string.withdraw_minallowed_commission, Utils.numberFormat(withdrawalSettings.MinAllowedCommission), mCurrency);
			}
			tvCommissionInfo.setText(sCommissionInfo);

			mMinSum = withdrawalSettings.MinAllowedSum;
			tvMinAllowedSumInfo.setText(
					getString(R.string.withdraw_minallowed_sum, Utils.numberFormat(withdrawalSettings.MinAllowedSum), mCurrency));
			// Shows the commission for a zero sum, which equals the minimum commission or 0.
			updateCommissionSumText(0);

			LoadPublicOffers();
		} else {
			ShowNotConfigured();
		}
	}

	private void LoadPublicOffers() {
		// Show progress
		ProgressDialogHelper.show(WithdrawalActivity.this, R.string.msg_GetUserPublicOffers);

		// Requests only withdrawal offers. Only the first returned offer is used, and with none
		// the screen is shown as not configured.
		ServerProxy.GetInstance().GetUserPublicOffers(new PublicOfferType[] { PublicOfferType.GroupMoneyWithdrawal }, (e, poss) -> {
			// Hide progress
			ProgressDialogHelper.hide();

			if (e != null) {
				LogUtil.log(e);
				AlertMessage.show(this, e.getMessage());

				return;
			}

			if (poss != null && poss.length > 0) {
				cbPublicOffer.setText(Html.fromHtml(String.format(getString(R.string.msg_PublicOfferAgreeFormat), poss[0].Link)));
				mPulicOfferId = poss[0].Id;
				// The checkbox starts checked when the offer was already read, so the driver need
				// not tick it again.
				cbPublicOffer.setChecked(mWasRead = poss[0].WasRead);
				mIsConfigured = true;
				LoadPaymentCard();
			} else {
				ShowNotConfigured();
			}
		});
	}

	private void LoadPaymentCard() {
		// Show progress
		ProgressDialogHelper.show(WithdrawalActivity.this, R.string.msg_GetPaymentCardsForWithdrawal);

		// Only the first withdrawal card is shown and used; an empty result resets mCardId to 0
		// and relabels the button to add a card.
		ServerProxy.GetInstance().GetPaymentCards(new PaymentCardType[] { PaymentCardType.Withdrawal }, (e, infos) -> {
			// Hide progress
			ProgressDialogHelper.hide();

			if (e != null) {
				LogUtil.log(e);
				AlertMessage.show(this, e.getMessage());

				return;
			}

			if (infos != null && infos.length > 0) {
				tvCardNumber.setText(getString(R.string.BankCardNumberFormat, infos[0].Number));
				mCardId = infos[0].Id;
				btnChangeDriverPurse.setText(mChangeDriverPurseLabel);
			} else {
				tvCardNumber.setText(R.string.noCardForWithdrawal);
				btnChangeDriverPurse.setText(R.string.add_new_card);
				mCardId = 0;
			}
		});
	}

	/**
	 * Marks the offer read on the server and withdraws only after it confirms success. A null or
	 * false result shows an error and no withdrawal is made.
	 */
	private void SetPublicOfferReadAndWithdrawMoney(double sum) {
		// Show progress
		ProgressDialogHelper.show(WithdrawalActivity.this, R.string.msg_SetUserPublicOfferRead);

		ServerProxy.GetInstance().SetUserPublicOfferRead(mPulicOfferId, (e, success) -> {
			// Hide progress
			ProgressDialogHelper.hide();

			if (e != null) {
				LogUtil.log(e);
				AlertMessage.show(this, e.getMessage());

				return;
			}

			if (success != null && success) {

				WithdrawMoneyOnServer(sum);
			} else {
				AlertMessage.show(this, R.string.msg_SetUserPublicOfferRead_Error);
			}
		});
	}

	private void WithdrawMoneyOnServer(double sum) {
		ProgressDialogHelper.show(WithdrawalActivity.this, R.string.withdraw_money);

		AsyncAction.run(() -> {
			ServerProxy.GetInstance().WithdrawMoney(sum);

			return null;
		}, (Exception e, Object r) -> {
			ProgressDialogHelper.hide();
			if (e != null) {
				LogUtil.log(e);
				AlertMessage.show(WithdrawalActivity.this, e.toString());
			} else {
				// The screen closes only when the driver dismisses the success message.
				AlertMessage.show(WithdrawalActivity.this, getString(R.string.withdraw_success), getString(R.string.Notification), false,
						new UserChoiseListener() {
							@Override
							public void OnOkClick() {
								super.OnOkClick();

								finish();
							}
						}, new int[] { R.string.Ok });
			}
		});
	}

	/**
	 * Hides the form and the card button and clears the flag, so onResume no longer reloads the
	 * card.
	 */
	private void ShowNotConfigured() {
		llWithdrawal.setVisibility(View.GONE);
		btnChangeDriverPurse.setVisibility(View.GONE);
		tvCardNumber.setText(getString(R.string.notconfigured));
		mIsConfigured = false;
	}

	/**
	 * Checks run in order: empty field, unticked offer checkbox, range (above 0 and at most
	 * mMaxSum), minimum sum, and an existing card. Only then is the confirmation dialog shown. For
	 * example, with mMaxSum 1034, an entry of 1500 is rejected by the range check before the
	 * minimum is looked at.
	 */
	private void WithdrawMoney() {
		String value = etWithrawSum.getText().toString();
		if (value.isEmpty()) {
			ToastHelper.showLong(getString(R.string.input_sum));
			return;
		}
		if (!cbPublicOffer.isChecked()) {
			ToastHelper.showLong(getString(R.string.msg_YouMustAgreeWithPublicOffer));
			return;
		}
		try {
			double sum = Double.parseDouble(value);
			if (sum <= 0 || sum > mMaxSum) {
				AlertMessage.show(this, getString(R.string.sum_biggest_message, (double) mMaxSum, Prefs.getString("CURRENCY")));
				return;
			}
			if (sum < mMinSum) {
				ToastHelper.showLong(getString(R.string.sum_minthan_format, Utils.numberFormat(mMinSum), mCurrency));
				return;
			}
			// With no card, the driver is offered the add flow instead of a withdrawal.
			if (mCardId <= 0) {
				new AlertDialog.Builder(this).setMessage(R.string.noCardForWithdrawalQuestion)
						.setPositiveButton(R.string.Yes, (dialog, which) -> {
							AddCard();
						}).setNegativeButton(R.string.No, null).create().show();
				return;
			}
			// The dialog shows the gross sum and the net sum after the last computed commission;
			// for example, 1000 with commission 20 shows 980.
			MessageBox.show(getString(R.string.withdraw_message, Utils.numberFormat(sum), Prefs.getString("CURRENCY"),
					Utils.numberFormat(sum - mCommissionCurrent), Prefs.getString("CURRENCY")), getString(R.string.withdraw_money),
					new UserChoiseListener() {
						@Override
						public void OnOkClick() {
							// The public offer must be marked as read before the first withdrawal
							if (mWasRead) {
								WithdrawMoneyOnServer(sum);
							} else {
								SetPublicOfferReadAndWithdrawMoney(sum);
							}
							super.OnOkClick();
						}

						@Override
						public void onCancelClick() {
							super.onCancelClick();
						}
					}, true, new int[] { R.string.Yes, R.string.No });
		} catch (Exception e) {
			LogUtil.log(e);
			ToastHelper.showError(900, e);
		}
	}
}
