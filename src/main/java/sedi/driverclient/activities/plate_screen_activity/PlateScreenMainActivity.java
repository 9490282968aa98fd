/*
 * Edits the text and the two colors of the plate that the viewer screen shows full size. The text
 * field starts from the stored PLATE_TEXT. Each color button opens the picker with PLATE_BGCOLOR
 * or PLATE_FONTCOLOR as its key, and the button's background shows that stored color. UpdateColors
 * runs both during setup and in onResume, so after the picker saves, the buttons show the new
 * color. Show hands the current text to the viewer, which is where the text is stored.
 */
package sedi.driverclient.activities.plate_screen_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class PlateScreenMainActivity extends BaseActivity {

    EditText etText;
    Button btnSelectBgColor, btnSelectFontColor, btnShow, btnClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_main);

        // Sets the action bar icon and title with a back arrow; the arrow's click finishes this
        // screen in onOptionsItemSelected.
        updateTitleInfoWithBack(R.drawable.ic_white_meeting, R.string.Plate);

        initUiElements();
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so on first start the colors are applied twice.
        super.onResume();
        UpdateColors();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //   INIT LAYOUT FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void initUiElements() {
        // Any failure while finding or setting up the views is caught and shown as error toast
        // 333, and the rest of the setup is skipped.
        try
        {
            ((TextView) findViewById(R.id.spm_tvMessage)).setTextSize(ThemeSelector.getTextSize());

            etText = findViewById(R.id.spm_etText);
            etText.setText(Prefs.getString("PLATE_TEXT"));

            btnSelectBgColor = findViewById(R.id.spm_btnSelectBgColor);
            btnSelectBgColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PlateScreenMainActivity.this, PlateScreenColorPickerActivity.class);
                    // The picker uses this extra as the preference key it reads and writes, so it
                    // must match the key UpdateColors reads.
                    intent.putExtra("type", "PLATE_BGCOLOR");
                    startActivity(intent);
                }
            });

            btnSelectFontColor = findViewById(R.id.spm_btnSelectFontColor);
            btnSelectFontColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PlateScreenMainActivity.this, PlateScreenColorPickerActivity.class);
                    intent.putExtra("type", "PLATE_FONTCOLOR");
                    startActivity(intent);
                }
            });

            btnClose = findViewById(R.id.spm_btnClose);
            btnClose.setTextSize(ThemeSelector.getButtonTextSize());
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            btnShow = findViewById(R.id.spm_btnShow);
            btnShow.setTextSize(ThemeSelector.getButtonTextSize());
            btnShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PlateScreenMainActivity.this, PlateScreenViewerActivity.class);
                    // The viewer keeps its default text when this string is empty, and it saves
                    // whichever text it shows as PLATE_TEXT.
                    intent.putExtra("userText", etText.getText().toString());
                    startActivity(intent);
                }
            });

            // If this call fails with an exception, its own catch shows toast 334 rather than this
            // method's toast 333.
            UpdateColors();

        } catch (Exception e) {
            ToastHelper.showError(333, e);
        }
    }

    private void UpdateColors()
    {
        try
        {
            // The button background acts as a sample of the stored color.
            btnSelectBgColor.setBackgroundColor(Prefs.getInt("PLATE_BGCOLOR"));
            btnSelectFontColor.setBackgroundColor(Prefs.getInt("PLATE_FONTCOLOR"));
        }
        catch (Exception e)
        {
            ToastHelper.showError(334, e);
        }
    }
}
