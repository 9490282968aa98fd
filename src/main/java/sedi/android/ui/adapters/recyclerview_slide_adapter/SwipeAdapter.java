/*
 * Wraps each of the subclass's view holders in a SwipeHolder frame and routes ItemTouchHelper
 * swipes through a single pending-swipe slot made of mPendingPosition, mPendingDirection and
 * mPendingHolder. SwipeCallback.onSwiped first commits any earlier pending row. It then either
 * records the new row and posts mCommit on the main-thread handler, or calls onSwipe at once.
 * Commit and undo redraw the row through notifyItemChanged, and onBindViewHolder draws it either
 * as the undo strip or as normal content. The touch helper exists only while the adapter is
 * attached to a RecyclerView.
 */
package sedi.android.ui.adapters.recyclerview_slide_adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.taxioptimal.driver.R;

/**
 * RecyclerView adapter whose rows can be swiped away to the left or right. Each row is a frame:
 * the subclass's view lies on top (created into that frame, so it may inflate with attachToRoot)
 * and slides with the finger over the direction's background colour. A swipe in an undoable
 * direction leaves a strip with the undo description and an undo button, and onSwipe runs when
 * UNDO_TIME_MS pass or another row is swiped; without undo it runs at once. When the rows change
 * meanwhile (positions are then no longer known) the pending swipe is dropped and the row comes
 * back.
 */
