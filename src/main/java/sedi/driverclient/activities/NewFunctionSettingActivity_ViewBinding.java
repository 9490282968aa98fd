/*
 * Connects NewFunctionSettingActivity's two check boxes and two spinners to their views and routes
 * the save button's clicks to onSaveBtnClick; unbind reverses all of it. The button view is kept
 * in a field so that unbind can remove its listener.
 */
package sedi.driverclient.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class NewFunctionSettingActivity_ViewBinding implements Unbinder {
    private NewFunctionSettingActivity target;

    private View btnSaveView;

    @UiThread
    public NewFunctionSettingActivity_ViewBinding(NewFunctionSettingActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public NewFunctionSettingActivity_ViewBinding(final NewFunctionSettingActivity target, View source) {
        this.target = target;

        target.cbMoveOnBourse = Utils.findRequiredViewAsType(source, R.id.cbMoveOnBourse, "field 'cbMoveOnBourse'", CheckBox.class);
        target.cbShowOnBourse = Utils.findRequiredViewAsType(source, R.id.cbShowOnBourse, "field 'cbShowOnBourse'", CheckBox.class);
        target.spnrMapType = Utils.findRequiredViewAsType(source, R.id.spnrMapType, "field 'spnrMapType'", Spinner.class);
        // The field spnrNavigationType is bound to the view id spnrNavigatorType; the two names
        // differ.
        target.spnrNavigationType = Utils.findRequiredViewAsType(source, R.id.spnrNavigatorType, "field 'spnrNavigationType'", Spinner.class);

        View view;
        view = Utils.findRequiredView(source, R.id.btnSave, "method 'onSaveBtnClick'");
        btnSaveView = view;
        // ButterKnife's debouncing listener drops a click that arrives right after another, so a
        // quick double tap runs the save only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSaveBtnClick();
            }
        });
    }

    @Override
    public void unbind() {
        NewFunctionSettingActivity target = this.target;
        // A second unbind call throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cbMoveOnBourse = null;
        target.cbShowOnBourse = null;
        target.spnrMapType = null;
        target.spnrNavigationType = null;

        // Removing the listener drops the button's reference back to the activity through the
        // click handler.
        btnSaveView.setOnClickListener(null);
        btnSaveView = null;
    }
}
