package sedi.android.ui.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

/**
 * Binds each annotated Holder field to its view in the row layout, and clears the fields again on
 * unbind.
 */
public class RVActiveOrderAdapter$Holder_ViewBinding implements Unbinder {
  private RVActiveOrderAdapter.Holder target;

  public RVActiveOrderAdapter$Holder_ViewBinding(RVActiveOrderAdapter.Holder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing from the layout or has a different view
    // class. The field name in the message identifies which one.
    target.llBackground = Utils.findRequiredViewAsType(source, R.id.orderLayout, "field 'llBackground'", LinearLayout.class);
    target.tvDateTime = Utils.findRequiredViewAsType(source, R.id.tvDateTime, "field 'tvDateTime'", TextView.class);
    target.tvAddressInfo = Utils.findRequiredViewAsType(source, R.id.tvAddressInfo, "field 'tvAddressInfo'", TextView.class);
    target.btnRefuseOrder = Utils.findRequiredViewAsType(source, R.id.btnRefuseOrder, "field 'btnRefuseOrder'", ConstraintLayout.class);
    target.btnCall = Utils.findRequiredViewAsType(source, R.id.btnCall, "field 'btnCall'", ConstraintLayout.class);
    target.tvCallTo = Utils.findRequiredViewAsType(source, R.id.tv_call_to, "field 'tvCallTo'", TextView.class);
    target.tvRefuseOrder = Utils.findRequiredViewAsType(source, R.id.tvRefuseOrder, "field 'tvRefuseOrder'", TextView.class);
    target.btnStartNavi = Utils.findRequiredViewAsType(source, R.id.btnStartNavi, "field 'btnStartNavi'", Button.class);
    target.tvAdditional = Utils.findRequiredViewAsType(source, R.id.tvAdditional, "field 'tvAdditional'", TextView.class);
    target.userImage = Utils.findRequiredViewAsType(source, R.id.iv_user_photo, "field 'userImage'", ImageView.class);
    target.btnMenuOrder = Utils.findRequiredViewAsType(source, R.id.btnMenuOrder, "field 'btnMenuOrder'", Button.class);
  }

  @Override
  public void unbind() {
    RVActiveOrderAdapter.Holder target = this.target;
    // A second unbind throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the views be released; the Holder must not touch them after this.
    target.llBackground = null;
    target.tvDateTime = null;
    target.tvAddressInfo = null;
    target.btnRefuseOrder = null;
    target.btnCall = null;
    target.tvCallTo = null;
    target.tvRefuseOrder = null;
    target.btnStartNavi = null;
    target.tvAdditional = null;
    target.userImage = null;
    target.btnMenuOrder = null;
  }
}
