/*
 * Connects a PhotocontrolAdapter.Holder to its row layout: the constructor looks up the photo,
 * type-name and status views by id and stores them in the holder's fields, and unbind clears them.
 * Each view is required, so a layout missing one of these ids fails when the holder is created.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class PhotocontrolAdapter$Holder_ViewBinding implements Unbinder {
  private PhotocontrolAdapter.Holder target;

  @UiThread
  public PhotocontrolAdapter$Holder_ViewBinding(PhotocontrolAdapter.Holder target, View source) {
    this.target = target;

    target.iv_photo = Utils.findRequiredViewAsType(source, R.id.iv_photo, "field 'iv_photo'", ImageView.class);
    target.tv_type_name = Utils.findRequiredViewAsType(source, R.id.tv_type_name, "field 'tv_type_name'", TextView.class);
    target.iv_status = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'iv_status'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotocontrolAdapter.Holder target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_photo = null;
    target.tv_type_name = null;
    target.iv_status = null;
  }
}
