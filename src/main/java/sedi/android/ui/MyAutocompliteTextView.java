/*
 * An AutoCompleteTextView that opens its suggestion list as soon as it gains focus, without
 * waiting for typed text, and hides the soft keyboard when it loses focus. The constructors only
 * pass through to the superclass.
 */
package sedi.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class MyAutocompliteTextView extends AutoCompleteTextView  {


    public MyAutocompliteTextView(Context context) {
        super(context);
    }

    public MyAutocompliteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAutocompliteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyAutocompliteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyAutocompliteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, popupTheme);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            // Runs the adapter's filter on empty text first, so the dropdown lists what the filter
            // yields for no input rather than for the text last typed.
            performFiltering("", 0);
            showDropDown();
        } else {
            InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard belonging to this view's window; flags 0 means no special hide
            // conditions.
            in.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

}
