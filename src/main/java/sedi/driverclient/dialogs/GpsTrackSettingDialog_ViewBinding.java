/*
 * Binds GpsTrackSettingDialog's accuracy field and equality checkbox by id, and wires the save
 * button to onSaveClick through a debouncing listener. Lookups throw if a view is missing or of
 * another type. unbind undoes both steps once: it nulls the two fields and detaches the listener,
 * and it throws IllegalStateException if called again.
 */
package sedi.driverclient.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class GpsTrackSettingDialog_ViewBinding implements Unbinder {
  private GpsTrackSettingDialog target;

  private View btnSaveView;

  /**
   * Searches the dialog's window decor view, so setContentView must have run first.
   */
  public GpsTrackSettingDialog_ViewBinding(GpsTrackSettingDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public GpsTrackSettingDialog_ViewBinding(final GpsTrackSettingDialog target, View source) {
    this.target = target;

    View view;
    target.etAccuracy = Utils.findRequiredViewAsType(source, R.id.etAccuracy, "field 'etAccuracy'", EditText.class);
    target.cbEquality = Utils.findRequiredViewAsType(source, R.id.cbEquality, "field 'cbEquality'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btnSave, "method 'onSaveClick'");
    btnSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The binding's target is cleared first so that a repeat unbind is detected.
    GpsTrackSettingDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etAccuracy = null;
    target.cbEquality = null;

    // Detaching the listener stops further taps from reaching the dialog after unbind.
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }
}
