/*
 * Binds OfferPercentForm's cost field, caption and Set Cost button from a view tree, and routes
 * button clicks to onSetCostClick. unbind clears those fields and the listener.
 */
package sedi.driverclient;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class OfferPercentForm_ViewBinding implements Unbinder {
    private OfferPercentForm target;

    private View setCostButton;

    public OfferPercentForm_ViewBinding(OfferPercentForm target) {
        // Uses the dialog window's decor view as the lookup root.
        this(target, target.getWindow().getDecorView());
    }

    public OfferPercentForm_ViewBinding(final OfferPercentForm target, View source) {
        this.target = target;

        View view;
        target.etCost = Utils.findRequiredViewAsType(source, R.id.bourseCostEdit, "field 'etCost'", EditText.class);
        target.tvMessage = Utils.findRequiredViewAsType(source, R.id.OrderIDCaption, "field 'tvMessage'", TextView.class);
        view = Utils.findRequiredView(source, R.id.SetCostButton, "method 'onSetCostClick'");
        setCostButton = view;
        // Drops clicks repeated in quick succession, so one tap gives one onSetCostClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSetCostClick();
            }
        });
    }

    @Override
    public void unbind() {
        OfferPercentForm target = this.target;
        // A second unbind throws, which is why the form guards its call with a flag.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etCost = null;
        target.tvMessage = null;

        setCostButton.setOnClickListener(null);
        setCostButton = null;
    }
}
