/*
 * Builds a single-choice list of five filter modes; picking a row dismisses the list and either
 * builds a fixed DisplayFilters or, for the individual mode, opens an editor whose fields start
 * from the last saved individual filter. Every path that changes the filter ends in apply, which
 * passes the chosen filter to the one BourseManager holds, persists it with the row index,
 * refreshes the bourse adapter and sends the same values to the server on a background job. The
 * stored index preselects a row only while the current filter is enabled.
 */
package sedi.driverclient.dialogs.DisplayFilters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.objects.Driver;
import sedi.android.objects.server_objects.MobileOrderDisplayFilters;
import sedi.android.utils.BourseManager;
import sedi.android.utils.DisplayFilters;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;

/**
 * Picks how the bourse list is filtered: everything, rush only, preliminary only, the driver's own
 * (individual) filter, or the best orders. The choice's index is kept in ITEM_POSITION, the
 * filter itself in DISPLAY_FILTER (the individual one also in DISPLAY_FILTER_INDIVIDUAL, so it can
 * be picked again), and the server is told the filter in force.
 */
public class DisplayFiltersListDialog {
    /**
     * These indices must match the order of the items array built in show, because the switch maps
     * the tapped position straight to a mode.
     */
    private static final int ITEM_OFF = 0;
    private static final int ITEM_RUSH = 1;
    private static final int ITEM_PRELIMINARY = 2;
    private static final int ITEM_INDIVIDUAL = 3;
    /** MainViewManager stores this index when it turns the best orders on. */
    private static final int ITEM_BEST = 4;

    private final Activity mActivity;

