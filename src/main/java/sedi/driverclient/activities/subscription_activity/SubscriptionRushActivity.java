/*
 * Edits one rush subscription and sends it to the server. onCreate takes the subscription named by
 * the "id" extra from SubscriptionManager, or starts a new one that is turned on and covers all
 * source systems. showSubscription fills the fields from it, and save writes the checked values
 * back into that same object. save sends it through ChangeMobileDriverSubscriptionForOrder in an
 * AsyncAction. On success it adds the subscription to SubscriptionManager and closes. getIntent
 * opens the screen for a new subscription only while SubscriptionManager reports no rush
 * subscription.
 */
package sedi.driverclient.activities.subscription_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.geo_location.LocationService;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.objects.Driver;
import sedi.android.subscription.DriverSubscriptionForOrderSourceSystem;
import sedi.android.subscription.DriverSubscriptionForOrderType;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.subscription.SubscriptionManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.Utils;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * Editor of the rush subscription: orders that start within the given minutes inside the given
 * radius around the driver's current place, at or above the given prices. A driver has at most one
 * rush subscription; with the extra "id" the existing one is edited.
 */
public class SubscriptionRushActivity extends BaseActivity {
    /**
     * getIntent never sets this extra, so a screen opened through it always starts a new
     * subscription.
     */
    private static final String ID = "id";

    private CheckBox cbEnableSubscription;
    private CheckBox cbOwnerGroupOnly;
    private Spinner snSubscriptionSystem;
    private EditText etMinutesToOrder;
    private EditText etRadiusFrom;
    private EditText etMinimalCost;
    private EditText etIncludedKm;
    private EditText etNextKmCost;
    private EditText etMinuteCost;
    private EditText etMaxPercentForOrder;

    private MobileDriverSubscriptionForOrder mSubscription;

    /**
     * Intent for a new rush subscription, or null when the driver already has one.
     */
    public static Intent getIntent(Context context) {
        // Returns null instead of an Intent so the caller can explain the refusal;
        // SubscriptionListActivity shows HaveOnlyOneRush.
        if (SubscriptionManager.GetInstance().HaveRushSubscription())
            return null;
        return new Intent(context, SubscriptionRushActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_rush);
        updateTitleInfoWithBack(R.drawable.ic_calendar, R.string.rush_subscription);

        int id = getIntent().getIntExtra(ID, 0);
        // An id of 0 or less, or one SubscriptionManager doesn't know, falls back to a new
        // subscription.
        mSubscription = id > 0 ? SubscriptionManager.GetInstance().GetSubscriptionById(id) : null;
        if (mSubscription == null) {
            mSubscription = new MobileDriverSubscriptionForOrder();
            mSubscription.TurnedOn = true;
            mSubscription.SourceSystem = DriverSubscriptionForOrderSourceSystem.All;
        }

        initUiElements();
        showSubscription();
    }

