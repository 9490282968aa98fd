/*
 * Fills the six view fields of a RVMessageAdapter.Holder from its message item layout and clears
 * them again on unbind. RVMessageAdapter.Holder obtains an instance through ButterKnife.bind in
 * its constructor and keeps it as its Unbinder. It then calls unbind from its finalizer. Between
 * those two calls the holder's fields point at views inside its own item view.
 */
package sedi.android.ui.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class RVMessageAdapter$Holder_ViewBinding implements Unbinder {
  private RVMessageAdapter.Holder target;

  /**
   * The holder must not be used until this constructor returns, because each field it relies on is
   * assigned here.
   */
  @UiThread
  public RVMessageAdapter$Holder_ViewBinding(RVMessageAdapter.Holder target, View source) {
    this.target = target;

    // Each lookup is required, so a layout without one of these ids or with a different view type
    // throws before the holder can be used.
    target.llBackground = Utils.findRequiredViewAsType(source, R.id.llBackground, "field 'llBackground'", LinearLayout.class);
    target.tvContactName = Utils.findRequiredViewAsType(source, R.id.tvContactName, "field 'tvContactName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tvText, "field 'tvText'", TextView.class);
    target.btnAction = Utils.findRequiredViewAsType(source, R.id.btnAction, "field 'btnAction'", ImageButton.class);
    target.tvLink = Utils.findRequiredViewAsType(source, R.id.tvLink, "field 'tvLink'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and the stored reference is cleared first. The check below
    // then catches a repeated unbind, and this object no longer holds on to the holder.
    RVMessageAdapter.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llBackground = null;
    target.tvContactName = null;
    target.tvDate = null;
    target.tvText = null;
    target.btnAction = null;
    target.tvLink = null;
  }
}
