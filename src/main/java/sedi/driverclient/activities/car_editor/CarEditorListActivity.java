/*
 * Lists the driver's cars through a CarEditorManager, which owns the list, and a CarEditorAdapter,
 * which displays it. The manager's change callback refreshes the adapter after each load, addition
 * or removal. Adding a car asks for its number in a dialog and, once the server creates it, opens
 * CarEditorActivity for the new car.
 */
package sedi.driverclient.activities.car_editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taxioptimal.driver.R;

import sedi.android.ui.AlertMessage;
import sedi.android.ui.adapters.CarEditorAdapter;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * The driver's cars: each can be edited or removed, and a new car can be added by its number (its
 * properties are edited right after).
 */
public class CarEditorListActivity extends BaseActivity {
    private CarEditorManager mManager;
    private CarEditorAdapter mAdapter;

    public static Intent getIntent(Context context) {
        return new Intent(context, CarEditorListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_editor_list);
        updateTitleInfoWithBack(null, R.string.Cars);

        // The callback reads mAdapter, which is assigned on the next line. The manager calls it
        // only from request callbacks, and mAdapter is set before loadCars starts the first
        // request.
        mManager = new CarEditorManager(() -> mAdapter.notifyDataSetChanged());
        mAdapter = new CarEditorAdapter(mManager);

        RecyclerView rvCars = findViewById(R.id.rvCars);
        rvCars.setLayoutManager(new LinearLayoutManager(this));
        rvCars.setAdapter(mAdapter);

        findViewById(R.id.btnAddCar).setOnClickListener(v -> showAddCarDialog());
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        // The first load starts only after the adapter is attached, so its result has somewhere to
        // show.
        mManager.loadCars(this);
    }

    private void showAddCarDialog() {
        final EditText etCarNumber = new EditText(this);
        // The keyboard capitalises every character typed.
        etCarNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etCarNumber.setHint(R.string.car_number_hint);

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_car)
                .setView(etCarNumber)
                .setPositiveButton(R.string.Save, (dialog, which) -> {
                    // Surrounding spaces are trimmed. A blank number shows a warning and sends no
                    // request, while the button still closes the dialog.
                    String carNumber = etCarNumber.getText().toString().trim();
                    if (carNumber.isEmpty()) {
                        AlertMessage.show(this, R.string.empty_car_number);
                        return;
                    }
                    // The manager adds the new car to the shared list and refreshes it before the
                    // editor opens.
                    mManager.addCar(this, carNumber, car -> startActivity(CarEditorActivity.getIntent(this, car)));
                })
                .setNegativeButton(R.string.Cancel, null)
                .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
