/*
 * Lets the user pick a color for the preference key passed in the "type" extra, and stores it as
 * an int when Save is pressed. onCreate reads the key and links the value and saturation bars to
 * the wheel. It then sets the wheel to the stored color and keeps the latest pick in exColor. Save
 * writes exColor under the key and closes; Close or the Up arrow closes without writing. If the
 * shared client instance is null, an error toast is shown and the screen finishes before any
 * listener is attached.
 */
package sedi.driverclient.activities.plate_screen_activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import ru.taxioptimal.driver.R;

import sedi.android.consts.DriverStatus;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.SeDiDriverClient;

public class PlateScreenColorPickerActivity extends AppCompatActivity {

    SeDiDriverClient sdc;
    /**
     * Preference key to edit; stays empty if the caller sent no "type" extra, and then that empty
     * key is read and written.
     */
    String type = "";
    /**
     * Color under edit, seeded from preferences and replaced on each wheel change; it is only
     * persisted by the Save button.
     */
    int exColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_colorpicker);

        setTitleInfo();
        sdc = SeDiDriverClient.Instance;

        if (getIntent().hasExtra("type"))
            type = getIntent().getStringExtra("type");

        ColorPicker picker = findViewById(R.id.view);
        ValueBar valueBar = findViewById(R.id.view2);
        SaturationBar saturationBar = findViewById(R.id.view3);
        picker.addValueBar(valueBar);
        picker.addSaturationBar(saturationBar);

        if (sdc != null)
        {
            // The stored value becomes the wheel's start color, so reopening the picker shows the
            // last saved choice.
            exColor = Prefs.getInt(type);
            picker.setColor(exColor);
            picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    // Moving the value or saturation bar also changes the wheel's color, so this
                    // listener catches those changes too.
                    exColor = color;
                }
            });

            // These bar listeners only log; the color itself reaches exColor through the wheel
            // listener above.
            valueBar.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
                @Override
                public void onValueChanged(int value) {
                    Log.i("PScp", "OK");
                }
            });
            saturationBar.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
                @Override
                public void onSaturationChanged(int saturation) {
                    Log.i("PScp", "OK");
                }
            });
            saturationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("PScp", "OK");
                }
            });

            Button btnClose = findViewById(R.id.dcp_btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            Button btnSave = findViewById(R.id.dcp_btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The caller re-reads this key in its own onResume, so the saved color shows
                    // up once this screen finishes.
                    Prefs.setValue(type, exColor);
                    finish();
                }
            });
        }
        else
        {
            // This error branch runs when the client instance is null; the screen then closes
            // without reading or writing any preference.
            ToastHelper.showError(332, new Exception("Ошибка! SediDriverClient is NULL"));
            finish();
        }
    }

    private void initBaseUiComponents() {
        MessageBox.setFormContext(PlateScreenColorPickerActivity.this);
    }

    @Override
    protected void onResume() {
        // Makes this screen the context MessageBox uses while it is in front.
        initBaseUiComponents();

        NotificationHelper.getInstance().minimaiseApp(DriverStatus.toString(OrderManager.getInstance().getCurrentStatus(), Driver.me().isEvacuatorType()));

        super.onResume();
    }

    public void setTitleInfo() {
        // Shows the Up arrow, whose click is handled as finish() in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_white_brush);
        getSupportActionBar().setTitle(getString(R.string.СolorSetting));
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
    }
}
