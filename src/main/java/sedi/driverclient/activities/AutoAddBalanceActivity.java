/*
 * Lets the user set or clear a minimum balance level kept in the preference
 * "MIN_LEVEL_BALANCE_FOR_AUTO_ADD". One button toggles the mode: while the field is editable it
 * validates the entered number and saves it, otherwise it clears the saved value. Both paths show
 * a progress dialog, wait one second on a background task and then update the preference and views
 * on the main thread. The field's enabled state is what records which mode the screen is in.
 */
package sedi.driverclient.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class AutoAddBalanceActivity extends BaseActivity {
    public final static int LAYOUT_RES_ID = R.layout.activity_auto_add_balance;

    EditText etMinBalanceLevel;
    Button btnAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_add_balance);
        updateLocale();

        updateTitleInfoWithBack(null, R.string.auto_add_balance);

        initUiElements();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initUiElements() {
        etMinBalanceLevel = findViewById(R.id.etMinBalanceLevel);
        btnAction = findViewById(R.id.btnAction);
        btnAction.setOnClickListener(view -> onBtnActionClick());

        // A saved level above 0 opens the screen in disconnect mode with the field locked; a saved
        // 150 is shown as "150.0" because String.valueOf formats the double.
        if (getSavedMinLevelBalance() > 0) {
            btnAction.setText(R.string.Disconnect);
            etMinBalanceLevel.setText(String.valueOf(getSavedMinLevelBalance()));
            etMinBalanceLevel.setEnabled(false);
        }
    }

    private void onBtnActionClick() {
        // An enabled field means no level is active yet; a disabled one means the saved level is
        // on display.
        if (etMinBalanceLevel.isEnabled()) {
            String strValue = etMinBalanceLevel.getText().toString();
            if (strValue.isEmpty()) {
                AlertMessage.show(this, R.string.msg_autoAddBalanceMinLevelBalanceIncorrect);
                etMinBalanceLevel.requestFocus();
            } else {
                try {
                    // Non-numeric input throws here. It is reported like the empty case by the
                    // catch below.
                    final double value = Double.parseDouble(strValue);
                    // Zero and negative numbers, such as "0" or "-5", are rejected the same way as
                    // an empty field.
                    if (value <= 0) {
                        AlertMessage.show(this, R.string.msg_autoAddBalanceMinLevelBalanceIncorrect);
                        etMinBalanceLevel.requestFocus();
                    } else {
                        ProgressDialogHelper.show(this, R.string.SendQuery);

                        // The background task only waits a second; the preference and views change
                        // afterwards inside runInMainThread because views must be touched on the
                        // main thread.
                        AsyncAction.run(() -> {
                            Thread.sleep(1000);
                            ProgressDialogHelper.hide();
                            AsyncAction.runInMainThread(() -> {
                                // The level is saved only after the delay, and the screen then
                                // switches to the same disconnect mode initUiElements sets up on
                                // the next opening.
                                Prefs.setValue("MIN_LEVEL_BALANCE_FOR_AUTO_ADD", value);
                                btnAction.setText(R.string.Disconnect);
                                etMinBalanceLevel.setEnabled(false);
                            });

                            return null;
                        });
                    }
                } catch (NumberFormatException ex) {
                    AlertMessage.show(this, R.string.msg_autoAddBalanceMinLevelBalanceIncorrect);
                    etMinBalanceLevel.requestFocus();
                } catch (Exception ex) {
                    LogUtil.log(ex);
                }
            }
        } else {
            try {
                ProgressDialogHelper.show(this, R.string.SendQuery);
                AsyncAction.run(() -> {
                    Thread.sleep(1000);
                    ProgressDialogHelper.hide();
                    AsyncAction.runInMainThread(() -> {
                        etMinBalanceLevel.setText("");
                        etMinBalanceLevel.setEnabled(true);
                        btnAction.setText(R.string.activate);
                        // Storing "0" makes getSavedMinLevelBalance return 0, so the next opening
                        // starts in activate mode.
                        Prefs.setValue("MIN_LEVEL_BALANCE_FOR_AUTO_ADD", "0");
                    });
                    return null;
                });
            } catch (Exception ex) {
                LogUtil.log(ex);
            }

        }
    }

    /**
     * A missing or unparsable value is logged and read as 0, which the screen treats as no active
     * level.
     */
    private double getSavedMinLevelBalance() {
        String value = Prefs.getString("MIN_LEVEL_BALANCE_FOR_AUTO_ADD");
        double minLevelBalance = 0;
        try {
            minLevelBalance = Double.parseDouble(value);
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
        return minLevelBalance;
    }
}
