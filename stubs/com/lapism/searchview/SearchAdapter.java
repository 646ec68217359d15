package com.lapism.searchview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for lapism SearchView's suggestion adapter (com.lapism:searchview, not served): the
 * given suggestions plus the search history, filtered by the typed text; rows are
 * R.layout.search_item, whose text view is R.id.textView_item_text.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ResultViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<SearchItem> suggestions;
    private final SearchHistoryTable history;
    private final boolean useHistory;
    private final List<SearchItem> results = new ArrayList<SearchItem>();
    private final List<OnItemClickListener> listeners = new ArrayList<OnItemClickListener>();

    public SearchAdapter(Context context, SearchView searchView, List<SearchItem> suggestions, boolean useHistory) {
        this.suggestions = suggestions == null ? new ArrayList<SearchItem>() : suggestions;
        this.history = new SearchHistoryTable(context);
        this.useHistory = useHistory;
    }

    public void addOnItemClickListener(OnItemClickListener listener) {
        listeners.add(listener);
    }

    /** Shows the suggestions (and history) that contain the text, ignoring case. */
    public void filter(CharSequence text) {
        results.clear();
        String key = text == null ? "" : text.toString().toLowerCase();
        List<SearchItem> all = new ArrayList<SearchItem>();
        if (useHistory) all.addAll(history.getAllItems());
        all.addAll(suggestions);
        for (SearchItem item : all) {
            if (key.isEmpty() || item.getText().toString().toLowerCase().contains(key)) {
                results.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ResultViewHolder holder, int position) {
        holder.text.setText(results.get(position).getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (OnItemClickListener listener : listeners) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ResultViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ResultViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.textView_item_text);
        }
    }
}
