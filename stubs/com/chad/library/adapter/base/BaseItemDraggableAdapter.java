package com.chad.library.adapter.base;

import java.util.List;

/**
 * Stand-in for the BaseRecyclerViewAdapterHelper 2.x draggable adapter. The app never enables
 * dragging, so it is the plain adapter under this name.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public BaseItemDraggableAdapter(List<T> data) {
        super(data);
    }
}
