/*
 * Dialog for placing a bid on an auction order. It shows the order's properties, prefills the
 * recommended value and checks the typed bid against the order's best bid. A valid bid goes to
 * SeDiDriverClient.makeAuctionOffer, and the notification checkbox is saved to Prefs.
 */
package sedi.driverclient;

import static sedi.configuration.PropertyTypes.AUCTION_NOTIFICATION;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.bourse.BourseOrderInfo;
import sedi.android.net.transfer_object.AuctionUnit;
import sedi.android.ui.AlertMessage;
import sedi.configuration.Prefs;

public class AuctionBetForm extends Dialog {
	EditText etBet;
	Context mContext;
	TextView tvBestBet;
	CheckBox cbNotify;
	BourseOrderInfo mOrder;

	public AuctionBetForm(Context context, BourseOrderInfo order) {
		super(context);
		mContext = context;
		mOrder = order;
		setTitle(mContext.getString(R.string.Order_) + " " + mOrder.GetAuctionID());
		setContentView(R.layout.dialog_auction);

		// The window is stretched to full width after setContentView, with its height following
		// the content.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		init();
	}

	private void init() {
		tvBestBet = findViewById(R.id.tvBestBet);
		tvBestBet.setText(mOrder.GetOrderProperties());
		cbNotify = findViewById(R.id.cbUseNotify);
		cbNotify.setChecked(Prefs.getBool(AUCTION_NOTIFICATION));
		etBet = findViewById(R.id.etBet);
		final double recommendedOfferedValue = mOrder.getRecommendedOfferedValue();
		// String.format uses the default locale, so the prefilled text may contain a comma; the
		// click handler turns commas into dots before parsing.
		etBet.setText(String.format("%.1f", recommendedOfferedValue));

		findViewById(R.id.btnSetBet).setOnClickListener(view -> {
			String s_value = etBet.getText().toString();
			if (TextUtils.isEmpty(s_value)) {
				AlertMessage.show(mContext, R.string.incorrect_value_message);
				return;
			}
			Double value;
			try {
				value = Double.valueOf(s_value.replace(",","."));
			} catch (NumberFormatException e) {
				AlertMessage.show(mContext, R.string.incorrect_value_message);
				return;
			}
			// With the driver cost part shown, a bid must be below the best bid; otherwise it must
			// be above it. With a best bid of 50, 49 passes the first rule and 51 the second, and
			// 50 fails both.
			if (mOrder.isShowDriverCostPart() && value >= mOrder.getBestAuctionBet()) {
				AlertMessage.show(mContext, String.format(mContext.getString(R.string.specify_value_less_format), recommendedOfferedValue));
			} else if (!mOrder.isShowDriverCostPart() && value <= mOrder.getBestAuctionBet()) {
				AlertMessage.show(mContext, String.format(mContext.getString(R.string.specify_value_more_format), recommendedOfferedValue));
			} else {
				setBet(value);
				// The checkbox is saved after setBet returns, including when setBet refused a
				// percentage above 100.
				updateNotifyParam();
			}
		});
	}

	private void setBet(Double value) {
		// The unit follows the same flag as the comparison above: a fixed sum when the driver cost
		// part is shown, percents otherwise, where values over 100 are refused.
		AuctionUnit beatUnit = mOrder.isShowDriverCostPart() ? AuctionUnit.FixedSum : AuctionUnit.Percents;
		if (beatUnit.equals(AuctionUnit.Percents) && value > 100) {
			AlertMessage.show(mContext, R.string.invalid_bet);
			return;
		}
		SeDiDriverClient.Instance.makeAuctionOffer(mOrder, value, beatUnit);
		dismiss();
	}

	private void updateNotifyParam() {
		Prefs.setValue(AUCTION_NOTIFICATION, cbNotify.isChecked());
	}
}
