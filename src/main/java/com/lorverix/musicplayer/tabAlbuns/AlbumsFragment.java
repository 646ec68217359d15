/*
 * Lists albums: all of them, or only one artist's or one genre's when the fragment arguments carry
 * that filter. onCreate reads the arguments, and onCreateView wires the list, fast scroller and
 * play-all button, building the adapter at once only for filtered lists. Otherwise onResume or
 * reloadAlbums build an AlbumsAdapter on a new thread through an AsyncTask, guarded by isLoading
 * and skipped while an adapter already exists. onDetach cancels that task and drops the adapter
 * and list, so the next load builds a fresh adapter. Image-picker results and the lazily created
 * ArtworkLoader are routed to the adapter.
 */
package com.lorverix.musicplayer.tabAlbuns;

import app.billing.AppPreferences;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.helpers.AppUtils;

import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.concurrent.Executor;

import toast.Toaster;

public class AlbumsFragment extends Fragment {
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected AlbumsAdapter adapter;
    public FloatingActionButton playAllButton;
    private ArtworkLoader imageCache;
    private String callerClass = "";
    private AsyncTask loadTask;
    private RecyclerViewFastScroller fastScroller;
    private String artistId = null,
            artistName = null,
            genreId = null,
            genreName = null,
            imagePath = null;
    private ImageLoader imageLoader = null;
    private boolean isLoading = false;

    /**
     * Runs after every layout pass and only ever hides the scroller, when no item is visible
     * (first position -1); loadAlbums is what makes it visible.
     */
    private void updateScrollerVisibility(int firstPosition, int lastPosition) {
        if (firstPosition == -1) {
            fastScroller.setVisibility(View.GONE);
        }
    }

