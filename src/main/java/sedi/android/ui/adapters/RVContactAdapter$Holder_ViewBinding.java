/*
 * Connects a RVContactAdapter.Holder to the two views of its item layout and later detaches them.
 * The constructor looks up each view by id in the given root view and stores it in the holder's
 * field. unbind sets those fields back to null so the holder stops referring to the views.
 */
package sedi.android.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class RVContactAdapter$Holder_ViewBinding implements Unbinder {
  private RVContactAdapter.Holder target;

  @UiThread
  public RVContactAdapter$Holder_ViewBinding(RVContactAdapter.Holder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has a
    // different type, so a layout mismatch fails while the holder is being built.
    target.contactName = Utils.findRequiredViewAsType(source, R.id.contactName, "field 'contactName'", TextView.class);
    target.nonReadMessage = Utils.findRequiredViewAsType(source, R.id.nonReadMessage, "field 'nonReadMessage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RVContactAdapter.Holder target = this.target;
    // A second unbind call fails here instead of running the cleanup twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactName = null;
    target.nonReadMessage = null;
  }
}
