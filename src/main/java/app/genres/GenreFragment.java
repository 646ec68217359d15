/*
 * Hosts the genre list. It builds GenreAdapter on a background thread, because the adapter's
 * constructor runs the media queries, then attaches it to a RecyclerView with a fast scroller and
 * a play-all button. Loading starts from onResume; inside Main, it starts only when the pager's
 * current item is 5. The loading flag keeps a second build from starting while one runs. Detaching
 * cancels any build and drops the adapter, so the next resume builds a new one.
 */
package app.genres;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.Executor;

public class GenreFragment extends Fragment {
    protected RecyclerView recyclerView;
    protected GenreAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private RecyclerViewFastScroller fastScroller;
    private FloatingActionButton playAllButton;
    private AsyncTask loadTask;
    /**
     * True from the start of a build until its result is attached or the fragment detaches. It
     * guards against overlapping builds.
     */
    private boolean loading = false;

    /**
     * Builds only when clean is true or no adapter exists yet. The new adapter replaces the old
     * one on the UI thread in onPostExecute.
     */
    private void loadAdapter(boolean clean, boolean playButton) {
        if ((clean) || (adapter == null)) {
            try {
                if (loading) return;
                loading = true;

                final Context context = getContext();
                final FragmentActivity activity = getActivity();
                // context and activity are captured on the calling thread, because the background
                // thread builds the adapter with them.
                loadTask = new AsyncTask() {
                    private GenreAdapter builtAdapter;

                    protected Void buildGenreAdapter(Void... params) {
                        builtAdapter = new GenreAdapter(context, activity);
                        return null;
                    }

                    @Override
                    protected Void doInBackground(Object[] objects) {
                        return buildGenreAdapter((Void[]) objects);
                    }

                    @Override
                    protected void onPostExecute(Object param2) {
                        applyAdapter((Void) param2);
                    }

                    protected void applyAdapter(Void param2) {
                        // Runs on the UI thread, so the RecyclerView is only touched there.
                        adapter = builtAdapter;
                        loading = false;
                        attachAdapter();
                        super.onPostExecute(param2);
                    }

                }.executeOnExecutor(
                        new Executor() {
                            @Override
                            public void execute(Runnable command) {
                                Thread t = new Thread(command);
                                t.setPriority(Thread.MAX_PRIORITY);
                                t.start();
                            }
                        }, new Void[0]);
            } catch (Exception ex) {
                app.helpers.AppUtils.logError(true, ex, getContext());
            }
        }
    }

    public void reload() {
        // Rebuilds only when no adapter exists, since clean is false.
        this.loadAdapter(false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        try {
            v = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, getContext());
            return null;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);

        playAllButton = v.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);
        playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(AppUtils.accentColor)));
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    playAll(GenreAdapter.PlayAction.PlayAllButton);
                } catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, getContext());
                }
            }
        });

        fastScroller = v.findViewById(R.id.activity_main_recycler_view_base_fastscroller);

        fastScroller.setActive(true);
        // Stays invisible until an adapter is attached.
        fastScroller.setVisibility(View.INVISIBLE);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                if (firstVisibleItemPosition == 0) {
                    findLastVisibleItemPosition();
                } else if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                    // Hides the scroller when layout leaves no visible row, as with an empty genre
                    // list.
                    fastScroller.setVisibility(View.GONE);
                }
            }
        };

        layoutManager.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);
        // An adapter kept from before the view was recreated is attached straight away; otherwise
        // attachment waits for the build.
        if (adapter != null) attachAdapter();
        return v;
    }

    /** Shows the built adapter with the fast scroller and, if set, the play-all button. */
    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
        if (fastScroller != null) fastScroller.setVisibility(View.VISIBLE);

        if (playAllButton != null) {
            // The play-all button is shown only when the preference allows it; it is never hidden
            // here.
            boolean showPlayBtn = AppPreferences.getInstance(getContext()).isPlayButtonAllScreen();
            if (showPlayBtn) {
                playAllButton.show();
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        try {
            if (loadTask != null) {
                // cancel(true) interrupts the build thread. A cancelled AsyncTask does not run
                // onPostExecute, so loading is reset here instead.
                loadTask.cancel(true);
            }
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, getContext());
        }
        finally {
            loadTask = null;
            loading = false;
        }

        try {
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Inside Main, loading waits until the pager's current item is 5. A failing check is
            // logged and loading goes ahead.
            if (getActivity().getClass().equals(Main.class)) {
                Main main = (Main) getActivity();
                if (main != null) {
                    if (main.viewPager.getCurrentItem() != 5) return;
                }
            }
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, getContext());
        }

        loadAdapter(false, false);
    }

    public void playAll(GenreAdapter.PlayAction action) {
        // Does nothing until the background build has attached an adapter.
        if (this.adapter != null) {
            this.adapter.startAction(action);
        }
    }
}
