/*
 * Binds ContactSearchDialog's name field and wires its search button to onSearchButtonClick with a
 * debouncing listener, so a quick double tap starts one search. unbind may run once: it clears the
 * field and detaches the listener, and a second call throws IllegalStateException.
 */
package sedi.driverclient.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class ContactSearchDialog_ViewBinding implements Unbinder {
  private ContactSearchDialog target;

  private View btnSearchView;

  /**
   * Uses the decor view of the dialog's window as the lookup root, so the content must already be
   * set.
   */
  public ContactSearchDialog_ViewBinding(ContactSearchDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public ContactSearchDialog_ViewBinding(final ContactSearchDialog target, View source) {
    this.target = target;

    View view;
    target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnSearch, "method 'onSearchButtonClick'");
    btnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy lets the dialog's field be cleared after the binding's own target has already
    // been set to null.
    ContactSearchDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etName = null;

    btnSearchView.setOnClickListener(null);
    btnSearchView = null;
  }
}
