/*
 * Looks up 25 required views of OrderForm in a view tree, stores them in the form's fields, and
 * clears the same 25 fields on unbind. No click listeners are set here. Each lookup fails if its
 * id is missing from the layout or the view has another type, so the layout must contain all 25
 * ids with matching view classes.
 */
package sedi.driverclient;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class OrderForm_ViewBinding implements Unbinder {
  private OrderForm target;

  public OrderForm_ViewBinding(OrderForm target) {
    // Uses the window's decor view as root, so OrderForm's content view must be set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The first missing or mistyped view stops the constructor with an exception, leaving the fields
   * assigned before it set and the rest unset.
   */
  public OrderForm_ViewBinding(OrderForm target, View source) {
    this.target = target;

    target.llAddress = Utils.findRequiredViewAsType(source, R.id.llAddress, "field 'llAddress'", LinearLayout.class);
    target.llComment = Utils.findRequiredViewAsType(source, R.id.llComment, "field 'llComment'", LinearLayout.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.llBackground = Utils.findRequiredViewAsType(source, R.id.llBackground, "field 'llBackground'", LinearLayout.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tvType, "field 'tvType'", TextView.class);
    target.tvId = Utils.findRequiredViewAsType(source, R.id.tvId, "field 'tvId'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.ibIconVoiceOrderTime = Utils.findRequiredViewAsType(source, R.id.ibIconVoiceOrderTime, "field 'ibIconVoiceOrderTime'", ImageButton.class);
    target.tvTimeToOrder = Utils.findRequiredViewAsType(source, R.id.tvTimeToOrder, "field 'tvTimeToOrder'", TextView.class);
    target.tvDistanceToOrder = Utils.findRequiredViewAsType(source, R.id.tvDistanceToOrder, "field 'tvDistanceToOrder'", TextView.class);
    target.tvDistanceByOrder = Utils.findRequiredViewAsType(source, R.id.tvDistanceByOrder, "field 'tvDistanceByOrder'", TextView.class);
    target.tvComment = Utils.findRequiredViewAsType(source, R.id.tvComment, "field 'tvComment'", TextView.class);
    target.ibIconVoiceComments = Utils.findRequiredViewAsType(source, R.id.ibIconVoiceComments, "field 'ibIconVoiceComments'", ImageButton.class);
    target.tvOwner = Utils.findRequiredViewAsType(source, R.id.tvOwner, "field 'tvOwner'", TextView.class);
    target.tvPaymentType = Utils.findRequiredViewAsType(source, R.id.tvPaymentType, "field 'tvPaymentType'", TextView.class);
    target.tvCost = Utils.findRequiredViewAsType(source, R.id.tvCost, "field 'tvCost'", TextView.class);
    target.tvOrderPaymentTypeInfo = Utils.findRequiredViewAsType(source, R.id.tvOrderPaymentTypeInfo, "field 'tvOrderPaymentTypeInfo'", TextView.class);
    target.pbCancel = Utils.findRequiredViewAsType(source, R.id.pbCancel, "field 'pbCancel'", ProgressBar.class);
    target.btnTake = Utils.findRequiredViewAsType(source, R.id.btnTake, "field 'btnTake'", Button.class);
    target.btnRate = Utils.findRequiredViewAsType(source, R.id.btnRate, "field 'btnRate'", Button.class);
    target.btnGreenRate = Utils.findRequiredViewAsType(source, R.id.btnGreenRate, "field 'btnGreenRate'", Button.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btnClose, "field 'btnClose'", Button.class);
    // The field name differs from the layout id: llBonusInformationForm is bound to
    // view_group_bonus_information, so renaming that id needs a change here.
    target.llBonusInformationForm = Utils.findRequiredViewAsType(source, R.id.view_group_bonus_information, "field 'llBonusInformationForm'", LinearLayout.class);
    target.llSpecialServices = Utils.findRequiredViewAsType(source, R.id.llSpecialServices, "field 'llSpecialServices'", LinearLayout.class);
    target.tvSpecialServices = Utils.findRequiredViewAsType(source, R.id.tvSpecialServices, "field 'tvSpecialServices'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderForm target = this.target;
    // Makes a second unbind throw IllegalStateException rather than repeat silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the form's references to its views. Code in OrderForm that reads these fields after
    // unbind sees null.
    target.llAddress = null;
    target.llComment = null;
    target.llInfo = null;
    target.llBackground = null;
    target.tvType = null;
    target.tvId = null;
    target.tvTime = null;
    target.ibIconVoiceOrderTime = null;
    target.tvTimeToOrder = null;
    target.tvDistanceToOrder = null;
    target.tvDistanceByOrder = null;
    target.tvComment = null;
    target.ibIconVoiceComments = null;
    target.tvOwner = null;
    target.tvPaymentType = null;
    target.tvCost = null;
    target.tvOrderPaymentTypeInfo = null;
    target.pbCancel = null;
    target.btnTake = null;
    target.btnRate = null;
    target.btnGreenRate = null;
    target.btnClose = null;
    target.llBonusInformationForm = null;
    target.llSpecialServices = null;
    target.tvSpecialServices = null;
  }
}