public abstract class SwipeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Equal to ItemTouchHelper's flags, so they serve as SimpleCallback swipe directions and
     * compare directly with the direction onSwiped receives.
     */
    public static final int LEFT = ItemTouchHelper.LEFT;
    public static final int RIGHT = ItemTouchHelper.RIGHT;
    private static final long UNDO_TIME_MS = 3000;

    /**
     * Bound to the main looper, so the delayed commit runs on the UI thread where adapter
     * notifications are made.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the commit that was
     * posted.
     */
    private final Runnable mCommit = this::commitPendingSwipe;
    /**
     * NO_POSITION means no swipe is waiting; only one row can wait at a time.
     */
    private int mPendingPosition = RecyclerView.NO_POSITION;
    private int mPendingDirection;
    /**
     * The holder last bound as the undo strip. Only dropPendingSwipe uses it, to restore the views
     * directly when positions are no longer valid.
     */
    private SwipeHolder mPendingHolder;
    /**
     * Taken once when a swipe gesture starts and read by onChildDraw on every frame, so the
     * subclass is not asked again for each frame.
     */
    private SwipeConfiguration mSwipeConfiguration;
    private ItemTouchHelper mTouchHelper;

    public abstract RecyclerView.ViewHolder onCreateSwipeViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSwipeViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Called when a gesture starts, on each bind of the pending row and when a swipe completes, so
     * the result should depend only on the position.
     */
    public abstract SwipeConfiguration onCreateSwipeConfiguration(Context context, int position);

    /**
     * The row at position was swiped away in direction (LEFT or RIGHT) and not undone.
     */
    public abstract void onSwipe(int position, int direction);

    protected SwipeAdapter() {
        // onItemRangeChanged is not overridden, so the adapter's own notifyItemChanged calls keep
        // the pending swipe, while inserts, removals, moves and full changes drop it.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                dropPendingSwipe();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                dropPendingSwipe();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                dropPendingSwipe();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                dropPendingSwipe();
            }
        });
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row gets the frame holder; viewType is passed on to the subclass's
        // onCreateSwipeViewHolder inside SwipeHolder.
        return new SwipeHolder(parent.getContext(), viewType);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SwipeHolder swipeHolder = (SwipeHolder) holder;
        // A recycled frame may still be shifted by an earlier swipe, so the content is moved back
        // before it is shown.
        swipeHolder.content.setTranslationX(0);
        if (position == mPendingPosition) {
            // The pending row may have been rebound to a different holder, so the remembered
            // holder is refreshed here.
            mPendingHolder = swipeHolder;
            swipeHolder.showUndo(onCreateSwipeConfiguration(swipeHolder.itemView.getContext(), position), mPendingDirection);
        } else {
            swipeHolder.content.setVisibility(View.VISIBLE);
            swipeHolder.undoBar.setVisibility(View.INVISIBLE);
        }
        // The subclass binds its view even while the row is hidden behind the strip, so it
        // reappears already filled after an undo.
        onBindSwipeViewHolder(swipeHolder.inner, position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A new helper is made for each attachment; onDetachedFromRecyclerView unhooks it.
        mTouchHelper = new ItemTouchHelper(new SwipeCallback());
        mTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // A waiting swipe is committed at once instead of being left posted on the handler after
        // the list is gone.
        commitPendingSwipe();
        if (mTouchHelper != null)
            mTouchHelper.attachToRecyclerView(null);
        mTouchHelper = null;
    }

    private void commitPendingSwipe() {
        // Cancelling first means that a commit triggered by another swipe or by detaching does not
        // fire a second time from the handler.
        mHandler.removeCallbacks(mCommit);
        int position = mPendingPosition;
        if (position == RecyclerView.NO_POSITION)
            return;
        // The slot is cleared before onSwipe, so a data change the subclass signals inside onSwipe
        // finds no pending position. notifyItemChanged then rebinds that position in its normal
        // form; for example, pending row 2 gets onSwipe(2, direction) and is redrawn.
        mPendingPosition = RecyclerView.NO_POSITION;
        onSwipe(position, mPendingDirection);
        notifyItemChanged(position);
    }

    private void undoPendingSwipe() {
        mHandler.removeCallbacks(mCommit);
        int position = mPendingPosition;
        // Undo never calls onSwipe. It only empties the slot and rebinds the row, which shows the
        // content again.
        mPendingPosition = RecyclerView.NO_POSITION;
        if (position != RecyclerView.NO_POSITION)
            notifyItemChanged(position);
    }

    /**
     * Called when positions have just changed, so it cannot rebind by position. Instead it
     * restores the remembered holder's views directly.
     */
    private void dropPendingSwipe() {
        mHandler.removeCallbacks(mCommit);
        mPendingPosition = RecyclerView.NO_POSITION;
        if (mPendingHolder != null) {
            mPendingHolder.content.setVisibility(View.VISIBLE);
            mPendingHolder.undoBar.setVisibility(View.INVISIBLE);
            mPendingHolder = null;
        }
    }

    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        SwipeCallback() {
            // No drag directions, and both horizontal swipe directions.
            super(0, LEFT | RIGHT);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // The undo strip itself cannot be swiped.
            if (viewHolder.getAdapterPosition() == mPendingPosition)
                return 0;
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // The configuration is fetched once, when the swipe state begins, for the row being
            // swiped.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null)
                mSwipeConfiguration = onCreateSwipeConfiguration(viewHolder.itemView.getContext(), viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }
            SwipeHolder holder = (SwipeHolder) viewHolder;
            // A positive dX means the finger is moving right, so RIGHT's colour is used. The
            // description is cleared and the undo button hidden so only the colour shows while
            // dragging. While dX is 0, the strip is left as it was.
            if (dX != 0 && mSwipeConfiguration != null) {
                holder.undoBar.setBackgroundColor(mSwipeConfiguration.getBackgroundColor(dX > 0 ? RIGHT : LEFT));
                holder.description.setText("");
                holder.undo.setVisibility(View.GONE);
                holder.undoBar.setVisibility(View.VISIBLE);
            }
            // Only content is moved, so the strip stays in place and is revealed behind the
            // sliding row.
            getDefaultUIUtil().onDraw(c, recyclerView, holder.content, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            SwipeHolder holder = (SwipeHolder) viewHolder;
            getDefaultUIUtil().clearView(holder.content);
            // A row that has become the undo strip has invisible content, so its strip is left
            // showing.
            if (holder.content.getVisibility() == View.VISIBLE)
                holder.undoBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // NO_POSITION when the row has already left the adapter or positions are being
            // recomputed.
            int position = viewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            // An earlier row waiting for undo is hidden now.
            commitPendingSwipe();
            // Its onSwipe may have moved this row.
            position = viewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            SwipeConfiguration configuration = onCreateSwipeConfiguration(viewHolder.itemView.getContext(), position);
            // For example, with the whole configuration and LEFT undoable, a LEFT swipe waits
            // UNDO_TIME_MS (3000 ms), while a RIGHT swipe whose side is not undoable reaches
            // onSwipe at once.
            if (configuration.isUndoable(direction)) {
                mPendingPosition = position;
                mPendingDirection = direction;
                mHandler.postDelayed(mCommit, UNDO_TIME_MS);
            } else {
                onSwipe(position, direction);
            }
            // In both cases the row is rebound, either as the undo strip or with its content back
            // in place for the subclass to draw its new state.
            notifyItemChanged(position);
        }
    }

    /**
     * The frame of a row: the undo strip below, the subclass's view in content above it.
     */
    private class SwipeHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the subclass's view; it is the only part that slides or is hidden.
         */
        final FrameLayout content;
        final LinearLayout undoBar;
        final TextView description;
        final TextView undo;
        final RecyclerView.ViewHolder inner;

        SwipeHolder(Context context, int viewType) {
            super(new FrameLayout(context));
            FrameLayout root = (FrameLayout) itemView;
            // The frame is the item view itself, so it needs RecyclerView layout params.
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 16 dp converted to pixels; for example, a density of 2.0 gives 32 px.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            undoBar = new LinearLayout(context);
            undoBar.setGravity(Gravity.CENTER_VERTICAL);
            undoBar.setPadding(padding, 0, padding, 0);
            undoBar.setVisibility(View.INVISIBLE);
            description = new TextView(context);
            undoBar.addView(description, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            undo = new TextView(context);
            undo.setText(R.string.swipe_undo);
            undo.setAllCaps(true);
            undo.setPadding(padding, padding / 2, 0, padding / 2);
            undo.setOnClickListener(v -> undoPendingSwipe());
            undoBar.addView(undo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(undoBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            content = new FrameLayout(context);
            root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // content is passed as the parent, so the subclass inflates with the right layout
            // params. A view that already has a parent is not added again, since addView refuses a
            // view that has a parent.
            inner = onCreateSwipeViewHolder(content, viewType);
            if (inner.itemView.getParent() == null)
                content.addView(inner.itemView);
        }

        /**
         * The row keeps its height (content only turns invisible) and shows the strip instead.
         */
        void showUndo(SwipeConfiguration configuration, int direction) {
            content.setVisibility(View.INVISIBLE);
            undoBar.setBackgroundColor(configuration.getBackgroundColor(direction));
            description.setText(configuration.getUndoDescription(direction));
            description.setTextColor(configuration.getDescriptionTextColor(direction));
            // The undo button takes the same colour as the description.
            undo.setTextColor(configuration.getDescriptionTextColor(direction));
            undo.setVisibility(View.VISIBLE);
            undoBar.setVisibility(View.VISIBLE);
        }
    }
}
