/*
 * Shows a list of songs in a RecyclerView, filtered by the album, artist, folder, genre, playlist,
 * new-files or most-played choice in its arguments, and highlights the track the playback service
 * reports as current. onCreate turns the arguments into filter fields. onCreateView builds the
 * list and loads it at once when a filter is set. onResume and refresh otherwise load it in the
 * background through loadItems, which builds a TabMusicasAdapter and attaches it. Playback events
 * arrive over EventBus between onStart and onStop and feed updateSelection, which repaints
 * matching rows by view tag, while batch and artwork helpers are created lazily and released in
 * onDestroy.
 */
package com.lorverix.musicplayer.tabMusicas;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.billing.AppPreferences;
import app.billing.RemoteConfig;
import app.dialogs.AppUtils.SetAction;
import app.dialogs.ArtworkLoader;
import app.dialogs.MediaFileDeleter;
import app.helpers.AppUtils;
import app.playlist.OnStartDragListener;
import app.playlist.SwipeDragCallback;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.concurrent.Executor;

import ringtone.RingtoneSetter;
import toast.Toaster;
import app.batch.BatchMusicManager;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the drag listener for its own adapter; a drag can only start once onCreateView has
 * attached touchHelper, which it does just for playlist screens.
 */
public class MusicasFragment extends Fragment implements OnStartDragListener {
    /**
     * Created on first use by getImageCacheManager and shut down in onDestroy.
     */
    private ArtworkLoader imageCacheManager;
    /**
     * Created on first use by getBatchManager and released in onDestroy.
     */
    private BatchMusicManager batchManager;
    /**
     * Background load started by loadItems when sync is false; onDetach cancels and clears it.
     */
    private AsyncTask loadTask;
    /**
     * Set only when the screen shows a non-empty playlist id; startDrag uses it without a check.
     */
    private ItemTouchHelper touchHelper;

    //Views
    protected RecyclerView recyclerView;
    public RelativeLayout noFilesContainer;
    /**
     * Starts inactive and hidden; loadItems makes it visible after an adapter is attached, and the
     * layout manager hides it when no item is visible.
     */
    private RecyclerViewFastScroller fastScroller;
    /**
     * Belongs to the host activity's layout, not this fragment's view; each use is wrapped in try,
     * so a host without it only logs an error.
     */
    private MaterialProgressBar progressBar;
    public FloatingActionButton fabPlayAll;
    /**
     * Name of the OriginScreen the caller came from; onCreate uses it to decide which filter
     * fields to read.
     */
    private String tabName = "";
    /**
     * Id of the row highlighted as the current track; null until updateSelection receives a
     * non-empty id.
     */
    public String selectedId = null;
    /**
     * Last state number received for selectedId; only the value 3 shows the row's animation.
     */
    public int selectedState = 0;
    /**
     * True while a background load runs, so further loadItems calls return at once; cleared in
     * onPostExecute and onDetach.
     */
    private boolean loading = false;

    //parâmetros de vindos da intent -----------------
    protected RecyclerView.LayoutManager layoutManager;
    protected TabMusicasAdapter adapter;
    /**
     * Filter fields; onCreate fills at most one group. When all are null or false the list is the
     * unfiltered main list, which changes how loadItems treats the progress bar and the play-all
     * button.
     */
    private String albumId = null;
    private String artistId = null;
    private String folderPath = null;
    private String imagePath = null;
    private String genreId = null;
    private String playlistId = null;
    private Boolean isNewFiles = false;
    private Boolean isMostPlayed = false;
    private String title = null;

