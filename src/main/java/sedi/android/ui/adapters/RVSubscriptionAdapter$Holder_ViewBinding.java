/*
 * Fills the four view fields of a RVSubscriptionAdapter.Holder from its subscription item layout,
 * and unbind sets them back to null. RVSubscriptionAdapter.Holder creates an instance through
 * ButterKnife.bind in its constructor and unbinds in its finalizer.
 */
package sedi.android.ui.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class RVSubscriptionAdapter$Holder_ViewBinding implements Unbinder {
  private RVSubscriptionAdapter.Holder target;

  @UiThread
  public RVSubscriptionAdapter$Holder_ViewBinding(RVSubscriptionAdapter.Holder target,
      View source) {
    this.target = target;

    // Each lookup is required, so a missing id or a view of another type throws right away. The
    // holder's updateViewsColor depends on every field being set.
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tvAddress, "field 'tvAddress'", TextView.class);
    target.tvInfo = Utils.findRequiredViewAsType(source, R.id.tvInfo, "field 'tvInfo'", TextView.class);
    target.llBackground = Utils.findRequiredViewAsType(source, R.id.llBackground, "field 'llBackground'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and cleared before the null check has effect, so a repeated
    // unbind throws instead of touching the fields again.
    RVSubscriptionAdapter.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDescription = null;
    target.tvAddress = null;
    target.tvInfo = null;
    target.llBackground = null;
  }
}
