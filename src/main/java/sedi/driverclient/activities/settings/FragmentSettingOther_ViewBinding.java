/*
 * Binds the three views of FragmentSettingOther and its save button from the inflated layout, and
 * undoes that binding on unbind. Each lookup throws if the id is absent or the view has another
 * type, and the button's debouncing listener forwards clicks to save().
 */
package sedi.driverclient.activities.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class FragmentSettingOther_ViewBinding implements Unbinder {
  private FragmentSettingOther target;

  /**
   * Kept so that unbind can detach the save button's listener.
   */
  private View view7f090021;

  public FragmentSettingOther_ViewBinding(final FragmentSettingOther target, View source) {
    this.target = target;

    View view;
    target.cbDebugMode = Utils.findRequiredViewAsType(source, R.id.developerMode, "field 'cbDebugMode'", CheckBox.class);
    target.spnrLanguage = Utils.findRequiredViewAsType(source, R.id.LanguageSpiner, "field 'spnrLanguage'", Spinner.class);
    target.et_osmr_timeout = Utils.findRequiredViewAsType(source, R.id.et_osmr_timeout, "field 'et_osmr_timeout'", EditText.class);
    view = Utils.findRequiredView(source, R.id.SaveSettingsButton, "method 'save'");
    view7f090021 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
  }

  @Override
  public void unbind() {
    FragmentSettingOther target = this.target;
    // A second unbind throws instead of passing silently, since target is cleared on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cbDebugMode = null;
    target.spnrLanguage = null;
    target.et_osmr_timeout = null;

    // Dropping the listener removes the button's reference to the fragment, which the anonymous
    // listener holds.
    view7f090021.setOnClickListener(null);
    view7f090021 = null;
  }
}
