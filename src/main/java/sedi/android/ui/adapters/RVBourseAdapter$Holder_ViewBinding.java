/*
 * Binds the adapter's row holder fields to views in an inflated item layout and releases them
 * again, in ButterKnife's generated-binding style. The constructor looks up each required view by
 * id and type. unbind clears the same fields and the stored target, so the pair is used once, in
 * that order.
 */
package sedi.android.ui.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class RVBourseAdapter$Holder_ViewBinding implements Unbinder {
  /**
   * The holder being bound; unbind sets it to null, which is how a repeated unbind is detected.
   */
  private RVBourseAdapter.Holder target;

  /**
   * Each lookup fails with the given field description if source lacks the id or the view has
   * another type, so the layout must contain all sixteen views.
   */
  public RVBourseAdapter$Holder_ViewBinding(RVBourseAdapter.Holder target, View source) {
    this.target = target;

    target.llBackground = Utils.findRequiredViewAsType(source, R.id.boli_rlBackground, "field 'llBackground'", RelativeLayout.class);
    target.llAuctionLayout = Utils.findRequiredViewAsType(source, R.id.llAuctionLayout, "field 'llAuctionLayout'", LinearLayout.class);
    target.tvDateTime = Utils.findRequiredViewAsType(source, R.id.tvDateTime, "field 'tvDateTime'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tvAddress, "field 'tvAddress'", TextView.class);
    target.tvInfo1 = Utils.findRequiredViewAsType(source, R.id.tvInfo1, "field 'tvInfo1'", TextView.class);
    target.tvInfo2 = Utils.findRequiredViewAsType(source, R.id.tvInfo2, "field 'tvInfo2'", TextView.class);
    target.tvInfo3 = Utils.findRequiredViewAsType(source, R.id.tvInfo3, "field 'tvInfo3'", TextView.class);
    target.ivAuction = Utils.findRequiredViewAsType(source, R.id.ivAuction, "field 'ivAuction'", ImageView.class);
    target.ivBourse = Utils.findRequiredViewAsType(source, R.id.ivBourse, "field 'ivBourse'", ImageView.class);
    target.tvMotivation = Utils.findRequiredViewAsType(source, R.id.tvMotivation, "field 'tvMotivation'", TextView.class);
    target.tvAuctionInfo = Utils.findRequiredViewAsType(source, R.id.tvAuctionInfo, "field 'tvAuctionInfo'", TextView.class);
    // This id comes from the library's R class, not the app's, matching the annotation on the
    // holder field.
    target.chronometer = Utils.findRequiredViewAsType(source, butterknife.R.id.chronometer, "field 'chronometer'", Chronometer.class);
    target.btnBet = Utils.findRequiredViewAsType(source, R.id.btnBet, "field 'btnBet'", Button.class);
    target.btnShowDetail = Utils.findRequiredViewAsType(source, R.id.btnShowDetail, "field 'btnShowDetail'", Button.class);
    target.tvBonusInfos = Utils.findRequiredViewAsType(source, R.id.tv_bonus_information, "field 'tvBonusInfos'", TextView.class);
    target.llLine = Utils.findRequiredViewAsType(source, R.id.line, "field 'llLine'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RVBourseAdapter.Holder target = this.target;
    // A second unbind call throws here instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind hits the check above.
    this.target = null;

    target.llBackground = null;
    target.llAuctionLayout = null;
    target.tvDateTime = null;
    target.tvAddress = null;
    target.tvInfo1 = null;
    target.tvInfo2 = null;
    target.tvInfo3 = null;
    target.ivAuction = null;
    target.ivBourse = null;
    target.tvMotivation = null;
    target.tvAuctionInfo = null;
    target.chronometer = null;
    target.btnBet = null;
    target.btnShowDetail = null;
    target.tvBonusInfos = null;
    target.llLine = null;
  }
}
