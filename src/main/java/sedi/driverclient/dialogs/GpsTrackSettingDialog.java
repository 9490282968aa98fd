/*
 * Edits two GPS track filter preferences: an accuracy number and an equality flag. The constructor
 * fills the inputs from Prefs under the two public keys, and save writes them back and closes the
 * dialog.
 */
package sedi.driverclient.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.configuration.Prefs;

public class GpsTrackSettingDialog extends AppCompatDialog {

    @BindView(R.id.etAccuracy)
    EditText etAccuracy;
    @BindView(R.id.cbEquality)
    CheckBox cbEquality;

    public static final String GPS_FILTER_ACC = "GPS_FILTER_ACC";
    public static final String GPS_FILTER_EQUALITY = "GPS_FILTER_EQUALITY";

    private final Unbinder mUnbinder;

    public GpsTrackSettingDialog(Context context) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.dialog_gps_track_setting);
        setTitle("Gps Track Setting");
        mUnbinder = ButterKnife.bind(this);

        // Accuracy is read from Prefs as a string here but written back as an int in onSaveClick.
        etAccuracy.setText(Prefs.getString(GPS_FILTER_ACC));
        etAccuracy.requestFocus();

        cbEquality.setChecked(Prefs.getBool(GPS_FILTER_EQUALITY));
    }

    @Override
    public void dismiss() {
        // Unbinds after the base dismiss; after this the bound fields are null.
        super.dismiss();
        mUnbinder.unbind();
    }

    @OnClick(R.id.btnSave)
    public void onSaveClick() {
        Prefs.setValue(GPS_FILTER_EQUALITY, cbEquality.isChecked());
        // This default is used when the text is empty or not an integer. "abc" fails to parse, the
        // exception is printed, and 2 is stored; "5" stores 5.
        int acc = 2;
        String text = etAccuracy.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            try {
                acc = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Prefs.setValue(GPS_FILTER_ACC, acc);
        dismiss();
    }
}