    /**
     * With forceReload false, an existing adapter ends the call. isSync builds the adapter on the
     * calling thread, and otherwise the build is handed to a background task.
     */
    private void loadAlbums(final boolean forceReload, boolean isSync) {
        try {
            if (!forceReload && adapter != null)
                return;
            // A build already in flight drops this request even when forceReload is set; requests
            // are not queued.
            if (isLoading) return;
            if (isSync) {
                adapter = new AlbumsAdapter(this, getContext(), getActivity(), artistId, artistName, genreId, genreName, imagePath);
                recyclerView.setAdapter(adapter);
                if (fastScroller != null)
                    fastScroller.setVisibility(View.VISIBLE);
                // Play-all is shown only for the unfiltered list and only when the preference
                // allows it; nothing here hides it.
                boolean isAllButton = genreId == null && artistId == null;
                if (playAllButton != null && AppPreferences.getInstance(getContext()).isPlayButtonAllScreen() && isAllButton) playAllButton.show();

                return;
            }
            // Cleared in onPostExecute, or in onDetach when the task is cancelled and
            // onPostExecute never runs.
            isLoading = true;
            // Builds the adapter on a separate max-priority thread
            loadTask = new AsyncTask<Void, Void, Void>() {
                // Holds the finished adapter until onPostExecute, which runs on the main thread
                // and is the only place it is attached to recyclerView.
                private AlbumsAdapter built;

                @Override
                protected Void doInBackground(Void... params) {
                    built = new AlbumsAdapter(AlbumsFragment.this, getContext(), getActivity(), artistId, artistName, genreId, genreName, imagePath);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    isLoading = false;
                    adapter = built;
                    recyclerView.setAdapter(adapter);
                    if (fastScroller != null)
                        fastScroller.setVisibility(View.VISIBLE);
                    boolean isAllButton = (genreId == null && artistId == null);
                    if (playAllButton != null && AppPreferences.getInstance(getContext()).isPlayButtonAllScreen() && isAllButton) playAllButton.show();
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    Thread thread = new Thread(command);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
            });
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    public void onVisible(boolean IsVisible) {
    }

    /**
     * Creates the ArtworkLoader only for the ImageCache or Todas targets, and only when none
     * exists yet; any other target leaves it null.
     */
    public void initImageCache(SearchActivity.InitTarget typeSearch) {
        if (typeSearch.equals(SearchActivity.InitTarget.ImageCache) || typeSearch.equals(SearchActivity.InitTarget.Todas)) {
            if (imageCache == null) {
                imageCache = new ArtworkLoader(getActivity(), "Albuns", null);
            }
        }
    }

    /**
     * Creates the cache on first use, so callers get a loader even if initImageCache was never
     * called.
     */
    public ArtworkLoader getImageCache() {
        if (imageCache == null) {
            initImageCache(SearchActivity.InitTarget.ImageCache);
        }
        return imageCache;
    }

    public void finishActionMode() {
        try {
            if (adapter != null && adapter.actionMode != null) {
                adapter.actionMode.finish();
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    /**
     * Needs an adapter to exist; the play-all click handler wraps this call in a try and logs any
     * failure.
     */
    public void onPlayAction(AlbumsAdapter.AlbumAction action) {
        adapter.runAction(action);
    }

    /**
     * Starts a background build only when no adapter exists and none is in progress.
     */
    public void reloadAlbums() {
        loadAlbums(false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageUri = null;
        String picturePath = null;
        try {
            switch (requestCode) {
                // Request 10 takes the result URI, and when there is none it falls back to
                // eqCamPic.JPEG in the app's external files directory if that file exists. Request
                // 11 takes the picked URI. Any other request code returns without touching the
                // adapter.
                case 10:
                    if (resultCode == Activity.RESULT_OK) {
                        selectedImageUri = data != null ? data.getData() : null;
                        if (selectedImageUri == null) {
                            File imageFile = new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG");

                            if (imageFile.exists()) {
                                picturePath = imageFile.getPath();
                            }

                        }
                    }
                    break;
                case 11:
                    if (resultCode == Activity.RESULT_OK) {
                        selectedImageUri = data.getData();
                    }
                    break;

                default:
                    return;
            }

            // AppUtils.getImagePath resolves the image from the URI or the file path. A null
            // result means nothing usable, and the adapter is left unchanged.
            String userImage = AppUtils.getImagePath(getContext(), selectedImageUri, picturePath);
            if (userImage == null)
                return;

            adapter.setAlbumImage(userImage);
        } catch (Exception e) {
            Toaster.makeText(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            AppUtils.logError(true, e, getContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The caller tab decides the filter: the artist tab or full player supplies artist id,
            // name and image path, and the genre tab supplies genre id and name. Any other caller
            // leaves every filter null, which lists all albums.
            callerClass = bundle.getString(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name());
            if (callerClass.equals(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Artistas.name()) || callerClass.equals(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.fullplayer.name())) {
                artistId = bundle.getString(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.idArtista.name());
                artistName = bundle.getString(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.NomeArtista.name());
                imagePath = bundle.getString(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name());
            } else if (callerClass.equals(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Generos.name())) {
                genreId = bundle.getString(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.idGenero.name());
                genreName = bundle.getString(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.NomeGenero.name());
            }
        }

        // The loader is obtained with the application context rather than the activity.
        imageLoader = ImageLoader.getInstance(getContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        try {
            rootView = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
            return null;
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);

        playAllButton = (FloatingActionButton) rootView.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);
        playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));
        // Shown here whenever the preference is set, even for filtered lists, before any adapter
        // is loaded.
        if (AppPreferences.getInstance(getContext()).isPlayButtonAllScreen())
            playAllButton.show();
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    onPlayAction(AlbumsAdapter.AlbumAction.PlayAllButton);
                } catch (Exception e) {
                    AppUtils.logError(true, e, getContext());
                }
            }
        });

        fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        fastScroller.setActive(true);
        // Stays invisible until loadAlbums attaches an adapter.
        fastScroller.setVisibility(View.INVISIBLE);

        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                updateScrollerVisibility(findFirstVisibleItemPosition(), findLastVisibleItemPosition());
            }
        };
        layoutManager.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        // Filtered lists load right away on this thread with forceReload set. The unfiltered list
        // waits for onResume, which loads it in the background.
        if (artistId != null || genreId != null) {
            loadAlbums(true, true);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Shuts down the artwork loader and clears the field, so a later getImageCache call
            // creates a new one.
            if (imageCache != null)
                imageCache.shutdown();
            imageCache = null;
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // A cancelled AsyncTask never reaches onPostExecute, so isLoading must be reset here
            // or later loads would be refused.
            if (loadTask != null)
                loadTask.cancel(true);
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        } finally {
            loadTask = null;
            isLoading = false;
        }
        try {
            if (adapter != null) {
                // The adapter's albums are cleared before both references are dropped, so a later
                // load builds a new adapter from scratch.
                adapter.clearAlbums();
            }
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open selection action mode whenever the fragment is paused.
        finishActionMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Inside Main, the albums load only when the view pager shows page 2. In any other
            // activity, or if this check throws, loading goes ahead.
            if ((getActivity().getClass().equals(Main.class) && ((Main) getActivity()).viewPager.getCurrentItem() != 2)) {
                return;
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
        loadAlbums(false, false);
    }

    // Once a bound holder was found, stops after more than six further unbound positions
    public void refreshVisibleItems() {
        try {
            if (adapter == null)
                return;
            final int count = adapter.getItemCount();
            int holdersChecked = 0;
            boolean foundHolder = false;
            for (int i = 0; i < count; ++i) {
                // For example, with holders bound at positions 0 to 9, positions 10 to 16 each
                // raise the counter, to 7 at 16. The loop returns at 17. Unbound positions before
                // the first bound holder do not count.
                if (holdersChecked > 6)
                    return;

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);

                if (holder == null) {
                    if (foundHolder)
                        holdersChecked++;
                    adapter.notifyItemChanged(i);
                    continue;
                }

                // Holders of view type 1 are skipped. Every other holder is cast to
                // AlbumViewHolder, its selection icon is refreshed, and it is rebound.
                if (holder.getItemViewType() != 1) {
                    ((AlbumsAdapter.AlbumViewHolder) holder).updateSelectionIcon();
                    adapter.notifyItemChanged(i);
                    foundHolder = true;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }
}
