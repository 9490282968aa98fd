/*
 * Binds a CreateMessageForm's message field, background layout and two buttons through ButterKnife
 * helpers, and wires each button to a form method with a debouncing click listener. The
 * constructor fills the target's fields, and unbind undoes this once by clearing the fields and
 * listeners so the views are not held after teardown.
 */
package sedi.driverclient;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class CreateMessageForm_ViewBinding implements Unbinder {
  private CreateMessageForm target;

  private View sendButton;

  private View callSpeechButton;

  /**
   * Uses the decor view of the form's window as the root for every lookup, so the required views
   * must already be in that window or the lookup throws.
   */
  public CreateMessageForm_ViewBinding(CreateMessageForm target) {
    this(target, target.getWindow().getDecorView());
  }

  public CreateMessageForm_ViewBinding(final CreateMessageForm target, View source) {
    this.target = target;

    View view;
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.etMessage, "field 'etMessage'", EditText.class);
    target.llBackgroung = Utils.findRequiredViewAsType(source, R.id.createMessageLayout, "field 'llBackgroung'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnSend, "method 'send'");
    sendButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.send();
      }
    });
    view = Utils.findRequiredView(source, R.id.SpeechButton, "method 'callSpeech'");
    callSpeechButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.callSpeech();
      }
    });
  }

  @Override
  public void unbind() {
    CreateMessageForm target = this.target;
    // A second unbind call fails here because the first call set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etMessage = null;
    target.llBackgroung = null;

    sendButton.setOnClickListener(null);
    sendButton = null;
    callSpeechButton.setOnClickListener(null);
    callSpeechButton = null;
  }
}
