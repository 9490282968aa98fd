/*
 * Shows a dialog listing cars by number. When a car is tapped while the server is connected, it
 * passes the auto-login checkbox state and the chosen ShortCarInfo to the callback as a
 * two-element array, then closes. SeDiDriverClient.IsShowSelectCarForm is true while the form is
 * shown and is reset on close, dismiss or cancel.
 */
package sedi.driverclient;

import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.ui.ChoiceDialog;
import sedi.android.ui.ToastHelper;

public class SelectCarForm extends ChoiceDialog {

	public SelectCarForm(ShortCarInfo[] carsArr,
                         IAction<Object[]> callback) {
		super(SeDiDriverClient.Instance, R.style.TitleDialog);
		
		setDialogTitle(R.string.Cars);
		setDialogView(R.layout.selectcarform);

        // setCars runs before mAction and checkBox are assigned; this works because the click
        // listener reads both only when a tap happens.
        setCars(carsArr);

        mAction = callback;

        checkBox = ((CheckBox)findViewById(R.id.cbAutoLogin));
    }

    @Override
    public void Show() {
        // Touches outside are blocked, so the visibility flag is cleared only through close,
        // dismiss or cancel.
        super.setCanceledOnTouchOutside(false);
        super.Show();
        SeDiDriverClient.IsShowSelectCarForm = true;
    }

    @Override
    public void close() {
        SeDiDriverClient.IsShowSelectCarForm = false;
        super.close();
    }

    @Override
    public void dismiss() {
		SeDiDriverClient.IsShowSelectCarForm = false;
    	super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setCars(ShortCarInfo[] car) {
        // Arrays.asList wraps the array, so list index i is the same car as array index i.
        cars = Arrays.asList(car);

        String[] LVData = new String[cars.size()];
        for(int i = 0; i < cars.size(); i++) {
            // Row i shows the car number of cars[i], so the click position maps straight back to
            // the chosen car.
            LVData[i] = cars.get(i).realmGet$CarNumber();
        }

        listView = (ListView) findViewById(R.id.CarsListView);
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.listviewitem, LVData);
        listView.setAdapter(adapter);
        listView.setSelection(0);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Taps while disconnected do nothing and leave the dialog open.
            if (SeDiDriverClient.Instance.isServerConnected()) {
                try {
                    if (mAction != null)
                        mAction.action(new Object[]{checkBox.isChecked(), cars.get(position)});
                } catch (Exception ex) {
                    ToastHelper.showError(269, ex);
                }
                // close runs even if the callback threw, after the error toast with code 269.
                close();
            }
        });

        // A cancel such as the back key goes through dismiss, so IsShowSelectCarForm is reset
        // there too.
        this.setOnCancelListener(dialog -> {
                dismiss();
        });
    }

    public IAction<Object[]> mAction;
    public List<ShortCarInfo> cars;
    private final CheckBox checkBox;
}
