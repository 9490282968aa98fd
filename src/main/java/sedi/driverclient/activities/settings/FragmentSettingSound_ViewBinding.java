/*
 * Binds the ten setting widgets of FragmentSettingSound and wires its save and
 * example-notification buttons, then clears all of it on unbind. Each required lookup throws if
 * its id is missing or the view has another type, so the layout must contain every one of these
 * ids. The two buttons are kept in fields so that unbind can detach their listeners. The
 * debouncing listeners call save() and showExampleNotification() on the fragment.
 */
package sedi.driverclient.activities.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class FragmentSettingSound_ViewBinding implements Unbinder {
  private FragmentSettingSound target;

  private View view7f090021;

  private View view7f0900c1;

  /**
   * target is captured by the click listeners and stays reachable through the buttons until unbind
   * removes them.
   */
  public FragmentSettingSound_ViewBinding(final FragmentSettingSound target, View source) {
    this.target = target;

    View view;
    target.cbEnableSound = Utils.findRequiredViewAsType(source, R.id.EnableSoundCheck, "field 'cbEnableSound'", CheckBox.class);
    target.cbEnableVoiceNotify = Utils.findRequiredViewAsType(source, R.id.VoiceNotifycation, "field 'cbEnableVoiceNotify'", CheckBox.class);
    target.cbAllOrder = Utils.findRequiredViewAsType(source, R.id.cbAllOrder, "field 'cbAllOrder'", CheckBox.class);
    target.cbAppointedOrder = Utils.findRequiredViewAsType(source, R.id.cbAppointedOrder, "field 'cbAppointedOrder'", CheckBox.class);
    target.cbChatMessage = Utils.findRequiredViewAsType(source, R.id.cbChatMessage, "field 'cbChatMessage'", CheckBox.class);
    target.cbGreetingEnabled = Utils.findRequiredViewAsType(source, R.id.cbGreetingEnabled, "field 'cbGreetingEnabled'", CheckBox.class);
    target.cbThanksEnabled = Utils.findRequiredViewAsType(source, R.id.cbThanksEnabled, "field 'cbThanksEnabled'", CheckBox.class);
    target.cbMinNotifyWhenOrder = Utils.findRequiredViewAsType(source, R.id.cbMinNotifyWhenOrder, "field 'cbMinNotifyWhenOrder'", CheckBox.class);
    target.sbVolumeLevel = Utils.findRequiredViewAsType(source, R.id.VolumeLevelSeek, "field 'sbVolumeLevel'", SeekBar.class);
    target.cbUseNewAlert = Utils.findRequiredViewAsType(source, R.id.cbNewAlert, "field 'cbUseNewAlert'", CheckBox.class);
    // view is reused for both buttons; each one is copied into its own field before view is
    // reassigned.
    view = Utils.findRequiredView(source, R.id.SaveSettingsButton, "method 'save'");
    view7f090021 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnShowExampleNotification, "method 'showExampleNotification'");
    view7f0900c1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showExampleNotification();
      }
    });
  }

  @Override
  public void unbind() {
    FragmentSettingSound target = this.target;
    // A second call throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields lets the old views be collected while the fragment object
    // lives on.
    target.cbEnableSound = null;
    target.cbEnableVoiceNotify = null;
    target.cbAllOrder = null;
    target.cbAppointedOrder = null;
    target.cbChatMessage = null;
    target.cbGreetingEnabled = null;
    target.cbThanksEnabled = null;
    target.cbMinNotifyWhenOrder = null;
    target.sbVolumeLevel = null;
    target.cbUseNewAlert = null;

    // Removing the listeners breaks the buttons' hold on the fragment through the captured target.
    view7f090021.setOnClickListener(null);
    view7f090021 = null;
    view7f0900c1.setOnClickListener(null);
    view7f0900c1 = null;
  }
}
