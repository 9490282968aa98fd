/*
 * Builder collects one Side record for each direction plus an overall undo flag, and build hands
 * these to the configuration. Each getter answers by choosing the record for the given direction.
 * Values never set keep Side's defaults.
 */
package sedi.android.ui.adapters.recyclerview_slide_adapter;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

/**
 * How a row of a SwipeAdapter looks and behaves for each swipe direction (SwipeAdapter.LEFT or
 * RIGHT): the colour behind the sliding row, the undo text and its colour, and whether the swipe
 * can be undone. A direction is undoable only when both the whole configuration and that
 * direction are.
 */
public class SwipeConfiguration {
    private final boolean mUndoable;
    private final Side mLeft;
    private final Side mRight;

    private SwipeConfiguration(Builder builder) {
        mUndoable = builder.mUndoable;
        mLeft = builder.mLeft;
        mRight = builder.mRight;
    }

    public boolean isUndoable(int direction) {
        // For example, setUndoable(true) with only setLeftUndoable(true) makes LEFT undoable and
        // RIGHT not; without setUndoable, neither direction is undoable.
        return mUndoable && side(direction).undoable;
    }

    @ColorInt
    public int getBackgroundColor(int direction) {
        return side(direction).backgroundColor;
    }

    @ColorInt
    public int getDescriptionTextColor(int direction) {
        return side(direction).descriptionTextColor;
    }

    public CharSequence getUndoDescription(int direction) {
        return side(direction).undoDescription;
    }

    private Side side(int direction) {
        // Any value other than LEFT, such as 0, selects the right side.
        return direction == SwipeAdapter.LEFT ? mLeft : mRight;
    }

    private static class Side {
        /**
         * Defaults are a light grey background, black text, an empty description and no undo.
         */
        int backgroundColor = Color.LTGRAY;
        int descriptionTextColor = Color.BLACK;
        CharSequence undoDescription = "";
        boolean undoable;
    }

    public static class Builder {
        /**
         * Used only to resolve string resources when a setter is called.
         */
        private final Context mContext;
        private boolean mUndoable;
        private final Side mLeft = new Side();
        private final Side mRight = new Side();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setUndoable(boolean undoable) {
            mUndoable = undoable;
            return this;
        }

        public Builder setLeftBackgroundColor(@ColorInt int color) {
            mLeft.backgroundColor = color;
            return this;
        }

        public Builder setRightBackgroundColor(@ColorInt int color) {
            mRight.backgroundColor = color;
            return this;
        }

        public Builder setLeftDescriptionTextColor(@ColorInt int color) {
            mLeft.descriptionTextColor = color;
            return this;
        }

        public Builder setRightDescriptionTextColor(@ColorInt int color) {
            mRight.descriptionTextColor = color;
            return this;
        }

        public Builder setLeftUndoDescription(@StringRes int description) {
            // The text is resolved now with getText, which keeps any styling in the resource, so
            // the configuration stores text rather than a resource id.
            mLeft.undoDescription = mContext.getText(description);
            return this;
        }

        public Builder setRightUndoDescription(@StringRes int description) {
            mRight.undoDescription = mContext.getText(description);
            return this;
        }

        public Builder setLeftUndoable(boolean undoable) {
            mLeft.undoable = undoable;
            return this;
        }

        public Builder setRightUndoable(boolean undoable) {
            mRight.undoable = undoable;
            return this;
        }

        /**
         * The configuration keeps the builder's own Side objects, so setters called on this
         * builder after build also change it.
         */
        public SwipeConfiguration build() {
            return new SwipeConfiguration(this);
        }
    }
}
