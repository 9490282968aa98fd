/*
 * Dialog asking for a new bourse rate as a whole positive number. On a valid entry it stores the
 * notification checkbox, hands the number to the caller's IAction and closes; otherwise it shows
 * an error toast. SeDiDriverClient.Instance serves as its context, and colors and text size come
 * from ThemeSelector.
 */
package sedi.driverclient;

import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.ui.ChoiceDialog;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.configuration.PropertyTypes;

public class BourseCostForm extends ChoiceDialog {
	/**
	 * Last entered text: "0" before any input, the typed digits after a valid entry, "0.0" after a
	 * rejected one.
	 */
	private String bourseCost;

			
	public BourseCostForm(final IAction<Integer> action, double defaultCost)
	{
		super(SeDiDriverClient.Instance, R.style.TitleDialog);
		setDialogTitle(R.string.InputNewRate);
		setDialogView(R.layout.dialog_borsecostform);
		LinearLayout llBackground = findViewById(R.id.llBackground);
		llBackground.setBackgroundColor(ThemeSelector.getBackgroundColor());
		bourseCost  = "0";

		EditText bourseCostEdit = findViewById(R.id.bourseCostEdit);
		bourseCostEdit.setTextColor(ThemeSelector.getTextColor());

		TextView textView = findViewById(R.id.OrderIDCaption);
		textView.setTextSize(ThemeSelector.getTextSize());
		textView.setTextColor(ThemeSelector.getTextColor());

		final CheckBox auction_notification = findViewById(R.id.auction_notification);
		auction_notification.setChecked(Prefs.getBool(PropertyTypes.AUCTION_NOTIFICATION));
		auction_notification.setTextColor(ThemeSelector.getTextColor());
		// The default is rounded to the nearest integer, so 12.5 shows as 13, because the handler
		// only accepts integers.
		bourseCostEdit.setText(Integer.toString((int)Math.round(defaultCost)));

		Button btn = findViewById(R.id.SetCostButton);

		if (btn != null) {
    		btn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				EditText bourseCostEdit = findViewById(R.id.bourseCostEdit);
    				if(bourseCostEdit !=null){
    					String sBourseCost = bourseCostEdit.getEditableText().toString();
    					if (TextUtils.isEmpty(sBourseCost)){
    						showErrorToast();
    						return;
    					}
    					try {
    						// This is saved before parsing, so the checkbox state persists even
    						// when the number is rejected, though not when the field is empty.
    						Prefs.setValue(PropertyTypes.AUCTION_NOTIFICATION, auction_notification.isChecked());
    						// Integer.parseInt rejects decimals such as "12.5" and values beyond
    						// int range; the catch below turns these into an error toast.
    						int Cost = Integer.parseInt(sBourseCost);
    						if (Cost > 0) {
    							bourseCost = sBourseCost;
    							action.action(Cost);
								close();
    						} else {
    							bourseCost = "0.0";
    							showErrorToast();
    						}

    					} catch (Exception e) {
							bourseCost = "0.0";
    		    			showErrorToast();
    					}
    				}
    			}});
    	}
	}
	public String getBourseCost()
	{
		return bourseCost;
	}

    public void showErrorToast() {
    	ToastHelper.showShort(SeDiDriverClient.Instance.getString(R.string.msg_WrongBourseRate));
    }
    
	@Override
	public void Show(){
		super.Show();
		// Widens the window to full width once the base Show has run.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width  = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);
    }

}
