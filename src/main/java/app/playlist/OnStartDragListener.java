package app.playlist;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets an item view hand its holder to whatever owns the drag helper.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);

}
