/*
 * Connects an SmsAuthorizationDialog to six of its views and later disconnects it. A constructor
 * searches a view tree for each id and stores the view found into the matching field of the
 * dialog; unbind later sets those fields back to null. A binding can be cleared only once.
 */
package sedi.driverclient.activities.sms_auth_activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

/**
 * Binds the phone, code and SMS key fields, the privacy check box and the two buttons of
 * activity_sms_auth. All six views must exist in the layout, or binding throws.
 */
public class SmsAuthorizationDialog_ViewBinding implements Unbinder {
  private SmsAuthorizationDialog target;

  public SmsAuthorizationDialog_ViewBinding(SmsAuthorizationDialog target) {
    // Searches the whole window of the dialog, so the dialog must already have a window when it is
    // bound.
    this(target, target.getWindow().getDecorView());
  }

  public SmsAuthorizationDialog_ViewBinding(SmsAuthorizationDialog target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the view is missing or of another
    // type.
    target.cbPrivacyAgree = Utils.findRequiredViewAsType(source, R.id.cbPrivacyAgree, "field 'cbPrivacyAgree'", CheckBox.class);
    target.btnAction = Utils.findRequiredViewAsType(source, R.id.btnAction, "field 'btnAction'", Button.class);
    target.btnRepeat = Utils.findRequiredViewAsType(source, R.id.btnRepeat, "field 'btnRepeat'", Button.class);
    target.etSmsKey = Utils.findRequiredViewAsType(source, R.id.etSmsKey, "field 'etSmsKey'", EditText.class);
    target.etPhone = Utils.findRequiredViewAsType(source, R.id.etPhone, "field 'etPhone'", EditText.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.etCode, "field 'etCode'", EditText.class);
  }

  @Override
  public void unbind() {
    SmsAuthorizationDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first is what makes a second unbind call fail at the check above.
    this.target = null;

    target.cbPrivacyAgree = null;
    target.btnAction = null;
    target.btnRepeat = null;
    target.etSmsKey = null;
    target.etPhone = null;
    target.etCode = null;
  }
}
