/*
 * Wraps one RecyclerView row view, handing it straight to the base holder.
 */
package app.dialogs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
