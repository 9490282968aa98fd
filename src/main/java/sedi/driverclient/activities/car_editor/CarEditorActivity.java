/*
 * Loads the server-defined property set of one car, builds a row with a value spinner for each
 * property, and saves the chosen values back. The car is known only by the id passed in the
 * intent. Each spinner writes its choice straight into the loaded Property objects held in
 * mProperties, and save asks that same object for what to send. Saving needs a completed load, and
 * a successful save closes the screen.
 */
package sedi.driverclient.activities.car_editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.net.transfer_object.CarProperties;
import sedi.android.net.transfer_object.Property;
import sedi.android.net.transfer_object.PropertyValue;
import sedi.android.net.transfer_object.ShortCarProfileInfo;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * Properties of one car (the property set the server defines for it): one value list per property,
 * required ones marked with an asterisk. Saving sends only the chosen values.
 */
public class CarEditorActivity extends BaseActivity {
    /**
     * These extra keys are shared by getIntent and onCreate, so both must use the same strings.
     */
    private static final String CAR_ID = "CAR_ID";
    private static final String CAR_NUMBER = "CAR_NUMBER";
    /** Row 0 of each value list stands for "nothing selected". */
    private static final int NOT_SELECTED = -1;

    private int mCarId;
    private CarProperties mProperties;
    private ViewGroup llCarProperties;

    /**
     * ShortCarProfileInfo can't travel in an intent, so its id and number go as extras.
     */
    public static Intent getIntent(Context context, ShortCarProfileInfo info) {
        Intent intent = new Intent(context, CarEditorActivity.class);
        intent.putExtra(CAR_ID, info.getId());
        intent.putExtra(CAR_NUMBER, info.getCarNumber());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_editor);
        // A missing extra falls back to id 0, which is then used for the load and the save as it
        // is.
        mCarId = getIntent().getIntExtra(CAR_ID, 0);
        updateTitleInfoWithBack(null, R.string.car_properties);
        // getSupportActionBar is null when the activity has no support action bar, and the car
        // number subtitle is then skipped.
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(getIntent().getStringExtra(CAR_NUMBER));

        llCarProperties = findViewById(R.id.llCarProperties);
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        new AsyncJob.Builder<CarProperties>()
                .withProgress(this, R.string.Load)
                .doWork(() -> HttpServerManager.GetInstance().getCarProperties(mCarId))
                .onSuccess(this::showProperties)
                .onFailure(ex -> AlertMessage.show(this, ex.getMessage()))
                .buildAndExecute();
    }

    /**
     * A null answer leaves mProperties unset, so save does nothing afterwards.
     */
    private void showProperties(CarProperties properties) {
        if (properties == null) {
            AlertMessage.show(this, getString(R.string.msg_EmptyServerResponse));
            return;
        }
        mProperties = properties;
        ((TextView) findViewById(R.id.tvPropertySetName)).setText(properties.getPropertySetName());

        // Rows from any earlier load are removed first, so each property appears once.
        llCarProperties.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Property property : properties.getPropertyList()) {
            View row = inflater.inflate(R.layout.item_car_property, llCarProperties, false);
            String name = property.getPropertyName();
            ((TextView) row.findViewById(R.id.tvPropertyName)).setText(property.isPropertyRequired() ? name + " *" : name);
            bindValues(row.findViewById(R.id.spnrPropertyValue), property);
            llCarProperties.addView(row);
        }
    }

    /**
     * Row 0 is the not-set entry, so value i sits at row i + 1. For example, with value ids 7 and
     * 9 and a selected id of 9, the rows are NotSet, 7's text and 9's text, and row 2 is
     * preselected. A selected id that matches no value leaves row 0.
     */
    private void bindValues(Spinner spinner, Property property) {
        QueryList<PropertyValue> values = property.getValues();
        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.NotSet));
        int selected = 0;
        for (int i = 0; i < values.size(); i++) {
            rows.add(values.get(i).getValue());
            // If several values share the selected id, the last one wins, because the loop keeps
            // overwriting selected.
            if (values.get(i).getValueId() == property.getSelectedValueId())
                selected = i + 1;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The row is set before the listener is attached. The spinner can still report its initial
        // selection once laid out, and that writes back the same id, or NOT_SELECTED when row 0 is
        // shown.
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the row back to a value: row 0 becomes NOT_SELECTED and row n becomes
                // the id of value n − 1.
                property.setSelectedValueId(position == 0 ? NOT_SELECTED : values.get(position - 1).getValueId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void save() {
        // Nothing can be saved until showProperties has stored a loaded set.
        if (mProperties == null) return;

        final CarProperties forSave;
        try {
            forSave = mProperties.getPropertiesForSave();
        } catch (IllegalArgumentException ex) {
            // A required property has no value.
            AlertMessage.show(this, ex.getMessage());
            return;
        }

        new AsyncJob.Builder<Boolean>()
                .withProgress(this, null)
                .doWork(() -> HttpServerManager.GetInstance().saveCarProfile(mCarId, forSave))
                .onSuccess(saved -> {
                    // A null or false answer counts as not saved. The screen stays open so the
                    // driver can try again.
                    if (saved != null && saved) {
                        ToastHelper.showShort(getString(R.string.success_save));
                        finish();
                    } else {
                        AlertMessage.show(this, getString(R.string.car_properties_not_saved));
                    }
                })
                .onFailure(ex -> AlertMessage.show(this, ex.getMessage()))
                .buildAndExecute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen without saving, the same as btnClose.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
