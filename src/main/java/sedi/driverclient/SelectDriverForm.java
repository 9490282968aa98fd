/*
 * Shows a dialog that lists saved driver accounts by full name, with a final row for registering a
 * new driver. Show starts a background task that polls Application.PAUSE_NOW once a second, and
 * when it clears the dialog calls setDrivers() and show(). show displays the dialog only while the
 * settings form is hidden and the activity is not finishing. Tapping a driver while connected
 * requests that driver's info through UserAuthManager, and tapping the last row opens SMS
 * authorization; either way the dialog is dismissed.
 */
package sedi.driverclient;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Vector;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.ui.ChoiceDialog;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import sedi.driverclient.services.UserAuthManager;

public class SelectDriverForm extends ChoiceDialog {
	 public SelectDriverForm() {
		super(SeDiDriverClient.Instance, R.style.TitleDialog);
				
		setDialogTitle(R.string.Drivers);
		setDialogView(R.layout.selectdriverform);
    }

    @Override
	public void Show(){
        // Wait in the background until the application is no longer paused
        AsyncAction.run(() -> {
            while (Application.PAUSE_NOW){
                Thread.sleep(1000);
            }
            return null;
        }, (e, result) -> {
            setDrivers(); show();
        });
	}

	@Override
	public void show() {
		// If the settings form is open or the activity is finishing, the call does nothing and the
		// dialog stays hidden.
		if(!SeDiDriverClient.IsShowSettingForm && !SeDiDriverClient.Instance.isFinishing()) {
			super.setCanceledOnTouchOutside(false);
			super.show();
		}

	}

    @Override
    public void close() {
        super.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setDrivers(){
	}

    private Vector<DeviceUserAccount> drivers;

    public SelectDriverForm setDrivers(DeviceUserAccount[] driver){

		drivers = new Vector<>(Arrays.asList(driver));
		String[] LVData;
		// With no accounts, the array holds only the slot for the new-driver row. Otherwise there
		// is one extra slot: for example, 3 drivers give 4 rows and the new-driver row is at index
		// 3.
		if(drivers.size() == 0)
		    LVData = new String[1];
		else {
            LVData = new String[drivers.size() + 1];
            for (int i = 0; i < drivers.size(); i++) {
                String fullName = drivers.get(i).getDriverFullName();
                // TextUtils.isEmpty also catches null, so a missing name shows as "_" instead of a
                // blank row.
                LVData[i] = TextUtils.isEmpty(fullName) ? "_" : fullName;
            }
        }

        // The last item opens registration of a new driver
        LVData[LVData.length - 1] = Application.getInstance().getString(R.string.NewDriver);
        listView = (ListView) findViewById(R.id.DriversListView);
		ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.listviewitem, LVData);
		listView.setAdapter(adapter);
		// Lets the activity attach a context menu to the driver rows.
		SeDiDriverClient.Instance.registerForContextMenu(listView);

		listView.setSelection(0);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// Taps while disconnected are ignored and the dialog stays open.
			if (SeDiDriverClient.Instance.isServerConnected()) {
				if (position == (LVData.length - 1))
					SeDiDriverClient.Instance.showSmsAuthDialog();
				else {
					// Rows 0 to n-1 follow the array order, so the position indexes the passed
					// array directly.
					UserAuthManager.me().getDriverInfo(SeDiDriverClient.Instance, driver[position].getDriverKey());
				}
				dismiss();
			}
		});

		this.setOnCancelListener(dialog -> {
                dismiss();
        });

		// Returns this so the form can be set up and shown in one chain.
		return this;
	}
}
