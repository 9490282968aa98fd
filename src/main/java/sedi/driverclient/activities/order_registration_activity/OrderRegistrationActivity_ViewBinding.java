/*
 * Connects OrderRegistrationActivity's fields and click handlers to its layout. The constructor
 * looks up each view by id, assigns it to the matching activity field, and attaches listeners that
 * call onRegistrationClick and onButtonCloseClick; unbind reverses all of this. The two View
 * fields keep the clickable views so their listeners can be removed later, and a non-null target
 * marks the binding as still live.
 */
package sedi.driverclient.activities.order_registration_activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class OrderRegistrationActivity_ViewBinding implements Unbinder {
    private OrderRegistrationActivity target;

    private View view7f0900b1;
    private View view7f090093;

    public OrderRegistrationActivity_ViewBinding(OrderRegistrationActivity target) {
        // Uses the window's decor view as the search root, so every bound id must exist in the
        // activity's content.
        this(target, target.getWindow().getDecorView());
    }

    public OrderRegistrationActivity_ViewBinding(final OrderRegistrationActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is absent or the view has another type; the
        // quoted string names the field in that error.
        target.etCustomerName = Utils.findRequiredViewAsType(source, R.id.etCustomerName, "field 'etCustomerName'", EditText.class);
        target.etCustomerPhone = Utils.findRequiredViewAsType(source, R.id.etCustomerPhone, "field 'etCustomerPhone'", EditText.class);
        target.etStartAddress = Utils.findRequiredViewAsType(source, R.id.etStartAddress, "field 'etStartAddress'", EditText.class);
        target.rgStatus = Utils.findRequiredViewAsType(source, R.id.rgStatus, "field 'rgStatus'", RadioGroup.class);
        // The registration button is both a bound field and a click target. It is looked up once
        // as a plain View, then cast for the field and kept for listener removal.
        view = Utils.findRequiredView(source, R.id.btnRegistration, "field 'btnRegistration' and method 'onRegistrationClick'");
        target.btnRegistration = Utils.castView(view, R.id.btnRegistration, "field 'btnRegistration'", Button.class);
        view7f0900b1 = view;
        // The debouncing listener drops a tap that arrives right after one just handled. This adds
        // to the button disabling done in the activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRegistrationClick();
            }
        });
        // btnClose has no field in the activity; it is looked up only to attach the close handler.
        view = Utils.findRequiredView(source, R.id.btnClose, "method 'onButtonCloseClick'");
        view7f090093 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonCloseClick();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind finds target null and throws. Otherwise the target is cleared first,
        // then every bound field is nulled and both listeners are removed, so the views no longer
        // reference the activity.
        OrderRegistrationActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etCustomerName = null;
        target.etCustomerPhone = null;
        target.etStartAddress = null;
        target.rgStatus = null;
        target.btnRegistration = null;

        view7f0900b1.setOnClickListener(null);
        view7f0900b1 = null;
        view7f090093.setOnClickListener(null);
        view7f090093 = null;
    }
}
