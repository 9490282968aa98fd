// Stand-in for belka.us.androidtoggleswitch.widgets.ToggleSwitch (AndroidToggleSwitch, not served
// here): a two-position toggle whose labels come from the layout's textToggleLeft and
// textToggleRight attributes (declared in res/values/attrs_toggle_switch.xml).
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Arrays;

public class ToggleSwitch extends BaseToggleSwitch {

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLabels(Arrays.asList(label(attrs, "textToggleLeft"), label(attrs, "textToggleRight")));
    }

    /** A string or a string resource; empty when the layout leaves it out. */
    private String label(AttributeSet attrs, String name) {
        if (attrs == null)
            return "";
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (!name.equals(attrs.getAttributeName(i)))
                continue;
            int resId = attrs.getAttributeResourceValue(i, 0);
            return resId != 0 ? getContext().getString(resId) : attrs.getAttributeValue(i);
        }
        return "";
    }
}
