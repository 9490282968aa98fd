/*
 * Wires AdvanceCostDialog's bound fields and save handler to its layout. The constructor looks up
 * each required view by id and attaches a debouncing click listener that calls onSaveButtonClick;
 * unbind clears the fields and the listener again.
 */
package sedi.driverclient;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class AdvanceCostDialog_ViewBinding implements Unbinder {
  private AdvanceCostDialog target;

  /**
   * Holds the save button so that unbind can remove its listener.
   */
  private View view7f0900b7;

  @UiThread
  public AdvanceCostDialog_ViewBinding(AdvanceCostDialog target) {
    // When no root view is given, views are looked up in the dialog window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AdvanceCostDialog_ViewBinding(final AdvanceCostDialog target, View source) {
    this.target = target;

    View view;
    target.etAdvanceSum = Utils.findRequiredViewAsType(source, R.id.etAdvanceSum, "field 'etAdvanceSum'", EditText.class);
    target.tvCurrency = Utils.findRequiredViewAsType(source, R.id.tvCurrency, "field 'tvCurrency'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnSave, "method 'onSaveButtonClick'");
    view7f0900b7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdvanceCostDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call throw instead of running twice.
    this.target = null;

    target.etAdvanceSum = null;
    target.tvCurrency = null;

    view7f0900b7.setOnClickListener(null);
    view7f0900b7 = null;
  }
}
