/*
 * Shows the sample song list in a RecyclerView that swallows every touch and has its fast scroller
 * switched off. onCreateView inflates the layout and sets a vertical LinearLayoutManager. It then
 * attaches a SongAdapter through createAdapter, which reuses the kept adapter when there is one.
 * onDetach drops the adapter and list references, so the next onCreateView builds a fresh adapter.
 */
package app.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;

import app.dialogs.AppUtils;

public class SongsTabFragment extends androidx.fragment.app.Fragment {

    protected RecyclerView recyclerView;
    protected SongAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private RecyclerViewFastScroller fastScroller;

    /**
     * recyclerView must already be set, so this works only after onCreateView has found the list.
     * skip true discards the kept adapter and forces a new one with the given colors; otherwise a
     * kept adapter ignores the color arguments.
     */
    public void createAdapter(final boolean skip, final int primary_color, final int accent_color, final int background_color, final float text_alpha) {
        if (skip)
        {
            this.adapter = null;
        }
        if (this.adapter != null)
        {
            // Sets the adapter only when the list does not already hold it, so an attached adapter
            // is not replaced with itself.
            if (recyclerView.getAdapter() != this.adapter)
            {
                recyclerView.setAdapter((RecyclerView.Adapter)this.adapter);
            }
            return;
        }
        this.adapter = new SongAdapter(this.getActivity(), primary_color, accent_color, background_color, text_alpha);
        recyclerView.setAdapter((RecyclerView.Adapter)this.adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view;
        try {
            // With attachToRoot false, the fragment manager adds the returned view to the
            // container itself. On failure the error is logged and null is returned, leaving the
            // fragment without a view.
            view = layoutInflater.inflate(R.layout.activity_main_modelo_recycler_view, viewGroup, false);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, getContext());
            return null;
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
        // Intercepts every touch so the example list cannot be interacted with.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
            }
        });
        fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        // The fast scroller has no bubble and is hidden, so it neither scrolls nor shows.
        fastScroller.setActive(false);
        fastScroller.setVisibility(View.INVISIBLE);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        // With prefetch off, the layout manager does not bind rows ahead of their scrolling into
        // view.
        layoutManager.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // A kept adapter is attached to the fresh view; otherwise a new one is built here.
        createAdapter(false, AppUtils.whiteColor, AppUtils.accentLightColor, AppUtils.adCountA, AppUtils.alphaHigh);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        try {
            // If recyclerView was never set, the resulting exception is caught and logged rather
            // than breaking the detach.
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, getContext());
        }
    }
}
