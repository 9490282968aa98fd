/*
 * Connects DriverInfoFragment's annotated fields and photo button to the inflated layout. The
 * constructor looks up each view by id, assigns it to the fragment and attaches a click listener
 * to the photo button. unbind undoes all of this and may run only once.
 */
package sedi.driverclient.activities.driver_profile_activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.taxioptimal.driver.R;

public class DriverInfoFragment_ViewBinding implements Unbinder {
  private DriverInfoFragment target;

  /**
   * Kept so unbind can detach the click listener from the photo button.
   */
  private View view7f090187;

  public DriverInfoFragment_ViewBinding(final DriverInfoFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup needs the view to exist in source with the expected type; otherwise it fails,
    // naming the field in the error.
    target.etOtherLang = Utils.findRequiredViewAsType(source, R.id.etOtherLang, "field 'etOtherLang'", EditText.class);
    target.spnrFirstLang = Utils.findRequiredViewAsType(source, R.id.spnrFirstLang, "field 'spnrFirstLang'", Spinner.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
    target.etSecondName = Utils.findRequiredViewAsType(source, R.id.etSecondName, "field 'etSecondName'", EditText.class);
    target.etAddress = Utils.findRequiredViewAsType(source, R.id.etAddress, "field 'etAddress'", EditText.class);
    target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.etPhoneNumber, "field 'etPhoneNumber'", EditText.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    target.tv_native_language = Utils.findRequiredViewAsType(source, R.id.tv_native_lang, "field 'tv_native_language'", TextView.class);
    target.tv_other_language = Utils.findRequiredViewAsType(source, R.id.tv_others_lang, "field 'tv_other_language'", TextView.class);
    view = Utils.findRequiredView(source, R.id.fabTakePhoto, "method 'fabTakePhotoOnClick'");
    view7f090187 = view;
    // The debouncing listener ignores a click that arrives right after another, so a quick double
    // tap opens the camera once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fabTakePhotoOnClick();
      }
    });
  }

  @Override
  public void unbind() {
    DriverInfoFragment target = this.target;
    // A second unbind call fails here, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field so the fragment no longer refers to the destroyed views.
    target.etOtherLang = null;
    target.spnrFirstLang = null;
    target.etName = null;
    target.etSecondName = null;
    target.etAddress = null;
    target.etPhoneNumber = null;
    target.etEmail = null;
    target.civPhoto = null;
    target.tv_native_language = null;
    target.tv_other_language = null;

    // Detaches the listener so the button can no longer call back into the fragment.
    view7f090187.setOnClickListener(null);
    view7f090187 = null;
  }
}
