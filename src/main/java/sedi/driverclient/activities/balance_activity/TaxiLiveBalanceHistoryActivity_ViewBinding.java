/*
 * Wires a TaxiLiveBalanceHistoryActivity to its layout. The constructor finds each required view
 * under the given root, stores it in the activity's fields, and attaches debounced click listeners
 * to the get and close buttons that call getHistory and close. unbind undoes this by nulling every
 * bound field and detaching both listeners. It works once per binding, because it clears the
 * stored target first and a second call throws.
 */
package sedi.driverclient.activities.balance_activity;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class TaxiLiveBalanceHistoryActivity_ViewBinding implements Unbinder {
  private TaxiLiveBalanceHistoryActivity target;

  /**
   * Holds the btnGet view so unbind can detach its listener.
   */
  private View view7f09009f;

  /**
   * Holds the btnClose view so unbind can detach its listener.
   */
  private View view7f090093;

  /**
   * Searches the window's decor view, so every bound id must exist somewhere in the activity's
   * content.
   */
  public TaxiLiveBalanceHistoryActivity_ViewBinding(TaxiLiveBalanceHistoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TaxiLiveBalanceHistoryActivity_ViewBinding(final TaxiLiveBalanceHistoryActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field if the id is missing or the view has a
    // different type, so a layout change fails at binding time rather than later.
    target.etStartDate = Utils.findRequiredViewAsType(source, R.id.etStartDate, "field 'etStartDate'", EditText.class);
    target.etFinishDate = Utils.findRequiredViewAsType(source, R.id.etFinishDate, "field 'etFinishDate'", EditText.class);
    target.spnrType = Utils.findRequiredViewAsType(source, R.id.spnrType, "field 'spnrType'", Spinner.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    target.rlSummaryInfo = Utils.findRequiredViewAsType(source, R.id.rlSummaryInfo, "field 'rlSummaryInfo'", RelativeLayout.class);
    target.tvBalanceFrom = Utils.findRequiredViewAsType(source, R.id.tvBalanceFrom, "field 'tvBalanceFrom'", TextView.class);
    // The tvDateTimeFrom field is bound to the tvDateTime id, not to an id matching its own name.
    target.tvDateTimeFrom = Utils.findRequiredViewAsType(source, R.id.tvDateTime, "field 'tvDateTimeFrom'", TextView.class);
    target.tvInfo_1 = Utils.findRequiredViewAsType(source, R.id.tvInfo_1, "field 'tvInfo_1'", TextView.class);
    target.tvInfo_2 = Utils.findRequiredViewAsType(source, R.id.tvInfo_2, "field 'tvInfo_2'", TextView.class);
    target.tvInfo_1_val = Utils.findRequiredViewAsType(source, R.id.tvInfo_1_val, "field 'tvInfo_1_val'", TextView.class);
    target.tvInfo_2_val = Utils.findRequiredViewAsType(source, R.id.tvInfo_2_val, "field 'tvInfo_2_val'", TextView.class);
    target.tvComment = Utils.findRequiredViewAsType(source, R.id.tvComment, "field 'tvComment'", TextView.class);
    target.tvDateTimeTo = Utils.findRequiredViewAsType(source, R.id.tvDateTimeTo, "field 'tvDateTimeTo'", TextView.class);
    target.tvBalanceTo = Utils.findRequiredViewAsType(source, R.id.tvBalanceTo, "field 'tvBalanceTo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnGet, "method 'getHistory'");
    view7f09009f = view;
    // The debouncing listener ignores further clicks until the main thread's next frame, so one
    // fast double tap does not run getHistory twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'close'");
    view7f090093 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    TaxiLiveBalanceHistoryActivity target = this.target;
    // A null target means this binding was already unbound; reusing it is treated as an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etStartDate = null;
    target.etFinishDate = null;
    target.spnrType = null;
    target.rvList = null;
    target.rlSummaryInfo = null;
    target.tvBalanceFrom = null;
    target.tvDateTimeFrom = null;
    target.tvInfo_1 = null;
    target.tvInfo_2 = null;
    target.tvInfo_1_val = null;
    target.tvInfo_2_val = null;
    target.tvComment = null;
    target.tvDateTimeTo = null;
    target.tvBalanceTo = null;

    // Clearing the listeners drops the anonymous classes' references to the activity along with
    // the stored views.
    view7f09009f.setOnClickListener(null);
    view7f09009f = null;
    view7f090093.setOnClickListener(null);
    view7f090093 = null;
  }
}
