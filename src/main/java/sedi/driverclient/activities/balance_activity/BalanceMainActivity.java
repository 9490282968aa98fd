/*
 * Presents the driver's finance screen: a balance summary plus buttons that open payment, history,
 * withdrawal, card, auto top-up, support and help pages. onCreate builds the UI, attaches one
 * shared click handler to every button, then asks DriverService to refresh payment support data.
 * onResume redraws the balance text, so values changed while another screen was on top are shown.
 * Which buttons appear depends on the build type, two saved flags and whether the driver has
 * withdrawal settings.
 */
package sedi.driverclient.activities.balance_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.objects.Driver;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.AutoAddBalanceActivity;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.payment_activity.PaymentActivity;
import sedi.driverclient.activities.withdrawal_activity.WithdrawalActivity;
import sedi.driverclient.services.DriverService;

public class BalanceMainActivity extends BaseActivity {
	
	/**
	 * A single listener instance serves all nine buttons and dispatches on the id of the clicked
	 * view.
	 */
	private EventHandler eventHandler = new EventHandler();
	private Button btnClose, btnMakeOutBill, btnGetHistory, btnSendMessage, btnBillsHistory, btnGoToHelp, btnBankCardsWeb, btnWithdrawal, btnAutoAddBalance;

	private TextView tvBalanceInfo;

	public static Intent getIntent(Context packageContext){
		return new Intent(packageContext, BalanceMainActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_balance_main);
		updateLocale();
        updateTitleInfoWithBack(R.drawable.ic_white_money_bag, R.string.finance);
		initUiElements();
		setHandlers();
        DriverService.getInstance().updatePaymentSupportData();
	}

    @Override
    public void onResume() {
        super.onResume();
        // The summary is rebuilt from Driver.me() each time the screen returns to the foreground,
        // not only at creation.
        tvBalanceInfo.setText(getBalansInfoString());
    }
    private void initUiElements(){
		// Получение TextView
		tvBalanceInfo = findViewById(R.id.sbi_tvBalanceInfo);
		tvBalanceInfo.setText(getBalansInfoString());
        tvBalanceInfo.setTextSize(ThemeSelector.getTextSize());
		btnMakeOutBill = findViewById(R.id.sbi_btnMakeOutBill);
		btnGetHistory = findViewById(R.id.sbi_btnGetHistory);
		btnClose = findViewById(R.id.sbi_btnClose);
		btnSendMessage = findViewById(R.id.btnSendMessage);
		btnGoToHelp = findViewById(R.id.btnGoToHelp);
		btnBillsHistory = findViewById(R.id.btnBillsHistory);
		btnBankCardsWeb = findViewById(R.id.sbi_btnBankCardsWeb);
		btnWithdrawal = findViewById(R.id.sbi_btnWithdrawal);
		btnAutoAddBalance = findViewById(R.id.btnAutoAddBalance);

		LinearLayout llHelpPanel = findViewById(R.id.llHelpPanel);
		boolean isLiveTaxi = Application.isBuildType(BuildTypes.LiveTaxi);
		boolean isMyTaxiPro = Application.isBuildType(BuildTypes.MyTaxiPro);
		// The help panel is hidden for both LiveTaxi and MyTaxiPro builds, while the bills history
		// button is hidden only for LiveTaxi.
		llHelpPanel.setVisibility(isLiveTaxi || isMyTaxiPro ? View.GONE : View.VISIBLE);
		btnBillsHistory.setVisibility(isLiveTaxi ? View.GONE : View.VISIBLE);
		boolean displayAddBalance = Prefs.getBool("SHOW_ADD_BALANCE");
		btnMakeOutBill.setVisibility(displayAddBalance ? View.VISIBLE : View.GONE);
		boolean displayAddCards = Prefs.getBool("SHOW_ADD_CARDS");
		btnBankCardsWeb.setVisibility(!displayAddCards ? View.GONE : View.VISIBLE);
		// Withdrawal is offered only when the driver has withdrawal settings. The auto top-up
		// button gets no visibility rule here.
		btnWithdrawal.setVisibility(Driver.me().getWithdrawalSettings() == null ? View.GONE : View.VISIBLE);
	}

