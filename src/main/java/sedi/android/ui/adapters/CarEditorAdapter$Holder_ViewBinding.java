/*
 * Binds the three views of a car editor row holder by id, failing if any is missing or of the
 * wrong type; unbind clears them again.
 */
package sedi.android.ui.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class CarEditorAdapter$Holder_ViewBinding implements Unbinder {
  private CarEditorAdapter.Holder target;

  public CarEditorAdapter$Holder_ViewBinding(CarEditorAdapter.Holder target, View source) {
    this.target = target;

    // The quoted field names appear in the error message when a view is not found or has the wrong
    // type.
    target.tvCarNumber = Utils.findRequiredViewAsType(source, R.id.tvCarNumber, "field 'tvCarNumber'", TextView.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'btnEdit'", Button.class);
    target.btnRemove = Utils.findRequiredViewAsType(source, R.id.btnRemove, "field 'btnRemove'", Button.class);
  }

  @Override
  public void unbind() {
    CarEditorAdapter.Holder target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCarNumber = null;
    target.btnEdit = null;
    target.btnRemove = null;
  }
}