    //  organiza parâmetros da intent pelo nome da classe que chamou
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every filter stays empty and the fragment shows the full list.
        Bundle b = getArguments();
        //verifica de qual tela partiu o intent: Artist, Album, Genero Ou Main(tab)
        if (b != null) {
            // Whenever arguments exist this key must be present, because the chain below calls
            // equals on the value.
            tabName = b.getString(ExtraKey.nomeClasseQChamou.name());

            //activity tab albums from albums (off tab albums)
            if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Albuns.name()) || tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.fullplayer.name())) {
                // The branches are tested in order and the first matching origin wins; album and
                // full-player origins send the same keys, so both fill albumId and imagePath only.
                albumId = b.getString(ExtraKey.idAlbum.name());
                imagePath = b.getString(ExtraKey.CaminhoImagem.name());
            }
            //activity tab Musica from artist
            else if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Artists.name())) {
                // Artist origin fills both albumId and artistId, plus the image path.
                albumId = b.getString(ExtraKey.idAlbum.name());
                artistId = b.getString(ExtraKey.IdArtista.name());
                imagePath = b.getString(ExtraKey.CaminhoImagem.name());
            }
            //activity tab Musica from pastas
            else if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Pastas.name()) || tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.fullplayerForFolder.name())) {
                // Folder origins filter by the full folder path instead of an id.
                folderPath = b.getString(ExtraKey.CaminhoPastaMusicasCompleto.name());
                imagePath = b.getString(ExtraKey.CaminhoImagem.name());
            }
            //activity tab Musica from genero
            else if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Generos.name())) {
                albumId = b.getString(ExtraKey.idAlbum.name());
                genreId = b.getString(ExtraKey.IdGenero.name());
                imagePath = b.getString(ExtraKey.CaminhoImagem.name());
            }
            //activity tab Musica from playlist
            else if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Playlists.name()) || tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Playlists_FromMain.name()) || tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_MainFragments_PD.name())) {
                // All three playlist origins need only the playlist id; a non-empty value also
                // turns on drag and swipe in onCreateView.
                playlistId = b.getString(ExtraKey.idPlaylist.name());
            }

            //activity tab New Files
            else if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_NewFiles.name()) || tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_MainFragments_NewFiles_PD.name()))
                isNewFiles = true;
            //activity tab most played
            else if (tabName.equals(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_MostPlayed.name()))
                isMostPlayed = true;
        }
    }

    // implementa fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try{
            v = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        }catch (Exception ex){
            AppUtils.logError(true, ex, getContext());
            // A failed inflate returns no view, so none of the view fields below are set.
            return null;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
        fabPlayAll = (FloatingActionButton) v.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);
        // The button starts with the disabled shuffle icon, tinted with the app-wide accent
        // colour.
        fabPlayAll.setImageDrawable(getResources().getDrawable(R.drawable.shunfle_branco30dp_disabled));
        fabPlayAll.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));
        fabPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Delegates to the adapter, so a click before the first load throws and is
                    // only logged.
                    onPlayAction(TabMusicasAdapter.PlayAction.PlayAllButtonWithShuffle);
                } catch (Exception ex) {
                    AppUtils.logError(true, ex, getContext());
                }
            }
        });

        fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        fastScroller.setActive(false);
        fastScroller.setVisibility(View.INVISIBLE);

        try {
            progressBar = (MaterialProgressBar) getActivity().findViewById(R.id.activity_main_layout_principal_progressBar_scan);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }

        // Layout manager that hides the fast scroller whenever a layout pass finds no visible
        // item, e.g. after the list has become empty.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                final int firstVisibleItemPosition = findFirstVisibleItemPosition();
                // -1 from findFirstVisibleItemPosition() hides the fast scroller and 0 falls through to findLastVisibleItemPosition(). Any other
                // value returns with the scroller left as it is.
                if (firstVisibleItemPosition != 0) {
                    //se não há mais item visível desabilita o fastSroller
                    if (firstVisibleItemPosition == -1){
                        fastScroller.setVisibility(View.GONE);
                    }
                    return;
                }
                findLastVisibleItemPosition();
            }
        };
        ((LinearLayoutManager) layoutManager).setItemPrefetchEnabled(false);

        // habilita lista
        recyclerView.setLayoutManager(layoutManager);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        //ações do "no files"
        noFilesContainer = (RelativeLayout) v.findViewById(R.id.activity_main_modelo_recycler_view_container_no_Files);
        // The scan button casts the host to Main; on any other host the cast fails and a 'Null
        // Main Activity' error is logged.
        Button btnScan = (Button) v.findViewById(R.id.activity_main_modelo_recycler_view_btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((Main)getActivity()).startRescan();
                } catch (Exception ex) {
                    AppUtils.logError(true, new Throwable("Null Main Activity"), getContext());
                }
            }
        });

        //evita tela inicial sem músicas
        if (albumId != null || artistId != null || folderPath != null || genreId != null || playlistId != null || isNewFiles || isMostPlayed) {
            // Filtered screens load synchronously, so the list is filled when the view first
            // appears; the unfiltered main list waits for the background load started in onResume.
            loadItems(true, true);
        }

        // Runs after the synchronous load above, which always happens when playlistId is set, so
        // the callback receives the freshly built adapter; an empty id gets no drag or swipe.
        if (playlistId != null && !playlistId.equals("")) {
            //ative the Swipe functionality
            SwipeDragCallback callback = new SwipeDragCallback(adapter, false);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }

        return v;
    }

    //  carrega a lista de quadro de acordo com os argumentos da intent, animando uma progressBar enquanto carrega
    private void loadItems(boolean refreshHeaders , boolean sync) {
        // Without refreshHeaders an existing adapter is kept while the list shows it, so onResume
        // and refresh() only load the first time.
        if (!refreshHeaders && adapter != null && (recyclerView == null || recyclerView.getAdapter() == adapter))
            return;

        // Builds a TabMusicasAdapter from the filter fields either on the calling thread (sync) or
        // on a new thread, then attaches it, shows the fast scroller, decides the play-all button
        // and hides the progress bar. Example: the first onResume of the main list calls (false,
        // false) with adapter null and starts a background load; a later onResume finds that
        // adapter on the list and returns at the guard above.
        try {
            // Sync and async requests are both dropped while a background task is running.
            if (loading)
                return;

            try {
                // The scan progress bar is shown only for the unfiltered main list, and never on
                // API level 24.
                if (albumId != null || artistId != null || folderPath != null || genreId != null || playlistId != null || isNewFiles || isMostPlayed || Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
                    //skip
                }else
                    progressBar.setVisibility(View.VISIBLE);
            }catch (Exception ex){
                AppUtils.logError(true, ex, getContext());
            }

            if (sync){
                // The sync path builds the adapter on the caller's thread, which is the UI thread
                // when called from onCreateView.
                adapter = new TabMusicasAdapter(this.getContext(), this.getActivity(), albumId, artistId, folderPath, genreId, playlistId, isNewFiles, isMostPlayed, imagePath, this, recyclerView, this);
                recyclerView.setAdapter(adapter);

                if (fastScroller != null)
                    fastScroller.setVisibility(View.VISIBLE);
                if (fabPlayAll != null) {
                    // True only on the unfiltered main list.
                    boolean btnPlayAllScreen = albumId == null && artistId == null && folderPath == null && genreId == null && playlistId == null && !isNewFiles && !isMostPlayed;
                    // The user preference shows the button on every screen; otherwise it appears
                    // only on the main list when rule42 is 1 and the adapter reports isLoading.
                    // Neither case hides it, so it keeps its current visibility.
                    if (AppPreferences.getInstance(getContext()).isPlayButtonAllScreen()) {
                        fabPlayAll.show();
                    }else if (btnPlayAllScreen && RemoteConfig.rule42 == 1 && adapter.isLoading) {
                        fabPlayAll.show();
                    }
                }

                try {
                    // Same condition as the show step but without the API check, so on API 24 the
                    // main list hides a bar this method did not show.
                    if (albumId != null || artistId != null || folderPath != null || genreId != null || playlistId != null || isNewFiles || isMostPlayed){
                        //skip
                    }else
                        progressBar.setVisibility(View.GONE);
                }catch (Exception ex){
                    AppUtils.logError(true, ex, getContext());
                }
            }else{
                // Set before the task starts so any call arriving before onPostExecute is refused.
                loading = true;
                loadTask = new AsyncTask<Void, Void, Void>() {
                    private TabMusicasAdapter loadedAdapter;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the UI thread and only builds the adapter; the list is touched
                        // in onPostExecute, which runs on the UI thread.
                        loadedAdapter = new TabMusicasAdapter(MusicasFragment.this.getContext(), MusicasFragment.this.getActivity(), albumId, artistId, folderPath, genreId, playlistId, isNewFiles, isMostPlayed, imagePath, MusicasFragment.this, recyclerView, MusicasFragment.this);

                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        loading = false;
                        // The old adapter stays on screen until the new one is ready here.
                        adapter = loadedAdapter;
                        recyclerView.setAdapter(adapter);

                        if (fastScroller != null)
                            fastScroller.setVisibility(View.VISIBLE);
                        if (fabPlayAll != null) {
                            boolean btnPlayAllScreen = albumId == null && artistId == null && folderPath == null && genreId == null && playlistId == null && !isNewFiles && !isMostPlayed;
                            if (AppPreferences.getInstance(getContext()).isPlayButtonAllScreen()) {
                                fabPlayAll.show();
                            }else if (btnPlayAllScreen && RemoteConfig.rule42 == 1 && adapter.isLoading) {
                                fabPlayAll.show();
                            }
                        }

                        try {
                            if (albumId != null || artistId != null || folderPath != null || genreId != null || playlistId != null || isNewFiles || isMostPlayed){
                                //skip
                            }else
                                progressBar.setVisibility(View.GONE);
                        }catch (Exception ex){
                            AppUtils.logError(true, ex, getContext());
                        }

                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        Thread newThread = new Thread(command);
                        newThread.setPriority(Thread.MAX_PRIORITY);
                        newThread.start();
                    }
                });
            }
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }
    }

    //avisa o adapter para forçar atualização de widget de seleção dos itens visíveis
    public void refreshVisibleItems(){
        // Walks adapter positions from 0. Positions without a view holder are just notified; bound
        // rows other than view type 1 first update their selection state. Once a bound row has
        // been seen, each further missing holder is counted, and the walk stops after 7. Example:
        // rows 0-4 bound and 20 items: positions 5-11 are notified, then at 12 the count is 7 and
        // it returns instead of going on to 19.
        try{
            if (adapter == null)
                return;

            //evita lentidão ao mudar de activity com lista já carregada
            int itemCount = adapter.getItemCount();
            int intReloads = 0;
            int currentlyVisible = 0;
            for (int i = 0; i< itemCount; i++){
                if (intReloads > 6)
                    return;

                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder == null) {
                    if (currentlyVisible != 0)
                        ++intReloads;
                    adapter.notifyItemChanged(i);
                }else{
                    if (viewHolder.getItemViewType() != 1){
                        ((TabMusicasAdapter.MusicViewHolder) viewHolder).updateSelectionState();
                        adapter.notifyItemChanged(i);
                        currentlyVisible = 1;
                    }
                }
            }
        }catch (Exception ex){
            AppUtils.logError(true, ex, getContext());
        }
    }

    //**********************Managers: não instancia se não for utilizar ****
    public void onUserVisibleChanged(boolean isVisibleToUser) {
    }

    //inicializa managers que não precisam de espera
    public void initManagers(SearchActivity.InitTarget searchType) {
        //batch
        if ((searchType.equals(SearchActivity.InitTarget.BatchMusic) || searchType.equals(SearchActivity.InitTarget.Todas)) && batchManager == null)
            batchManager = new BatchMusicManager(getActivity(), "M" + String.valueOf(System.currentTimeMillis()));

        //Ìmage Cache
        if ((searchType.equals(SearchActivity.InitTarget.ImageCache) || searchType.equals(SearchActivity.InitTarget.Todas)) && imageCacheManager == null)
            imageCacheManager = new ArtworkLoader(getActivity());
    }

    /**
     * Built on first request through initManagers, whose null check keeps one instance; its id is
     * "M" followed by the current time in milliseconds.
     */
    public BatchMusicManager getBatchManager() {
        if (batchManager == null)
            initManagers(SearchActivity.InitTarget.BatchMusic);

        return batchManager;
    }

    /**
     * Built on first request through initManagers and kept until onDestroy.
     */
    public ArtworkLoader getImageCacheManager() {
        if (imageCacheManager == null)
            initManagers(SearchActivity.InitTarget.ImageCache);

        return imageCacheManager;
    }

    //  realiza uma ação na lista, ação essa que foi passada como argumento
    public void onPlayAction(TabMusicasAdapter.PlayAction playAction) {
        // Requires loadItems to have set adapter, which is used here without a null check.
        adapter.playAction(playAction);
    }

    //  fecha menu flutuante de edição na lista
    public void stopActionMode() {
        // Closes the adapter's open action mode if there is one; called from onPause and onDetach.
        try {
            if (adapter != null && adapter.actionMode != null)
                adapter.actionMode.finish();
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }

    }

    /**
     * Only possible on playlist screens, where onCreateView created touchHelper.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Start the item drag
        touchHelper.startDrag(viewHolder);
    }

    //evento inicial do EventBus para atualizar a marcação entre da música em execução entre SeleçãoClique do usuário, Atualização do Adapter chamado aqui ou de outro adapter
    public void updateSelection(String idSelecao, int statePos) {
        //novo selecionado
        if (selectedId == null && idSelecao != null && !idSelecao.equals("")) {
            // First highlight accepts only a non-empty id. Rows are found by view tag: the
            // animation as "AnimationSelected" plus the id, the title as the id itself; rows that
            // aren't found are skipped.
            selectedId = idSelecao;
            selectedState = statePos;

            //foi tocado liga a barra de progresso se playing
            AVLoadingIndicatorView progBarLoadMusic = (AVLoadingIndicatorView) recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progBarLoadMusic != null) {
                // On a first highlight only state 3 starts the animation; other states leave it
                // untouched.
                if (selectedState == 3)
                    progBarLoadMusic.show();
            }

            //deixa a fonte amarela
            TextView tv = recyclerView.findViewWithTag(selectedId);
            if (tv != null)
                tv.setTextColor(getResources().getColor(app.dialogs.AppUtils.accentLightColor));
        }
        //música tocando(playNOpause) pausou ou voltou a tocar
        else if (selectedId != null && selectedId.equals(idSelecao) && selectedState != statePos) {
            // Same row with a new state: the animation is shown for 3 and hidden otherwise. A
            // repeated event with the same id and state changes nothing.
            selectedState = statePos;

            AVLoadingIndicatorView progBarLoadMusic = (AVLoadingIndicatorView) recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progBarLoadMusic != null) {
                //foi pausada, desliga a barra de progresso
                if (selectedState == 3)
                    progBarLoadMusic.show();
                else
                    progBarLoadMusic.hide();
            }
        } else if (selectedId != null && !selectedId.equals(idSelecao)) {
            // desliga a barra de progresso anterior

            AVLoadingIndicatorView progBarLoadMusic = (AVLoadingIndicatorView) recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progBarLoadMusic != null) {
                // The old title is reset to white only when its animation view is found as well.
                progBarLoadMusic.hide();
                //deixa a fonte branca
                TextView tv = recyclerView.findViewWithTag(selectedId);
                if (tv != null)
                    tv.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
            }

            // liga a barra de progrssoNova
            selectedId = idSelecao;

            // Unlike the first branch, this one takes any new id, including null or an empty one.
            selectedState = statePos;

            AVLoadingIndicatorView progBarLoadMusic2 = (AVLoadingIndicatorView) recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progBarLoadMusic2 != null && selectedState == 3)
                progBarLoadMusic2.show();

            //deixa a fonte amarela
            TextView tv = recyclerView.findViewWithTag(selectedId);
            if (tv != null)
                tv.setTextColor(getResources().getColor(app.dialogs.AppUtils.accentLightColor));
        }
    }

    //evento do clique para escolher imagem
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Ringtone results come first; when RingtoneSetter handles the code, nothing else runs.
        if(RingtoneSetter.handleActivityResult(getActivity(), requestCode))
            return;

        // Delete confirmation: the adapter gets the pending deletions and whether the user allowed
        // them.
        if(requestCode == MediaFileDeleter.nextDeleteRequestCode(false, null)) {
            if (adapter != null)
                adapter.handleDeleteResults(MediaFileDeleter.getPendingDeletes(), resultCode == Activity.RESULT_OK);
            return;
        }
        if(requestCode == MediaFileDeleter.nextEditRequestCode(false, null, MediaFileDeleter.EditType.EditTag)) {
            // Tag-edit confirmation: success closes the editor and refusal shows an error toast.
            if (resultCode == Activity.RESULT_OK) {
                if (adapter != null) adapter.dismissEditor();
            }
            else
                Toaster.error(getActivity(),R.string.dialog_Impossible_Edit_Metadata,Toast.LENGTH_SHORT).show();
            return;
        }

        switch (requestCode) {
            // Gallery pick: on cancel the Uri stays null, and a null path from getImagePath ends
            // the handler with no change.
            case 11:
                try {
                    // When an Image is picked
                    Uri selectedImagePath = null;
                    if (resultCode == Activity.RESULT_OK) {
                        // Get the Image from data
                        selectedImagePath = returnedIntent.getData();
                    }

                    String imgPath = AppUtils.getImagePath(getContext(), selectedImagePath, null);
                    if (imgPath == null)
                        return;

                    adapter.updateSelectedImage(imgPath);
                } catch (Exception ex) {
                    Toaster.error(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                    AppUtils.logError(true, ex, getContext());
                }

                break;

            // Camera shot: if the result carries no Uri, the picture is looked for as
            // eqCamPic.JPEG in the app's external files directory and passed as the fallback path.
            case 10:
                try {
                    // When an Image is picked from camera
                    Uri selectedImagePath = null;
                    String imgPath2 = null;
                    if (resultCode == Activity.RESULT_OK) {
                        if (returnedIntent != null) {
                            // Get the Image from data
                            selectedImagePath = returnedIntent.getData();
                        }

                        if (selectedImagePath == null) {
                            File fileee = new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG");
                            if (fileee.exists())
                                imgPath2 = fileee.getPath();
                        }
                    }
                    String imgPath = AppUtils.getImagePath(getContext(), selectedImagePath, imgPath2);
                    if (imgPath == null)
                        return;

                    adapter.updateSelectedImage(imgPath);
                } catch (Exception ex) {
                    Toaster.error(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                    AppUtils.logError(true, ex, getContext());
                }
                break;
        }
    }

    //  evento disparado quando o aparelho vai dormir, usado por segurança para adapter pausar o menu de edição aberto(actionMode)
    @Override
    public void onPause() {
        super.onPause();
        // Closes the action mode so an open edit menu doesn't stay active while the screen is
        // paused.
        stopActionMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Inside Main the list reloads only on pager page 1, or on any page when
            // Main.reloadAll01 is set; other hosts always continue, and a failed check is logged
            // and also continues.
            if (getActivity().getClass().equals(Main.class)){
                if (((Main)getActivity()).viewPager.getCurrentItem() != 1 && !Main.reloadAll01)
                    return;
            }
        }catch (Exception ex){
            AppUtils.logError(true, ex, getContext());
        }

        // Clears the request so a later resume on another page returns early again; loadItems
        // still skips the load when the adapter is already shown.
        Main.reloadAll01 = false;
        loadItems(false, false);
    }

    //===================robustez==============

    @Override
    public void onDestroy() {

        // Destroy any managers
        try {
            // Each manager is released and then set to null, so the getters would build a new one.
            if (batchManager != null)
                batchManager.release();
            batchManager = null;
            if (imageCacheManager != null)
                imageCacheManager.shutdown();
            imageCacheManager = null;
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // A cancelled AsyncTask does not run onPostExecute, so it cannot attach an adapter to
            // the list set to null below; loading is reset so a later load can start.
            if (loadTask != null)
                loadTask.cancel(true);
        }catch (Exception ex){
            AppUtils.logError(true, ex, getContext());
        } finally {
            loadTask = null;
            loading = false;
        }
        try{
            stopActionMode();

            // Drops the rows, the adapter and the list, so the next loadItems builds a new
            // adapter.
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;
        }catch (Exception ex){
            AppUtils.logError(true, ex, getContext());
        }

    }

    /**
     * Async load that does nothing while the list already shows an adapter.
     */
    public void refresh() {
        loadItems(false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PlaybackCommand event) {
        Bundle extras = event.intent.getExtras();
        IntentAction action = event.action;

        // Events are ignored once the host is gone or finishing, since updateSelection reads
        // resources and views.
        if ( getActivity() == null || getActivity().isFinishing() )
            return;

        if (action.equals(IntentAction.Resposta_BroadCastCurrentItemData) ||  action.equals(IntentAction.Resposta_BroadCastSeekToCompleted) || action.equals(IntentAction.Resposta_BroadCastInformaPlaylistIni) || action.equals(IntentAction.Resposta_BroadCastInformaPlaylistEnd) || action.equals(IntentAction.Resposta_BroadCastErrorMessage)) {
            // Only these five service replies move the highlight; a missing state defaults to 0
            // and a missing id to "-1".
            Bundle teste = (Bundle) extras.clone();
            int pos = teste.getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name(), 0) ;
            updateSelection(teste.getString(BroadcastRegistry.ExtraKey.IDMusic.name(), "-1"), pos);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //EventBus
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Sent after registering, so the service's reply, delivered as a PlaybackCommand event,
        // reaches onMessageEvent and restores the highlight when the screen starts.
        app.dialogs.AppUtils.startMusicService(getContext(), null, IntentAction.Entrada_BroadComand_Get_CurrentItem, MusicasFragment.class.getName(), SetAction.Add);
    }

    @Override
    public void onStop() {
        // Unregisters on every stop, matching onStart, so no events arrive while the fragment is
        // stopped.
        super.onStop();

        //Event Bus
        EventBus.getDefault().unregister(this);
    }
}
