/*
 * Binds AlertActivity's two text views by id and clears them again; an instance is the Unbinder
 * the activity keeps from ButterKnife.bind.
 */
package sedi.driverclient.activities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class AlertActivity_ViewBinding implements Unbinder {
    private AlertActivity target;

    @UiThread
    public AlertActivity_ViewBinding(AlertActivity target) {
        // Views are searched under the window's decor view, which covers the whole content
        // hierarchy.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AlertActivity_ViewBinding(AlertActivity target, View source) {
        this.target = target;

        // ButterKnife throws here when the id is missing or the view is not a TextView.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
    }

    @Override
    public void unbind() {
        AlertActivity target = this.target;
        // A second unbind call throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvMessage = null;
    }
}
