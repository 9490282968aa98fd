// Stand-in for belka.us.androidtoggleswitch.widgets.BaseToggleSwitch (AndroidToggleSwitch, not
// served here): a row of labelled toggles of which one is checked; tapping another one checks it
// and tells the listener.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public abstract class BaseToggleSwitch extends LinearLayout {
    /**
     * The colours are fixed and the attrs passed to the constructor are never read for them,
     * whereas the library lets a layout set activeBgColor, inactiveBgColor and the text colours.
     */
    private static final int ACTIVE_BG_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int INACTIVE_BG_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private OnToggleSwitchChangeListener mListener;
    private int mCheckedPosition = -1;

    protected BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    protected void setLabels(List<String> labels) {
        removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            TextView toggle = new TextView(getContext());
            toggle.setText(labels.get(i));
            toggle.setGravity(Gravity.CENTER);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            toggle.setPadding(padding, padding, padding, padding);
            toggle.setOnClickListener(v -> {
                if (position != mCheckedPosition)
                    setCheckedTogglePosition(position, true);
            });
            addView(toggle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        showChecked();
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        mListener = listener;
    }

    /** With notify false the listener is not called. */
    public void setCheckedTogglePosition(int position, boolean notify) {
        mCheckedPosition = position;
        showChecked();
        if (notify && mListener != null)
            mListener.onToggleSwitchChangeListener(position, true);
    }

    private void showChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            boolean checked = i == mCheckedPosition;
            toggle.setSelected(checked);
            toggle.setBackgroundColor(checked ? ACTIVE_BG_COLOR : INACTIVE_BG_COLOR);
            toggle.setTextColor(checked ? Color.WHITE : Color.DKGRAY);
        }
    }
}
