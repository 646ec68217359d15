/*
 * Draws a draggable handle and an optional section bubble beside a RecyclerView and keeps them in
 * step with the list in both directions. A scroll listener moves the handle to match the list's
 * scroll offset, and touch events move the handle and scroll the list to the item at the same
 * proportion of the view's height. The handle's selected state marks a drag in progress and is
 * shared by both paths, so the listener stops moving the handle while a finger holds it. Nothing
 * happens until setViews has found the handle and onSizeChanged has set the height.
 */
package com.lorverix.musicplayer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroller drawn beside a RecyclerView: a handle that follows the list's scroll position and
 * can be dragged to jump through the list, and a bubble that shows the section of the row under the
 * handle while it is dragged (when the adapter is a SectionProvider and the bubble is active).
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /** Adapters give the text the bubble shows for a row (usually its first letter). */
    public interface SectionProvider {
        String getSectionName(int position);
    }

    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    /**
     * The view's own height from onSizeChanged, zero until the first layout; every handle and
     * bubble position is measured against it.
     */
    private int height;
    private boolean active = true;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // While a drag is in progress, the finger places the handle, and moving it here as
            // well would make it jump between the two positions.
            if (handle == null || handle.isSelected()) return;
            int offset = rv.computeVerticalScrollOffset();
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            // Example: offset 500, scroll range 3000, extent 1000 gives range 2000 and fraction
            // 0.25, so with height 800 the handle is centred at y 200. A range of zero or less
            // means everything fits on screen, and the handle goes to the top.
            setHandlePosition(range <= 0 ? 0f : height * ((float) offset / range));
        }
    };

    public RecyclerViewFastScroller(Context context) {
        super(context);
        init();
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    /** Inflates the scroller's own layout into this view and finds its bubble and handle. */
    public void setViews(int layoutResId, int bubbleResId, int handleResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = (TextView) findViewById(bubbleResId);
        if (bubble != null) bubble.setVisibility(INVISIBLE);
        handle = findViewById(handleResId);
    }

    /** Whether the bubble with the section name is shown while the handle is dragged. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active && bubble != null) bubble.setVisibility(INVISIBLE);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Moves the listener from the old list to the new one, so only one list drives the handle
        // and setting the same list twice adds no duplicate.
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(onScrollListener);
            this.recyclerView = recyclerView;
            if (recyclerView != null) recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle, less its left padding, are refused. Returning false
                // on DOWN means this view receives no further events of that gesture.
                if (handle == null || event.getX() < handle.getX() - handle.getPaddingLeft()) return false;
                handle.setSelected(true);
                if (active && bubble != null) bubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // A MOVE with no drag started on this view is ignored.
                if (handle == null || !handle.isSelected()) return false;
                setHandlePosition(event.getY());
                setRecyclerViewPosition(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (handle != null) handle.setSelected(false);
                if (bubble != null) bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return;
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0 || height == 0) return;
        float proportion;
        // At either end, the handle's centre cannot reach y 0 or the full height, so a handle
        // touching the top or bottom snaps to the first or last item. For example, 1 × 100 items
        // is 100, which is then clamped to 99.
        if (handle.getY() == 0) proportion = 0f;
        else if (handle.getY() + handle.getHeight() >= height) proportion = 1f;
        else proportion = y / (float) height;
        // Example: 100 items, y 400, height 800 gives a proportion of 0.5 and target position 50.
        int targetPos = getValueInRange(0, itemCount - 1, (int) (proportion * (float) itemCount));
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // An offset of 0 puts the target row at the top of the list, while scrollToPosition only
        // brings the row into view somewhere on screen.
        if (lm instanceof LinearLayoutManager) ((LinearLayoutManager) lm).scrollToPositionWithOffset(targetPos, 0);
        else recyclerView.scrollToPosition(targetPos);
        if (bubble != null && recyclerView.getAdapter() instanceof SectionProvider) {
            bubble.setText(((SectionProvider) recyclerView.getAdapter()).getSectionName(targetPos));
        }
    }

    private int getValueInRange(int min, int max, int value) {
        return Math.min(Math.max(min, value), max);
    }

    private void setHandlePosition(float y) {
        if (handle == null) return;
        int handleHeight = handle.getHeight();
        // Centres the handle on y and keeps it inside the view. With height 800 and a 40-pixel
        // handle, y 10 gives 0 instead of −10, and y 790 gives 760 instead of 770.
        handle.setY(getValueInRange(0, height - handleHeight, (int) (y - handleHeight / 2)));
        if (bubble != null) {
            int bubbleHeight = bubble.getHeight();
            // The bubble's bottom edge sits at y, and it stops half a handle above the view's
            // bottom.
            bubble.setY(getValueInRange(0, height - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
        }
    }
}
