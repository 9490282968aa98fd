/*
 * Connects an ActiveOrderForm to the views in its window. The constructor looks up each required
 * view by id, stores it in the form's fields, and wires six clickable views to the form's handler
 * methods through debouncing listeners. Those six views are also kept here so that unbind can
 * detach their listeners later. unbind reverses the constructor and may run only once: it clears
 * the form's view fields and the listeners, and after that the form must not touch those fields.
 */
package sedi.driverclient.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class ActiveOrderForm_ViewBinding implements Unbinder {
  /**
   * Holds the form until unbind; a null target marks the binding as already cleared.
   */
  private ActiveOrderForm target;

  /**
   * Kept only to remove the click listeners in unbind. btnClose, btnOpenMap and btnDial have no
   * field on the form, so these references are the only handle to them.
   */
  private View rlStatusView;
  private View rlConfirmExecuteView;
  private View btnMenuOrderView;
  private View btnCloseView;
  private View btnOpenMapView;
  private View btnDialView;

  /**
   * Searches the form's whole window decor view, so the form's window must exist and its content
   * view must already be set when this runs.
   */
  public ActiveOrderForm_ViewBinding(ActiveOrderForm target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActiveOrderForm_ViewBinding(final ActiveOrderForm target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the view is of another type; the
    // quoted string names the field in that error message.
    target.llAddress = Utils.findRequiredViewAsType(source, R.id.llAddress, "field 'llAddress'", LinearLayout.class);
    target.llComment = Utils.findRequiredViewAsType(source, R.id.llComment, "field 'llComment'", LinearLayout.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.llBackground = Utils.findRequiredViewAsType(source, R.id.llBackground, "field 'llBackground'", LinearLayout.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tvType, "field 'tvType'", TextView.class);
    target.tvId = Utils.findRequiredViewAsType(source, R.id.tvId, "field 'tvId'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvTimeToOrder = Utils.findRequiredViewAsType(source, R.id.tvTimeToOrder, "field 'tvTimeToOrder'", TextView.class);
    target.tvComment = Utils.findRequiredViewAsType(source, R.id.tvComment, "field 'tvComment'", TextView.class);
    target.tvPaymentType = Utils.findRequiredViewAsType(source, R.id.tvPaymentType, "field 'tvPaymentType'", TextView.class);
    target.tvCost = Utils.findRequiredViewAsType(source, R.id.tvCost, "field 'tvCost'", TextView.class);
    // A view that is both a field and a click target is found once, cast for the field, kept for
    // unbind, and then given a listener.
    view = Utils.findRequiredView(source, R.id.rlStatus, "field 'rlStatus' and method 'onStatusBtnClick'");
    target.rlStatus = Utils.castView(view, R.id.rlStatus, "field 'rlStatus'", RelativeLayout.class);
    rlStatusView = view;
    // The debouncing listener drops a second click that arrives before clicks are re-enabled on
    // the next main-loop pass, so a double tap calls onStatusBtnClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStatusBtnClick();
      }
    });
    target.tvDistanceByOrder = Utils.findRequiredViewAsType(source, R.id.tvDistanceByOrder, "field 'tvDistanceByOrder'", TextView.class);
    target.tvDistanceToOrder = Utils.findRequiredViewAsType(source, R.id.tvDistanceToOrder, "field 'tvDistanceToOrder'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.ivStatus, "field 'ivStatus'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rlConfirmExecute, "field 'rlConfirmExecute' and method 'onConfirmBtnClick'");
    target.rlConfirmExecute = Utils.castView(view, R.id.rlConfirmExecute, "field 'rlConfirmExecute'", RelativeLayout.class);
    rlConfirmExecuteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirmBtnClick();
      }
    });
    // The field name differs from the layout id view_group_bonus_information; the lookup goes by
    // id, so renaming the field does not change which view is found.
    target.llBonusInformationForm = Utils.findRequiredViewAsType(source, R.id.view_group_bonus_information, "field 'llBonusInformationForm'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnMenuOrder, "field 'btnMenuOrder' and method 'onBtnMenuOrderClick'");
    target.btnMenuOrder = Utils.castView(view, R.id.btnMenuOrder, "field 'btnMenuOrder'", Button.class);
    btnMenuOrderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnMenuOrderClick();
      }
    });
    target.llSpecialServices = Utils.findRequiredViewAsType(source, R.id.llSpecialServices, "field 'llSpecialServices'", LinearLayout.class);
    target.tvSpecialServices = Utils.findRequiredViewAsType(source, R.id.tvSpecialServices, "field 'tvSpecialServices'", TextView.class);
    target.llCustomerNames = Utils.findRequiredViewAsType(source, R.id.llCustomerNames, "field 'llCustomerNames'", LinearLayout.class);
    target.tvCustomerNames = Utils.findRequiredViewAsType(source, R.id.tvCustomerNames, "field 'tvCustomerNames'", TextView.class);
    // Click-only views: the form keeps no field for them, and only the handler is wired.
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'onCloseBtnClick'");
    btnCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnOpenMap, "method 'onOpenMapBtnClick'");
    btnOpenMapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenMapBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDial, "method 'onDialBtnClick'");
    btnDialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialBtnClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copies target to a local before clearing the field, so the form's fields can still be nulled
    // below while a second unbind finds null and throws.
    ActiveOrderForm target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAddress = null;
    target.llComment = null;
    target.llInfo = null;
    target.llBackground = null;
    target.tvType = null;
    target.tvId = null;
    target.tvTime = null;
    target.tvTimeToOrder = null;
    target.tvComment = null;
    target.tvPaymentType = null;
    target.tvCost = null;
    target.rlStatus = null;
    target.tvDistanceByOrder = null;
    target.tvDistanceToOrder = null;
    target.tvStatus = null;
    target.ivStatus = null;
    target.rlConfirmExecute = null;
    target.llBonusInformationForm = null;
    target.btnMenuOrder = null;
    target.llSpecialServices = null;
    target.tvSpecialServices = null;
    target.llCustomerNames = null;
    target.tvCustomerNames = null;

    // Removing the listeners stops these views from calling back into the form after unbind; the
    // view references are then dropped.
    rlStatusView.setOnClickListener(null);
    rlStatusView = null;
    rlConfirmExecuteView.setOnClickListener(null);
    rlConfirmExecuteView = null;
    btnMenuOrderView.setOnClickListener(null);
    btnMenuOrderView = null;
    btnCloseView.setOnClickListener(null);
    btnCloseView = null;
    btnOpenMapView.setOnClickListener(null);
    btnOpenMapView = null;
    btnDialView.setOnClickListener(null);
    btnDialView = null;
  }
}