    public DisplayFiltersListDialog(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        String[] items = new String[]{
                mActivity.getString(R.string.display_filter_off),
                mActivity.getString(R.string.display_filter_rush),
                mActivity.getString(R.string.display_filter_preliminary),
                mActivity.getString(R.string.display_filter_individual),
                mActivity.getString(R.string.best_orders_format, DisplayFilters.BEST_DISTANCE_KM)};
        // A disabled filter always preselects Off, whatever index was stored: a stored 2 with the
        // filter disabled gives 0.
        int selected = BourseManager.getInstance().getDisplayFilters().isEnabled() ? Prefs.getInt("ITEM_POSITION") : ITEM_OFF;
        // A stored value outside 0..4 falls back to Off, so setSingleChoiceItems only gets a valid
        // position.
        if (selected < 0 || selected >= items.length)
            selected = ITEM_OFF;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.display_filters)
                .setSingleChoiceItems(items, selected, (dialog, which) -> {
                    // The list closes first, so choosing the individual mode replaces it with the
                    // editor instead of stacking both.
                    dialog.dismiss();
                    switch (which) {
                        case ITEM_RUSH:
                            // Only the order type is set; the zero radius, times and holding leave
                            // those limits off.
                            apply(new DisplayFilters(0, OrderType.Rush.name(), 0, 0, 0, false, true), which);
                            break;
                        case ITEM_PRELIMINARY:
                            apply(new DisplayFilters(0, OrderType.Preliminary.name(), 0, 0, 0, false, true), which);
                            break;
                        case ITEM_INDIVIDUAL:
                            // apply is not called here; only the editor's Save does, so cancelling
                            // the editor keeps the previous filter in force.
                            showIndividualFilter();
                            break;
                        case ITEM_BEST:
                            // Best orders use an empty type and the sixth constructor flag set,
                            // the only preset that sets it.
                            apply(new DisplayFilters(0, "", 0, 0, 0, true, true), which);
                            break;
                        default:
                            // Covers ITEM_OFF and any other position, and always stores ITEM_OFF
                            // as the index.
                            apply(new DisplayFilters(0, "", 0, 0, 0, false, false), ITEM_OFF);
                            break;
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Edits the individual filter, starting from the one saved last. Empty or unreadable fields
     * count as 0, which turns that limit off.
     */
    private void showIndividualFilter() {
        String json = Prefs.getString("DISPLAY_FILTER_INDIVIDUAL");
        DisplayFilters filter = TextUtils.isEmpty(json) ? new DisplayFilters() : new Gson().fromJson(json, DisplayFilters.class);

        View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_display_filter, null);
        EditText etRadius = view.findViewById(R.id.etDisplayFilterRadius);
        EditText etMinTime = view.findViewById(R.id.etDisplayFilterMinTime);
        EditText etMaxTime = view.findViewById(R.id.etDisplayFilterMaxTime);
        EditText etMaxHolding = view.findViewById(R.id.etDisplayFilterMaxHolding);
        RadioGroup rgType = view.findViewById(R.id.rgDisplayFilterType);

        // Values of zero or less show as an empty field, and number turns an empty field back into
        // 0 on Save.
        etRadius.setText(filter.getRadius() > 0 ? String.valueOf(filter.getRadius()) : "");
        etMinTime.setText(filter.getMinTimeToOrder() > 0 ? String.valueOf(filter.getMinTimeToOrder()) : "");
        etMaxTime.setText(filter.getMaxTimeToOrder() > 0 ? String.valueOf(filter.getMaxTimeToOrder()) : "");
        etMaxHolding.setText(filter.getMaxHoldingPercent() > 0 ? String.valueOf(filter.getMaxHoldingPercent()) : "");
        // Any other type, including the empty string, selects All.
        if (OrderType.Rush.name().equals(filter.getType()))
            rgType.check(R.id.rbDisplayFilterRush);
        else if (OrderType.Preliminary.name().equals(filter.getType()))
            rgType.check(R.id.rbDisplayFilterPreliminary);
        else
            rgType.check(R.id.rbDisplayFilterAll);

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.display_filter_individual)
                .setView(view)
                .setPositiveButton(R.string.Save, (dialog, which) -> {
                    int checked = rgType.getCheckedRadioButtonId();
                    // All maps to the empty type, the same value Off and best orders use.
                    String type = checked == R.id.rbDisplayFilterRush ? OrderType.Rush.name()
                            : checked == R.id.rbDisplayFilterPreliminary ? OrderType.Preliminary.name() : "";
                    // number gives a float; the radius is widened to double, the rest truncated
                    // toward zero, so "12.7" minutes becomes 12.
                    DisplayFilters individual = new DisplayFilters(
                            (double) number(etRadius), type, (int) number(etMinTime), (int) number(etMaxTime),
                            (int) number(etMaxHolding), false, true);
                    // Saved under its own key before apply, so the next edit starts from it even
                    // after another mode is picked.
                    individual.save("DISPLAY_FILTER_INDIVIDUAL");
                    apply(individual, ITEM_INDIVIDUAL);
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Accepts a comma as the decimal separator and clamps negatives: " 2,5" gives 2.5, "-3" gives
     * 0, and an empty or non-numeric field throws NumberFormatException and gives 0.
     */
    private static float number(EditText editText) {
        try {
            return Math.max(0, Float.parseFloat(editText.getText().toString().trim().replace(",", ".")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Puts the filter in force for the bourse list and sends it to the server.
     */
    private void apply(DisplayFilters filter, int item) {
        // The new values go into the filter object BourseManager already holds, which is then
        // saved under DISPLAY_FILTER.
        DisplayFilters current = BourseManager.getInstance().getDisplayFilters();
        current.setFilter(filter);
        current.save("DISPLAY_FILTER");
        // Stored so the next show preselects this row.
        Prefs.setValue("ITEM_POSITION", item);
        BourseManager.getInstance().notifyAdapter();

        // Built on the calling thread before the job starts, so the background call sends exactly
        // the values just applied.
        MobileOrderDisplayFilters sent = new MobileOrderDisplayFilters(filter.isEnabled(), filter.getRadius(),
                filter.getType(), filter.getMinTimeToOrder(), filter.getMaxTimeToOrder(),
                filter.getMaxHoldingPercent(), filter.isOnlyBest());
        // A server failure is only logged; the local filter and index stay as applied.
        AsyncAction.run(() -> {
            try {
                ServerProxy.GetInstance().SendDriverFilter(sent, Driver.me().getDriverId());
            } catch (Exception e) {
                LogUtil.log(e);
            }
        });
    }
}
