/*
 * Edits the driver's order filter and saves it to the server. onCreate first shows the filter last
 * kept in MainViewManager. loadFilter then asks the server, and showFilter puts the reply over it.
 * The cost limits of all five tariff groups live in mCosts, while the three cost fields show only
 * the group in mShownTariff. keepShownCosts therefore has to copy the fields back into the map
 * before another group is shown or the filter is built. saveFilter builds a MobileDriverFilter
 * from the fields and the map and sends it. On a true reply it stores the filter in
 * MainViewManager and closes the screen.
 */
package sedi.driverclient.activities.driver_filter_activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.EnumMap;
import java.util.Map;

import ru.taxioptimal.driver.R;

import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.orders.MobileOrderPaymentType;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.MobileDriverFilter;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * The driver's own order filter kept on the server: payment type, seats, own group only, the
 * largest withholding percent, the distance to the order and, per tariff group, the cost limits.
 * The cost fields show the group picked in the tariff spinner; each group keeps its edits while
 * another one is shown.
 */
public class DriverFilterActivity extends BaseActivity {
    /**
     * Cached once so onItemSelected can turn a spinner position into a group. Position N is the
     * N-th constant, so the tariff spinner rows must stay in enum order.
     */
    private static final TariffType[] TARIFF_TYPES = TariffType.values();

    private EditText etMaxPercent;
    private EditText etMinimumSeatCount;
    private EditText etMaxDistanceToOrder;
    private EditText etMinCost;
    private EditText etIncludedKm;
    private EditText etKmCost;
    private CheckBox cbOwnGroupOnly;
    private CheckBox cbDisallowOptimalTariff;
    private Spinner spnrPaymentType;
    private Spinner spnrTariffType;

