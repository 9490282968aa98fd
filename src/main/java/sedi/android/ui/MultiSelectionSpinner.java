/*
 * A Spinner that lets the user pick several entries in a checkbox dialog instead of a single one
 * from a dropdown. The entries live in _items and their checked flags in mSelection, a parallel
 * array, while simple_adapter holds just one string, the comma-joined names of the checked
 * entries, rebuilt after each change. setItems must run before any click, setSelection overload or
 * getter, since both arrays stay null until then. Clicking opens an AlertDialog whose toggles come
 * back through onClick, which updates the flags and the summary.
 */
package sedi.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/***
 Provide mutli choice selection.
 ***/
public class MultiSelectionSpinner extends Spinner implements
        DialogInterface.OnMultiChoiceClickListener {
    /**
     * Parallel arrays: mSelection[i] is true when _items[i] is checked; both are replaced together
     * by setItems and stay null before that.
     */
    String[] _items = null;
    boolean[] mSelection = null;

    /**
     * Holds at most one entry, the summary text shown in the closed spinner; every update clears
     * it before adding the new summary.
     */
    ArrayAdapter<String> simple_adapter;

    public MultiSelectionSpinner(Context context) {
        super(context);

        simple_adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        // Calls the superclass directly because this class's own setAdapter always throws.
        super.setAdapter(simple_adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        simple_adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(simple_adapter);
    }

    /**
     * Dialog callback for one toggled row: stores the new checked state at index which, then
     * replaces the summary entry so the closed spinner text follows the dialog live.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (mSelection != null && which < mSelection.length) {
            mSelection[which] = isChecked;

            simple_adapter.clear();
            simple_adapter.add(buildSelectedItemString());
        } else {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
    }

    @Override
    public boolean performClick() {
        // Builds a fresh multi-choice dialog from the current items and flags on each click, with
        // this object as listener, and returns true without calling super, so the standard
        // dropdown never opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(_items, mSelection, this);
        builder.show();
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Only the internal simple_adapter may back this spinner, so any outside adapter is
        // refused.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    /**
     * Replaces the entries and resets every flag to false; the summary is cleared, so the spinner
     * shows no text until a selection is made.
     */
    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        Arrays.fill(mSelection, false);
    }

    public void setItems(List<String> items) {
        // Copies the list into a new array of exactly its size, then resets flags and summary like
        // the array overload.
        _items = items.toArray(new String[items.size()]);
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        Arrays.fill(mSelection, false);
    }

    /**
     * Adds to the existing flags without clearing them first and leaves the summary text
     * unchanged. Matching is by equals against every entry, so duplicates all get checked: items
     * {"A","B","A"} with selection {"A"} sets flags 0 and 2; names not in the items are ignored.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(cell)) {
                    mSelection[j] = true;
                }
            }
        }
    }

    /**
     * Unlike the array overload, clears all flags first, so the result is exactly the named
     * entries, then rebuilds the summary; an empty list leaves nothing checked and an empty
     * summary.
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < mSelection.length; ++i) {
            mSelection[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(sel)) {
                    mSelection[j] = true;
                }
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * Overrides Spinner's single-index selection to mean "only this entry checked". Flags are
     * cleared before the range check, so an out-of-range index throws with everything already
     * unchecked and the summary not rebuilt.
     */
    @Override
    public void setSelection(int index) {
        for (int i = 0; i < mSelection.length; ++i) {
            mSelection[i] = false;
        }
        if (index >= 0 && index < mSelection.length) {
            mSelection[index] = true;
        } else {
            throw new IllegalArgumentException("Index " + index
                    + " is out of bounds.");
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    public void setSelection(int[] selectedIndicies) {
        for (int i = 0; i < mSelection.length; ++i) {
            mSelection[i] = false;
        }
        // Indices are applied in order; the first out-of-range one throws, leaving earlier indices
        // checked and the summary stale. Duplicate indices are harmless.
        for (int index : selectedIndicies) {
            if (index >= 0 && index < mSelection.length) {
                mSelection[index] = true;
            } else {
                throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * Returns the checked entry names in item order, not in the order they were selected; empty
     * list when nothing is checked.
     */
    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                selection.add(_items[i]);
            }
        }
        return selection;
    }

    /**
     * Same scan as getSelectedStrings but returns positions, e.g. flags {false,true,true} give [1,
     * 2].
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * Joins checked names with ", " by writing the separator before every name except the first:
     * items {A,B,C} with flags {true,false,true} give "A, C"; no checks give "".
     */
    private String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;

        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;

                sb.append(_items[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Produces the same text as buildSelectedItemString, for callers outside the class.
     */
    public String getSelectedItemsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;

        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;

                sb.append(_items[i]);
            }
        }
        return sb.toString();
    }
}