    private void initUiElements() {
        cbEnableSubscription = findViewById(R.id.cbEnableSubscription);
        cbOwnerGroupOnly = findViewById(R.id.sn_cbOwnerGroupOnly);
        snSubscriptionSystem = findViewById(R.id.snSubscriptionSystem);
        etMinutesToOrder = findViewById(R.id.etMinutesToOrder);
        etRadiusFrom = findViewById(R.id.etRadiusFrom);
        etMinimalCost = findViewById(R.id.etMinimalCost);
        etIncludedKm = findViewById(R.id.etIncludeKm);
        etNextKmCost = findViewById(R.id.etNextKmCost);
        etMinuteCost = findViewById(R.id.etMinuteCost);
        etMaxPercentForOrder = findViewById(R.id.etMaxPercentForOrder);

        // Rows in DriverSubscriptionForOrderSourceSystem order, as in SubscriptionPrelimActivity.
        ArrayAdapter<String> systemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.AllSystem), getString(R.string.OnlySedi)});
        systemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snSubscriptionSystem.setAdapter(systemAdapter);

        findViewById(R.id.btnSaveSubscription).setOnClickListener(v -> save());
    }

    private void showSubscription() {
        MobileDriverSubscriptionForOrder s = mSubscription;
        cbEnableSubscription.setChecked(s.TurnedOn);
        cbOwnerGroupOnly.setChecked(s.OwnGroupOnly);
        // The spinner position equals the enum ordinal, and a null source system shows row 0; save
        // maps the position back through values().
        snSubscriptionSystem.setSelection(s.SourceSystem == null ? 0 : s.SourceSystem.ordinal());
        // A minute count of 0 or less shows an empty field rather than "0". A null radius also
        // shows empty, while the costs show even when they are zero.
        etMinutesToOrder.setText(s.MinutesToOrder > 0 ? String.valueOf(s.MinutesToOrder) : "");
        etRadiusFrom.setText(s.Radius == null ? "" : String.valueOf(s.Radius));
        etMinimalCost.setText(String.valueOf(s.MinCost));
        etIncludedKm.setText(String.valueOf(s.KmIncludedInMinCost));
        etNextKmCost.setText(String.valueOf(s.KilometerCost));
        etMinuteCost.setText(String.valueOf(s.MinuteCost));
        etMaxPercentForOrder.setText(String.valueOf(s.getMaxPercentForOrder()));
    }

    private void save() {
        final int minutes;
        final double radius;
        final int minCost, includedKm, kmCost, minuteCost, maxPercent;
        try {
            minutes = Utils.parseInt(etMinutesToOrder.getText().toString());
            // The comma is replaced so that input such as "2,5" parses as 2.5.
            radius = Utils.parseDouble(etRadiusFrom.getText().toString().replace(",", "."));
            minCost = Utils.parseInt(etMinimalCost.getText().toString());
            includedKm = Utils.parseInt(etIncludedKm.getText().toString());
            kmCost = Utils.parseInt(etNextKmCost.getText().toString());
            minuteCost = Utils.parseInt(etMinuteCost.getText().toString());
            maxPercent = Utils.parseInt(etMaxPercentForOrder.getText().toString());
        } catch (NumberFormatException ex) {
            ToastHelper.showLong(getString(R.string.filter_wrong_number));
            return;
        }
        // Only minutes and radius have to be positive; the costs and the percent are taken as they
        // parse, zero included.
        if (minutes <= 0) {
            ToastHelper.showLong(getString(R.string.msg_MinutesToOrderNotNull));
            etMinutesToOrder.requestFocus();
            return;
        }
        if (radius <= 0) {
            ToastHelper.showLong(getString(R.string.msg_RadiusNotBuNull));
            etRadiusFrom.requestFocus();
            return;
        }

        // The object is written only after every check has passed, so invalid input leaves
        // mSubscription as it was shown.
        final MobileDriverSubscriptionForOrder s = mSubscription;
        s.DriverId = Driver.me().getDriverId();
        s.Type = DriverSubscriptionForOrderType.Rush;
        s.MinutesToOrder = minutes;
        s.Radius = radius;
        s.MinCost = minCost;
        s.KmIncludedInMinCost = includedKm;
        s.KilometerCost = kmCost;
        s.MinuteCost = minuteCost;
        s.setMaxPercentForOrder(maxPercent);
        s.TurnedOn = cbEnableSubscription.isChecked();
        s.OwnGroupOnly = cbOwnerGroupOnly.isChecked();
        // The position indexes the enum directly, so position 1 picks the second constant; the
        // spinner rows must keep enum order.
        s.SourceSystem = DriverSubscriptionForOrderSourceSystem.values()[snSubscriptionSystem.getSelectedItemPosition()];
        // Rush orders are searched around where the driver is now.
        s.AddressString = "";
        // The search starts from the driver's current location, and AddressString is cleared, so
        // no address is sent with it.
        s.CoordinateToSearchFrom = LocationService.me().getLocation().getLatLong();

        ProgressDialogHelper.show(this, R.string.Saving);
        // The server call runs in the first lambda; the second gets its error or result, hides the
        // dialog and shows any error as a long toast.
        AsyncAction.run(() -> {
            ServerProxy.GetInstance().ChangeMobileDriverSubscriptionForOrder(s.DriverId, s);
            return null;
        }, (error, result) -> {
            ProgressDialogHelper.hide();
            if (error != null) {
                ToastHelper.showLong(error.toString());
                return;
            }
            // Kept at once, so that a second rush subscription can't be started before the
            // server's list arrives.
            SubscriptionManager.GetInstance().AddSubscription(s);
            ToastHelper.showShort(getString(R.string.SubscriptionSaveSuccess));
            finish();
        });
    }

    /**
     * The home button closes without saving; nothing is sent to the server.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
