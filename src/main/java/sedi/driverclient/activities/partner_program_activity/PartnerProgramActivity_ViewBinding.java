/*
 * Connects PartnerProgramActivity's six view fields and three click handlers to its layout. The
 * constructor looks up each id under the source view, assigns the typed views to the activity, and
 * attaches listeners that call showQrCode, onSendClick and onContactListClick. unbind is reached
 * from the activity's onDestroy through the Unbinder it keeps, and it clears those fields and
 * listeners. The three View fields exist only so their listeners can be removed, since the buttons
 * are not fields of the activity.
 */
package sedi.driverclient.activities.partner_program_activity;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import ru.taxioptimal.driver.R;

public class PartnerProgramActivity_ViewBinding implements Unbinder {
    private PartnerProgramActivity target;

    private View view7f0900ae;
    private View view7f0900ba;
    private View view7f0901ad;

    public PartnerProgramActivity_ViewBinding(PartnerProgramActivity target) {
        // Searches under the decor view, which covers the whole window content.
        this(target, target.getWindow().getDecorView());
    }

    public PartnerProgramActivity_ViewBinding(final PartnerProgramActivity target, View source) {
        this.target = target;

        View view;
        // A missing id or a view of another type makes the lookup throw, with the quoted field
        // name in the message, so the layout ids and activity fields must stay in step.
        target.til_phone = Utils.findRequiredViewAsType(source, R.id.til_phone, "field 'til_phone'", TextInputLayout.class);
        target.etPhone = Utils.findRequiredViewAsType(source, R.id.etPhone, "field 'etPhone'", EditText.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
        target.rgAppType = Utils.findRequiredViewAsType(source, R.id.rgAppType, "field 'rgAppType'", RadioGroup.class);
        target.rbCustomerApp = Utils.findRequiredViewAsType(source, R.id.rbCustomerApp, "field 'rbCustomerApp'", RadioButton.class);
        target.rbDriverApp = Utils.findRequiredViewAsType(source, R.id.rbDriverApp, "field 'rbDriverApp'", RadioButton.class);
        // Clickable views are fetched untyped because only setOnClickListener is needed, and each
        // is stored for unbind.
        view = Utils.findRequiredView(source, R.id.btnQrCode, "method 'showQrCode'");
        view7f0900ae = view;
        // The debouncing listener drops a tap that follows one just handled, so a quick double tap
        // calls showQrCode once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showQrCode();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSend, "method 'onSendClick'");
        view7f0900ba = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSendClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.ibtnContactList, "method 'onContactListClick'");
        view7f0901ad = view;
        // Routes to onContactListClick, which either requests the contacts permission or opens the
        // picker.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onContactListClick();
            }
        });
    }

    @Override
    public void unbind() {
        // target is null after the first unbind, so a repeat call throws rather than touching
        // released views. Clearing runs in order: target, then fields, then listeners.
        PartnerProgramActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.til_phone = null;
        target.etPhone = null;
        target.etName = null;
        target.rgAppType = null;
        target.rbCustomerApp = null;
        target.rbDriverApp = null;

        view7f0900ae.setOnClickListener(null);
        view7f0900ae = null;
        view7f0900ba.setOnClickListener(null);
        view7f0900ba = null;
        view7f0901ad.setOnClickListener(null);
        view7f0901ad = null;
    }
}
