/*
 * Connects BillsHistoryActivity to its layout. The constructor looks up the two date fields and
 * the list and stores them on the activity, and wires the Get and Close buttons to its
 * getBillsAction and close methods through debouncing listeners. unbind reverses all of it.
 */
package sedi.driverclient.activities.balance_activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class BillsHistoryActivity_ViewBinding implements Unbinder {
    private BillsHistoryActivity target;

    private View btnGetBillsView;
    private View btnCloseView;

    public BillsHistoryActivity_ViewBinding(BillsHistoryActivity target) {
        // Uses the window's decor view as the root, so lookups search the whole activity layout.
        this(target, target.getWindow().getDecorView());
    }

    public BillsHistoryActivity_ViewBinding(final BillsHistoryActivity target, View source) {
        this.target = target;

        // Each lookup is required, so a missing id or a wrong view type fails at bind time with
        // the field named in the message.
        target.etDateFrom = Utils.findRequiredViewAsType(source, R.id.etDateFrom, "field 'etDateFrom'", EditText.class);
        target.etDateTo = Utils.findRequiredViewAsType(source, R.id.etDateTo, "field 'etDateTo'", EditText.class);
        target.lvBills = Utils.findRequiredViewAsType(source, R.id.lvBills, "field 'lvBills'", ListView.class);

        btnGetBillsView = Utils.findRequiredView(source, R.id.btnGetBills, "method 'getBillsAction'");
        btnGetBillsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.getBillsAction();
            }
        });

        btnCloseView = Utils.findRequiredView(source, R.id.btnClose, "method 'close'");
        btnCloseView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });
    }

    @Override
    public void unbind() {
        BillsHistoryActivity target = this.target;
        // A second unbind throws instead of passing silently, because target is cleared on the
        // first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etDateFrom = null;
        target.etDateTo = null;
        target.lvBills = null;

        btnGetBillsView.setOnClickListener(null);
        btnGetBillsView = null;
        btnCloseView.setOnClickListener(null);
        btnCloseView = null;
    }
}
