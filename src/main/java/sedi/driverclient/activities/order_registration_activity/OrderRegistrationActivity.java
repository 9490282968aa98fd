/*
 * Registers a new order from the driver's side. On creation the screen reads the current location
 * and shows it in the start-address field. On the registration tap it builds a
 * DriverOrderRegistration from the typed customer name and phone, that location, and a status
 * chosen by the radio group. The request runs through AsyncJob with a progress indicator and
 * ServerProxy: a true result closes the screen, while a false result or an error shows an alert
 * and keeps the form open. mLatLong carries the location from onCreate to the submit step.
 */
package sedi.driverclient.activities.order_registration_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.geo_location.LocationService;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.objects.DriverOrderRegistration;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;

public class OrderRegistrationActivity extends AppCompatActivity {

    private static final int LAYOUT_RES = R.layout.activity_order_registration;

    @BindView(R.id.etCustomerName)
    EditText etCustomerName;
    @BindView(R.id.etCustomerPhone)
    EditText etCustomerPhone;
    @BindView(R.id.etStartAddress)
    EditText etStartAddress;
    @BindView(R.id.rgStatus)
    RadioGroup rgStatus;

    @BindView(R.id.btnRegistration)
    Button btnRegistration;

    /**
     * Last location read by updateCurrentPlace. This is the value sent with the order; the
     * start-address text field only displays it.
     */
    private LatLong mLatLong;

    /**
     * Builds the explicit intent used to open this screen; no extras are attached.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, OrderRegistrationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_RES);
        ButterKnife.bind(this);

        updateActivityLayoutParams();

        // The location service is set up with this activity before updateCurrentPlace reads the
        // position through LocationService.me().
        LocationService.with(this);
        updateCurrentPlace();
    }

    private void updateActivityLayoutParams() {
        // Stretches the window to the full screen width and lets its height follow the content, so
        // the layout decides the form's height rather than the window's default attributes.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    @OnClick(R.id.btnClose)
    public void onButtonCloseClick() {
        finish();
    }

    /**
     * New order registration
     */
    @OnClick(R.id.btnRegistration)
    public void onRegistrationClick() {
        // Disabled before the request starts so a second tap cannot send the same order twice; the
        // success and failure callbacks both re-enable it.
        setRegistrationButtonEnabled(false);

        // Defaults to InWay and becomes Execute only when rbWorkExecuting is checked, so an empty
        // selection also yields InWay.
        OrderStatus status = OrderStatus.InWay;
        if (isWorkStatusChecked()) {
            status = OrderStatus.Execute;
        }
        String customerName = etCustomerName.getText().toString();
        String customerPhone = etCustomerPhone.getText().toString();

        DriverOrderRegistration order = new DriverOrderRegistration(customerName, customerPhone, mLatLong, status);
        registerNewOrder(order);
    }

    private void setRegistrationButtonEnabled(boolean enable) {
        btnRegistration.setEnabled(enable);
    }

    private void registerNewOrder(DriverOrderRegistration order) {

        // The server call yields a Boolean. True finishes the screen, false shows the bad_request
        // alert and keeps the form, and a thrown error shows its message.
        new AsyncJob.Builder<Boolean>()
                .withProgress(this, R.string.registration_order)
                .doWork(() -> ServerProxy.GetInstance().RegisterNewOrder(order))
                .onSuccess(result -> {
                    setRegistrationButtonEnabled(true);
                    if (result) {
                        finish();
                    } else {
                        AlertMessage.show(this, R.string.bad_request);
                    }
                })
                .onFailure(error -> {
                    setRegistrationButtonEnabled(true);
                    AlertMessage.show(this, error.getMessage());
                })
                .buildAndExecute();
    }

    /**
     * Reads the current position. If LatLong reports it invalid, an alert offers Repeat, which
     * calls this method again for a fresh read, or Close, which finishes the screen, so the form
     * stays open only with a valid location. A valid position is written to the start-address
     * field as its toString text.
     */
    public void updateCurrentPlace() {
        mLatLong = LocationService.me().getLocation().getLatLong();
        if (!mLatLong.isValid()) {

            AlertMessage.show(this,
                    "Incorrect location error",
                    null,
                    true,
                    new UserChoiseListener() {
                        @Override
                        public void OnOkClick() {
                            updateCurrentPlace();
                        }

                        @Override
                        public void onCancelClick() {
                            finish();
                        }
                    },
                    new int[]{R.string.Repeat, R.string.Close});
        } else {
            etStartAddress.setText(mLatLong.toString());
        }
    }

    public boolean isWorkStatusChecked() {
        // With no radio button checked the id is -1, so this returns false.
        return rgStatus.getCheckedRadioButtonId() == R.id.rbWorkExecuting;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language stored under the LANGUAGE preference before the
        // activity attaches, so this screen's resources and strings resolve in that language.
        String lang = Prefs.getString("LANGUAGE");
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
    }
}
