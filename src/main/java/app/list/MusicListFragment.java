/*
 * Shows a vertical RecyclerView backed by an ArtistAdapter. The adapter is built on its own
 * high-priority thread and attached on the main thread, after which the fast scroller and, if the
 * preference allows, the play-all button appear. Loading starts from onResume and reload, and the
 * loading flag keeps it to one build at a time; onDetach cancels the build and drops the adapter
 * and view. Image results, action-mode finishing, selection-icon refreshes and button actions go
 * to the current adapter. An ArtworkLoader is created lazily and shut down in onDestroy.
 */
package app.list;

import app.billing.AppPreferences;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.helpers.AppUtils;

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

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.concurrent.Executor;

import toast.Toaster;

public class MusicListFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected ArtistAdapter adapter;
    private ArtworkLoader imageCache;
    private ImageLoader imageLoader = null;
    FloatingActionButton playAllButton;
    private RecyclerViewFastScroller fastScroller;
    /**
     * True from the start of a background build until its onPostExecute or onDetach, so repeated
     * resume or reload calls don't start a second task.
     */
    private boolean loading = false;
    private AsyncTask loadTask;

    private void loadAdapter(boolean force, boolean createdCastSession) {

        // Returns without building when not forced and an adapter exists that is still the one
        // attached, or when the view has been torn down.
        if (!force && adapter != null && (recyclerView == null || recyclerView.getAdapter() == adapter)) return;

        try {
            if (loading) return;

            loading = true;

            loadTask = new AsyncTask<Void, Void, ArtistAdapter>() {
                @Override
                protected ArtistAdapter doInBackground(Void... params) {
                    // Runs off the main thread, so the ArtistAdapter constructor does not block
                    // the UI.
                    return new ArtistAdapter(getContext(), getActivity(), MusicListFragment.this);
                }

                @Override
                protected void onPostExecute(ArtistAdapter result) {
                    // onPostExecute runs on the main thread, so views can be touched here;
                    // clearing the flag first lets later calls start a new build.
                    loading = false;

                    adapter = result;
                    recyclerView.setAdapter(adapter);

                    // The scroller was set INVISIBLE in onCreateView and is revealed only once
                    // data is attached.
                    if (fastScroller != null)
                        fastScroller.setVisibility(View.VISIBLE);

                    if (playAllButton != null) {
                        AppPreferences preferences = AppPreferences.getInstance(getContext());
                        if (preferences.isPlayButtonAllScreen()) {
                            playAllButton.show();
                        }
                    }

                    super.onPostExecute(result);
                }

            }.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Each execute call starts a fresh thread instead of using AsyncTask's shared
                    // serial executor, so this build doesn't queue behind other tasks.
                    Thread t = new Thread(command);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                }
            }, new Void[0]);
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }

    }
    private void updateScrollerVisibility(int firstVisibleItem, int lastVisibleItem) {
        // Hides the scroller only when the first visible position is -1, which LinearLayoutManager
        // reports when no item is laid out; any real position leaves visibility unchanged.
        if (firstVisibleItem != 0 && firstVisibleItem == -1)
            fastScroller.setVisibility(View.GONE);
    }

    public void reload() {
        // Not forced, so it does nothing while the current adapter is already attached.
        loadAdapter(false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // Request code 10 takes an image from the returned URI or from a fallback file, code 11
        // only from the returned URI, and every other code is ignored.
        int activity_ProfileImage = 10;
        int activity_GalleryImage = 11;

        if (requestCode != activity_ProfileImage && requestCode != activity_GalleryImage)
            return;

        String imagePath = null;
        Uri uri = null;
        try {
            if (requestCode == activity_ProfileImage) {
                if (resultCode == Activity.RESULT_OK) {

                    // With no URI in the result, the fallback is eqCamPic.JPEG in the app's
                    // external files directory, used only if that file exists.
                    uri = (imageReturnedIntent != null) ? imageReturnedIntent.getData() : null;

                    if (uri == null) {
                        File image = new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG");
                        if (image.exists())
                            imagePath = image.getPath();
                    }
                }
            } else if (requestCode == activity_GalleryImage) {
                if (resultCode == Activity.RESULT_OK) {
                    uri = imageReturnedIntent.getData();
                }
            }

            // Resolves a path from the URI, which may be null, together with the fallback path; a
            // null result ends handling without touching the adapter.
            imagePath = AppUtils.getImagePath(getContext(), uri, imagePath);
            if (imagePath == null) return;

            adapter.applyEditedImage(imagePath);

        } catch (Exception e) {
            // Any exception along the way, such as a null adapter, shows an error toast and is
            // logged.
            Toaster.error(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            AppUtils.logError(true, e, getContext());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance(getContext().getApplicationContext());

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view;
        try {
            view = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
            // Returning null leaves the fragment without a view, and none of the lookups below
            // run.
            return null;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);

        playAllButton = (FloatingActionButton) view.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);
        // The accent colour comes from app.dialogs.AppUtils, not the app.helpers AppUtils imported
        // above.
        playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Routed through dispatchAction, so the click does nothing until the adapter
                    // has loaded.
                    dispatchAction(ArtistAdapter.ArtistAction.PlayAllButton);
                } catch (Exception e) {
                    AppUtils.logError(true, e, getContext());
                }
            }
        });

        fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        fastScroller.setActive(true);
        fastScroller.setVisibility(View.INVISIBLE);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                // Re-checks scroller visibility after every layout pass, so the scroller is hidden
                // whenever a pass finds no visible item.
                updateScrollerVisibility(findFirstVisibleItemPosition(), findLastVisibleItemPosition());
            }
        };

        ((LinearLayoutManager) layoutManager).setItemPrefetchEnabled(false);

        recyclerView.setLayoutManager(layoutManager);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // The loader exists only if initImageCache ran; once it is dropped, the next
            // getImageCache call builds a new one.
            if (imageCache != null) imageCache.shutdown();
            imageCache = null;
        } catch (Exception ignored) {
            AppUtils.logError(true, ignored, getContext());
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // cancel(true) interrupts the worker, and a cancelled AsyncTask calls onCancelled
            // instead of onPostExecute, so a late result is not attached to a detached fragment.
            if (loadTask != null) loadTask.cancel(true);
        } catch (Exception ignored) {
            AppUtils.logError(true, ignored, getContext());
        } finally {
            // Reset even if cancel throws, so a reattached fragment can load again.
            loadTask = null;
            loading = false;
        }

        try {
            recyclerView.removeAllViews();
            // With the adapter null, dispatchAction, finishActionMode and refreshVisibleHolders
            // become no-ops, and the next loadAdapter call builds a new adapter.
            adapter = null;
            recyclerView = null;
        } catch (Exception ignored) {
            AppUtils.logError(true, ignored, getContext());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any selection action mode when the fragment leaves the foreground.
        finishActionMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // Under Main, the list loads only while the pager shows page index 3; other hosts go
            // straight to loadAdapter. An exception here is logged, and loading still proceeds.
            if (getActivity().getClass().equals(Main.class)) {
                Main activity = (Main) getActivity();
                if (activity.viewPager.getCurrentItem() != 3) {//4e Fragmento
                    return;
                }
            }

        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }

        loadAdapter(false, false);
    }

    public void refreshVisibleHolders() {
        try {
            if (adapter == null) return;

            // Scans from position 0, not from the first visible item; positions without a bound
            // holder are re-bound through notifyItemChanged, uncounted until a bound holder has
            // been updated.
            int first = 0;
            int last = adapter.getItemCount();

            int offscreenUpdated = 0;
            boolean someItemUpdated = false;
            for (int i = first; i < last; i++) {

                // After a bound holder is updated, each later position without one counts as
                // offscreen. For example, with holders at 0–9, positions 10–16 raise the count to
                // 7 and are notified, and the loop stops at 17.
                if (offscreenUpdated > 6) break; // Atualizar apenas os elementos visiveis

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);

                if (holder == null) {
                    if (someItemUpdated) offscreenUpdated++;
                    adapter.notifyItemChanged(i);
                } else {
                    // Holders of view type 1 are skipped without notification; the cast below
                    // assumes every other bound holder is an ArtistViewHolder.
                    if (holder.getItemViewType() == 1) continue;
                    ((ArtistAdapter.ArtistViewHolder) holder).updateSelectionIcon();
                    adapter.notifyItemChanged(i);
                    someItemUpdated = true;
                }

            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    public void initImageCache(SearchActivity.InitTarget tipoBusca) {
        // Only the ImageCache and Todas targets create the loader, and never a second one while
        // one exists.
        if ((tipoBusca.equals(SearchActivity.InitTarget.ImageCache) || tipoBusca.equals(SearchActivity.InitTarget.Todas))) {
            if (imageCache == null)
                imageCache = new ArtworkLoader(getActivity(), "Artist", null);
        }
    }

    public ArtworkLoader getImageCache() {
        // Creates the loader through the ImageCache target on first access, and on the first
        // access after onDestroy.
        if (imageCache == null) initImageCache(SearchActivity.InitTarget.ImageCache);
        return imageCache;
    }

    public void finishActionMode() {
        try {
            // There is nothing to finish before the adapter loads or when no action mode is
            // active.
            if (adapter != null && adapter.actionMode != null) {
                adapter.actionMode.finish();
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    public void dispatchAction(ArtistAdapter.ArtistAction action) {
        // Ignored until the background build has attached an adapter, and again after onDetach.
        if (adapter != null) adapter.runAction(action);
    }
}
