/*
 * Dialog for entering an advance payment. The constructor binds views with ButterKnife, shows the
 * currency from Prefs and prefills the largest allowed sum taken from TaximeterService2. The save
 * button checks the typed sum against that limit and passes it to
 * TaximeterService2.addAdvancePayment, and dismiss releases the bindings.
 */
package sedi.driverclient;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.configuration.PropertyTypes;

public class AdvanceCostDialog extends AppCompatDialog {
	public static final int LAYOUT = R.layout.dialod_advance_cost;

	@BindView(R.id.etAdvanceSum)
	EditText etAdvanceSum;
	@BindView(R.id.tvCurrency)
	TextView tvCurrency;

	private final Unbinder mUnbinder;
	/**
	 * Upper limit for the advance, captured once when the dialog opens.
	 */
	private final double mLastSum;

	public AdvanceCostDialog(Context context) {
		super(context, R.style.MyAlertDialog);
		setContentView(LAYOUT);
		setTitle(R.string.advanced_payment);
		mUnbinder = ButterKnife.bind(this);
		tvCurrency.setText(Prefs.getString(PropertyTypes.CURRENCY));

		mLastSum = TaximeterService2.getDifferenceLastSum(TaximeterService2.GetCost());
		etAdvanceSum.setText(Utils.toStringWithFormat(mLastSum));
	}

	@OnClick(R.id.btnSave)
	public void onSaveButtonClick() {
		String s = etAdvanceSum.getText().toString();
		double sum = 0;
		try {
			sum = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			// Retry once with a dot as the decimal separator
			String fixed = s.replace(",", ".");
			// Without a comma there is nothing to retry, so text like "abc" simply returns; "12,5"
			// is rewritten to "12.5" and parsed on the second call.
			if (!fixed.equals(s)) {
				etAdvanceSum.setText(fixed);
				onSaveButtonClick();
			}
			return;
		}
		// Only sums above the limit are refused, so a value equal to mLastSum is accepted.
		if (sum > mLastSum) {
			AlertMessage.show(getContext(),
					getContext().getString(R.string.sum_biggest_message, mLastSum, Prefs.getString(PropertyTypes.CURRENCY)));
			return;
		}

		TaximeterService2.addAdvancePayment(sum);
		dismiss();
	}

	@Override
	public void dismiss() {
		// After unbinding, the bound view fields are null, so nothing may read them once the
		// dialog is dismissed.
		mUnbinder.unbind();
		super.dismiss();
	}
}
