/*
 * Shows the user's playlists in a RecyclerView and lets the floating button play them all. A new
 * PlaylistAdapter, whose constructor queries the database and sorts, is built on a separate
 * thread, then installed on the main thread along with the fast scroller and, if the preference
 * allows, the button. Loads start from onResume, reload or onPlaylistSaved and all pass through
 * loadPlaylists. The loading flag and the adapter's snapshot stop overlapping or needless
 * rebuilds, and onDetach cancels a pending load before dropping the views.
 */
package altaria;

import app.billing.AppPreferences;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AppUtils;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.lorverix.global.database.MusicDatabase;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import app.dialogs.PlaylistListener;

public class PlaylistTabFragment extends Fragment implements
        PlaylistListener {

    protected RecyclerView recyclerView;
    protected PlaylistAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    private RecyclerViewFastScroller fastScroller;

    private FloatingActionButton playAllButton;

    /**
     * True from the moment a load is started until its onPostExecute runs or onDetach resets it;
     * while true, loadPlaylists returns at once.
     */
    private boolean loading = false;
    // Referencia da task de carga, para poder cancelar no onDetach.
    private AsyncTask _loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reusing layout from each tab
        final View view;
        try {
            // If inflation fails the error is logged and the fragment has no view.
            view = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, getContext());
            return null;
        }
        recyclerView = (RecyclerView) view
                .findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);

        // Play All Button
        playAllButton = (FloatingActionButton) view.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);
        // Cor de destaque do app no fundo do FAB
        playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(AppUtils.accentColor)));
        // Before the first load finishes, or after detach, adapter is null and performAction
        // ignores the tap.
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    performAction(PlaylistAdapter.PlaybackAction.PlayAllButton);
                } catch (Exception e) {
                    app.helpers.AppUtils.logError(true, e, getContext());
                }
            }
        });

        fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        fastScroller.setActive(true);
        // Kept invisible until onPostExecute has set an adapter, so it never appears over an empty
        // list.
        fastScroller.setVisibility(View.INVISIBLE);

        layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                final int firstVisibleItemPosition = findFirstVisibleItemPosition();

                // A first visible position of -1 means no child was laid out, so the scroller is
                // hidden. Any other position except 0 returns without further work.
                if (firstVisibleItemPosition != 0) {
                    // Lista vazia: esconde o fast scroller
                    if (firstVisibleItemPosition == -1) {
                        fastScroller.setVisibility(View.GONE);
                    }
                    return;
                }
                findLastVisibleItemPosition();
            }
        };

        ((LinearLayoutManager) layoutManager).setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Cancela a carga assincrona pendente (se houver) para nao fazer setAdapter num recyclerView ja destruido.
            if (_loadTask != null) _loadTask.cancel(true);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, getContext());
        } finally {
            _loadTask = null;
            loading = false;
        }

        // Destrua para limpar a memoria
        try {
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recarrega so quando a aba de Playlists e a aba atual da Main.
        try {
            // Under Main, loading is skipped unless pager item 6 is current. Under any other
            // activity it always loads, and an exception here is logged and the load still runs.
            if (this.getActivity().getClass().equals(Main.class)) {
                if (((Main) getActivity()).viewPager.getCurrentItem() != 6)
                    return;
            }
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, getContext());
        }
        loadPlaylists(true, false);
    }

    public void reload(){
        loadPlaylists(true, false);
    }

    /**
     * When forceLoad is false, an existing adapter is kept; every caller shown passes true.
     */
    private final void loadPlaylists(boolean forceLoad, boolean logDebug) {

        if (!forceLoad && this.adapter != null) return;

        try{
            if (loading) return;

            // So recria o adapter quando a lista mudou de fato.
            if (this.adapter != null && this.adapter.playlistsSnapshot != null) {
                // The snapshot was cloned before the adapter sorted its list, so it keeps database
                // order and matches a fresh query's order. ArrayList.equals compares the maps in
                // order, so renaming one playlist changes a NAME value and forces a rebuild.
                final ArrayList currentList = MusicDatabase.getInstance(getActivity().getApplicationContext()).getPlaylists(false, true, false, null);
                 if (this.adapter.playlistsSnapshot != null && currentList != null && this.adapter.playlistsSnapshot.equals(currentList))
                     return;
            }

            // Set before the thread starts, so a second call made during the load stops at the
            // loading check.
            loading = true;

            _loadTask = new AsyncTask<Void, Void, PlaylistAdapter>() {

                @Override
                protected PlaylistAdapter doInBackground(Void... params) {
                    // Seta o adaptador
                    return new PlaylistAdapter(getContext(), getActivity(), PlaylistTabFragment.this);
                }

                protected void onPostExecute(PlaylistAdapter result) {
                    loading = false;
                    adapter = result;
                    // Runs on the main thread. A cancelled task never reaches this point, which is
                    // why onDetach cancels before nulling recyclerView.
                    recyclerView.setAdapter(adapter);
                    if(fastScroller != null){
                        fastScroller.setVisibility(View.VISIBLE);
                    }

                    if(playAllButton != null && AppPreferences.getInstance(getContext()).isPlayButtonAllScreen()){
                        playAllButton.show();
                    }
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(new Executor() {
                                    @Override
                                    public void execute(Runnable command) {
                                        // Each load runs on its own thread at maximum priority
                                        // rather than on AsyncTask's shared executor.
                                        final Thread t = new Thread(command);
                                        t.setPriority(Thread.MAX_PRIORITY);
                                        t.start();
                                    }
                                },
                    new Void[0]);

        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, this.getContext());
        }
    }

    public void performAction(PlaylistAdapter.PlaybackAction action) {
        if(adapter != null) adapter.performAction(action);
    }

    /**
     * Called through PlaylistListener after a playlist is saved. The reload still returns early if
     * the database list matches the snapshot.
     */
    @Override
    public void onPlaylistSaved() {
        this.loadPlaylists(true, false);
    }
}
