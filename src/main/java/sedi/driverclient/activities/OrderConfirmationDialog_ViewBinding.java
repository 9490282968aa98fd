/*
 * Binds OrderConfirmationDialog's message text view and confirm button by id and clears them on
 * unbind; the dialog keeps it as its Unbinder.
 */
package sedi.driverclient.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class OrderConfirmationDialog_ViewBinding implements Unbinder {
    private OrderConfirmationDialog target;

    @UiThread
    public OrderConfirmationDialog_ViewBinding(OrderConfirmationDialog target) {
        // Views are searched under the dialog window's decor view, which is why the dialog sets
        // its content view before binding.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public OrderConfirmationDialog_ViewBinding(OrderConfirmationDialog target, View source) {
        this.target = target;

        target.tvMessageText = Utils.findRequiredViewAsType(source, R.id.tvMessageText, "field 'tvMessageText'", TextView.class);
        target.btnConfirmOrder = Utils.findRequiredViewAsType(source, R.id.btnConfirmOrder, "field 'btnConfirmOrder'", Button.class);
    }

    @Override
    public void unbind() {
        OrderConfirmationDialog target = this.target;
        // A second unbind call throws, which is why the dialog's dismiss must not run twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvMessageText = null;
        target.btnConfirmOrder = null;
    }
}
