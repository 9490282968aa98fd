/*
 * Wires the close button of BillsCancelDialog to onCloseClick through a debouncing listener, and
 * removes that listener on unbind; the dialog gets no view fields here.
 */
package sedi.driverclient.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class BillsCancelDialog_ViewBinding implements Unbinder {
  private BillsCancelDialog target;

  private View btnCloseView;

  /**
   * Searches the window decor view, so the dialog's content must be set before this runs.
   */
  public BillsCancelDialog_ViewBinding(BillsCancelDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public BillsCancelDialog_ViewBinding(final BillsCancelDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'onCloseClick'");
    btnCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind throw; the listener is then detached so the
    // button no longer calls the dialog.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;


    btnCloseView.setOnClickListener(null);
    btnCloseView = null;
  }
}
