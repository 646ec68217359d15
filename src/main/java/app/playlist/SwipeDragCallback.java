/*
 * An ItemTouchHelper callback that drags rows and reports moves and swipes to a SizeCallback. Grid
 * layouts may drag in all four directions without swipe flags; any other layout drags vertically
 * and has start and end swipe flags. isItemViewSwipeEnabled returns false, so the helper does not
 * begin swipes from touch on its own, and long press drag depends on the constructor flag.
 */
package app.playlist;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.fullplayer.ui.SizeCallback;

public class SwipeDragCallback extends ItemTouchHelper.Callback
{
    private final SizeCallback adapter;
    private boolean longPressDragEnabled;

    /**
     * @param adapterCallback the callback
     * @param longPress true if long press for drag is enabled, false if not
     */
    public SwipeDragCallback(SizeCallback adapterCallback, boolean longPress)
    {
        adapter = adapterCallback;
        longPressDragEnabled = longPress;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);
        // onChildDraw fades rows while swiping, so without this reset a reused view could stay
        // partly transparent.
        viewHolder.itemView.setAlpha(1.0f); // restore full opacity
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Grid layout: drag in all four directions, no swipe
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT| ItemTouchHelper.RIGHT, 0);
        }

        // Linear layout: drag up and down, swipe towards start or end
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return longPressDragEnabled;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
        {
            // Fades in proportion to the distance moved: with a width of 400 and dX of -100 the
            // alpha is 0.75, and it reaches 0 at the full width.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }
        else
        {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        // Moves between rows of different view types are refused.
        if (source.getItemViewType() != target.getItemViewType())
        {
            return false;
        }

        // The result of canFit is not checked; the move is always accepted here.
        adapter.canFit(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        // The swiped row's adapter position is passed on; the direction is not used.
        adapter.onSizeChanged(viewHolder.getAdapterPosition());
    }
}
