/*
 * Binds and unbinds the activity's two view fields by id. The constructor finds the tab layout and
 * the pager in the source view, which is the window's decor view by default, and assigns them to
 * the activity. unbind clears both fields.
 */
package sedi.driverclient.activities.driver_profile_activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import ru.taxioptimal.driver.R;

public class DriverProfileActivity_ViewBinding implements Unbinder {
    private DriverProfileActivity target;

    public DriverProfileActivity_ViewBinding(DriverProfileActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public DriverProfileActivity_ViewBinding(DriverProfileActivity target, View source) {
        this.target = target;

        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tlTabs, "field 'mTabLayout'", TabLayout.class);
        target.vpView = Utils.findRequiredViewAsType(source, R.id.vpView, "field 'vpView'", ViewPager.class);
    }

    @Override
    public void unbind() {
        DriverProfileActivity target = this.target;
        // The target is nulled below, so a second unbind fails here instead of silently clearing
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTabLayout = null;
        target.vpView = null;
    }
}