    /**
     * The server's id of this filter. It stays 0 until showFilter receives a filter, and
     * saveFilter sends it back unchanged.
     */
    private int mDriverFilterId;
    /**
     * Filled by showFilter and by keepShownCosts. An EnumMap iterates in enum order, so saveFilter
     * sends the groups as All, City, Intercity, Transfer, Rent.
     */
    private final Map<TariffType, FilterCostDetail> mCosts = new EnumMap<>(TariffType.class);
    /**
     * keepShownCosts writes the cost fields under this key, so it must only change together with
     * the fields; showCosts sets both.
     */
    private TariffType mShownTariff = TariffType.All;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_filter);
        updateTitleInfoWithBack(null, R.string.Filters);
        initUiElements();

        // The filter of the last login shows at once; the server's current one replaces it.
        MobileDriverFilter known = MainViewManager.GetInstance().getDriverFilter();
        if (known != null)
            showFilter(known);
        loadFilter();
    }

    private void initUiElements() {
        etMaxPercent = findViewById(R.id.etMaxPercent);
        etMinimumSeatCount = findViewById(R.id.etMinimumSeatCount);
        etMaxDistanceToOrder = findViewById(R.id.etMaxDistanceToOrder);
        etMinCost = findViewById(R.id.etMinCost);
        etIncludedKm = findViewById(R.id.etIncludedKm);
        etKmCost = findViewById(R.id.etKmCost);
        cbOwnGroupOnly = findViewById(R.id.cbOwnGroupOnly);
        cbDisallowOptimalTariff = findViewById(R.id.cbDisallowOptimalTariff);
        spnrPaymentType = findViewById(R.id.spnrPaymentType);
        spnrTariffType = findViewById(R.id.spnrTariffType);

        // Rows in MobileOrderPaymentType index order (GetIndex).
        spnrPaymentType.setAdapter(createAdapter(new String[]{
                getString(R.string.All),
                getString(R.string.payment_type_cash),
                getString(R.string.payment_type_cashless)}));
        // Rows in TariffType order.
        spnrTariffType.setAdapter(createAdapter(new String[]{
                getString(R.string.tariff_type_all),
                getString(R.string.tariff_type_city),
                getString(R.string.tariff_type_intercity),
                getString(R.string.tariff_type_transfer),
                getString(R.string.tariff_type_rent)}));
        spnrTariffType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Must run before showCosts. keepShownCosts stores under mShownTariff, which
                // showCosts replaces, so the other order would drop the edits of the group being
                // left.
                keepShownCosts();
                showCosts(TARIFF_TYPES[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(v -> saveFilter());
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private ArrayAdapter<String> createAdapter(String[] rows) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * The callback hides the progress dialog in every case. On an error, or on a null filter, the
     * fields keep what onCreate showed.
     */
    private void loadFilter() {
        ProgressDialogHelper.show(this, R.string.Load);
        ServerProxy.GetInstance().GetDriverFilter((error, filter) -> {
            ProgressDialogHelper.hide();
            if (error != null) {
                AlertMessage.show(this, error.getMessage());
                return;
            }
            if (filter != null)
                showFilter(filter);
        });
    }

    /**
     * Replaces every field and all five map entries, so unsaved edits of any group are lost when
     * the server's reply arrives. A null payment type shows as All, and a null distance as an
     * empty field.
     */
    private void showFilter(MobileDriverFilter filter) {
        mDriverFilterId = filter.DriverFilterId;
        etMaxPercent.setText(String.valueOf(filter.getMaxPercentForOrder()));
        etMinimumSeatCount.setText(String.valueOf(filter.MinimumSeatCount));
        Integer maxDistance = filter.getMaxDistanceToOrder();
        etMaxDistanceToOrder.setText(maxDistance == null ? "" : String.valueOf(maxDistance));
        cbOwnGroupOnly.setChecked(filter.GetOrderOnlyDriverGorup);
        cbDisallowOptimalTariff.setChecked(filter.isDisallowOptimalTariff());
        MobileOrderPaymentType paymentType = filter.PaymentType == null ? MobileOrderPaymentType.All : filter.PaymentType;
        spnrPaymentType.setSelection(paymentType.GetIndex());

        // A getter that returns null leaves null under its group; showCosts then shows that group
        // with empty cost fields.
        mCosts.put(TariffType.All, filter.getAll());
        mCosts.put(TariffType.City, filter.getCity());
        mCosts.put(TariffType.Intercity, filter.getIntercity());
        mCosts.put(TariffType.Transfer, filter.getTransfer());
        mCosts.put(TariffType.Rent, filter.getRent());
        // Redraws the group the driver had picked, not All, so a late server reply doesn't move
        // the tariff spinner's content away from its selection.
        showCosts(mShownTariff);
    }

    private void showCosts(TariffType type) {
        mShownTariff = type;
        FilterCostDetail costs = mCosts.get(type);
        etMinCost.setText(costs == null ? "" : String.valueOf(costs.getMinCost()));
        etIncludedKm.setText(costs == null ? "" : String.valueOf(costs.getIncluded()));
        etKmCost.setText(costs == null ? "" : String.valueOf(costs.getKmCost()));
    }

    /**
     * Replaces the shown group's entry with a new FilterCostDetail parsed from the three fields;
     * nothing is merged with the old entry.
     */
    private void keepShownCosts() {
        mCosts.put(mShownTariff, new FilterCostDetail(
                Utils.parseInt(etMinCost.getText().toString()),
                Utils.parseInt(etIncludedKm.getText().toString()),
                Utils.parseInt(etKmCost.getText().toString()),
                mShownTariff));
    }

    private void saveFilter() {
        final MobileDriverFilter filter;
        try {
            // Stores the group on screen first, so its latest edits reach the filter; without this
            // the map would hold that group as it was before editing.
            keepShownCosts();
            // The payment spinner position goes back through GetMobileOrderPaymentType, matching
            // the GetIndex row order set up in initUiElements.
            filter = new MobileDriverFilter(
                    mDriverFilterId,
                    new QueryList<>(mCosts.values()),
                    Utils.parseInt(etMinimumSeatCount.getText().toString()),
                    cbOwnGroupOnly.isChecked(),
                    MobileOrderPaymentType.GetMobileOrderPaymentType(spnrPaymentType.getSelectedItemPosition()),
                    Utils.parseInt(etMaxDistanceToOrder.getText().toString()),
                    cbDisallowOptimalTariff.isChecked());
            // Set after construction but still inside the try, so a bad percent also ends in the
            // wrong-number alert and nothing is sent.
            filter.setMaxPercentForOrder(Utils.parseInt(etMaxPercent.getText().toString()));
        } catch (NumberFormatException ex) {
            AlertMessage.show(this, R.string.filter_wrong_number);
            return;
        }

        try {
            ProgressDialogHelper.show(this, R.string.Saving);
            // Only a reply equal to Boolean.TRUE counts as saved; null or false shows
            // filter_not_saved. On success the filter goes to MainViewManager, so the next
            // onCreate shows it before the server replies.
            ServerProxy.GetInstance().SaveDriverFilter(filter, (error, saved) -> {
                ProgressDialogHelper.hide();
                if (error != null) {
                    AlertMessage.show(this, error.getMessage());
                } else if (Boolean.TRUE.equals(saved)) {
                    MainViewManager.GetInstance().setDriverFilter(filter);
                    ToastHelper.showShort(getString(R.string.SettingSaveSuccess));
                    finish();
                } else {
                    AlertMessage.show(this, R.string.filter_not_saved);
                }
            });
        } catch (Exception ex) {
            // Reached only if SaveDriverFilter throws before its callback runs, so the dialog
            // shown just above is hidden here.
            ProgressDialogHelper.hide();
            ToastHelper.showError(ex);
        }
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