	private void setHandlers(){
		btnMakeOutBill.setOnClickListener(eventHandler);
		btnGetHistory.setOnClickListener(eventHandler);
		btnClose.setOnClickListener(eventHandler);
		btnSendMessage.setOnClickListener(eventHandler);
		btnBillsHistory.setOnClickListener(eventHandler);
		btnGoToHelp.setOnClickListener(eventHandler);
		btnBankCardsWeb.setOnClickListener(eventHandler);
		btnWithdrawal.setOnClickListener(eventHandler);
		btnAutoAddBalance.setOnClickListener(eventHandler);
	}
	
	private class EventHandler implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.sbi_btnMakeOutBill) {
				startNewActivity(PaymentActivity.class);
			} else if (view.getId() == R.id.sbi_btnBankCardsWeb) {
				MainViewManager.GetInstance().getSlidingMenu().openBankCardsWeb();
			} else if (view.getId() == R.id.sbi_btnWithdrawal) {
				startNewActivity(WithdrawalActivity.class);
			} else if (view.getId() == R.id.sbi_btnGetHistory) {
				// LiveTaxi builds use their own balance history screen; every other build uses the
				// generic payments history.
				Class paymentHistoryActivityClass = Application.isBuildType(BuildTypes.LiveTaxi)
						? TaxiLiveBalanceHistoryActivity.class : PaymentsHistoryActivity.class;
				startNewActivity(paymentHistoryActivityClass);
			} else if (view.getId() == R.id.sbi_btnClose) {
				finish();
			} else if(view.getId() == R.id.btnSendMessage) {
				sendMailMessage();
			} else if(view.getId() == R.id.btnBillsHistory) {
				startNewActivity(BillsHistoryActivity.class);
			} else if(view.getId() == R.id.btnGoToHelp) {
				String url = "https://help.vendor-one.example/mobile/paysystems/";
				Intent intent = BrowserActivity.getIntent(BalanceMainActivity.this, url);
				startActivity(intent);
			} else if (view.getId() == R.id.btnAutoAddBalance) {
				startNewActivity(AutoAddBalanceActivity.class);
			}
		}
	}

	//PAYMENT_SUPPORT_URL используется для написания письма в поддержку
	private final String PAYMENT_SUPPORT_URL_FORMAT = "%s/m/apps/paycontacts/index.htm?userkey=%s";

	/**
	 * Builds the support page URL from the driver's API channel and license key and opens it in
	 * the in-app browser, not in a mail client.
	 */
	private void sendMailMessage() {

		String validationKey = Driver.me().getLicense();
		String messageToSend = String.format(PAYMENT_SUPPORT_URL_FORMAT, Driver.me().getApiChanel(), validationKey); 
		
		Intent intent = BrowserActivity.getIntent(BalanceMainActivity.this, messageToSend);
		startActivity(intent);
	}
	
	/**
	 * Returns an empty string when SeDiDriverClient.Instance is null, before any Driver.me() call
	 * is made.
	 */
	public String getBalansInfoString(){
		if(SeDiDriverClient.Instance==null) return "";
		double balance = Driver.me().getBalance();
		double credit = Driver.me().getCredit();
		double lockedBalance = Driver.me().getLockedBalance();
		double availableBalance = Driver.me().getAvailableBalance();
		String currency = Prefs.getString("CURRENCY");

		String result;
		// LiveTaxi shows a single total, so a balance of 100 and a credit of 50 give "150" in its
		// format. Other builds show available funds, balance, credit or deposit, locked funds and
		// currency. A credit of 0 or less is labelled deposit, so 50 reads as credit and -20 as
		// deposit.
		if (Application.isBuildType(BuildTypes.LiveTaxi))
			result = getString(R.string.balance_format_1, Utils.toStringWithFormat(balance + credit), currency);
		else result = getString(R.string.balance_info_format_new
				, Utils.toStringWithFormat(availableBalance)
				, Utils.toStringWithFormat(balance)
				, getString(credit > 0 ? R.string.credit : R.string.deposit)
				, Utils.toStringWithFormat(credit)
				, Utils.toStringWithFormat(lockedBalance)
				, currency);
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button closes the screen, the same as the close button.
		switch (item.getItemId()){
    	case android.R.id.home: 
    		this.finish();
    		return true;
		}
    	
		return super.onOptionsItemSelected(item);
	}
}
