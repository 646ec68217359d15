/*
 * Shows the folder list in a RecyclerView whose FolderAdapter is built on a background thread and
 * installed on the main thread. Building starts from onResume and runs once until onDetach drops
 * the adapter; a loading flag stops overlapping builds. The fragment also lazily creates the
 * FolderBatchLoader and ArtworkLoader the adapter asks for, and frees them in onDestroy. It routes
 * camera and picker results to the adapter as an image path, and forwards play and selection
 * actions to the adapter.
 */
package app.folder;

import app.billing.AppPreferences;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.helpers.AppUtils;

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
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class LibraryFragment  extends Fragment {

    protected RecyclerView recyclerView;
    protected FolderAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private RecyclerViewFastScroller fastScroller;
    public FloatingActionButton playAllButton;
    private MaterialProgressBar progressBar;


    private ImageLoader imageLoader;

    private FolderBatchLoader folderBatchLoader;

    private ArtworkLoader imageCache;

    /**
     * Kept so onDetach can cancel a build that is still running.
     */
    private AsyncTask loadTask;
    /**
     * Set true when a build starts; cleared in onPostExecute or onDetach, so a second call during
     * a build returns at once.
     */
    private boolean loading = false;


    /**
     * With recreate false, an existing adapter ends the call, so reload and onResume build the
     * adapter only once until onDetach sets it back to null.
     */
    private void loadAlbums(boolean recreate, boolean changeOrientation) {

        if (!recreate) {
            if (adapter != null) {
                return;
            }
        }

        try {
            if (loading){
                return;
            }

            loading = true;

            try{

                // The progress bar is shown on every platform level except Android 7.0 (API 24).
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                    // progressBar stays null if the activity lookup in onCreateView failed; the
                    // resulting exception is caught and logged, and the build still starts.
                    progressBar.setVisibility(View.VISIBLE);
                }

            }catch(Exception ex){
                AppUtils.logError(true, ex, getContext());
            }

            loadTask = new AsyncTask<Void, Void, FolderAdapter>() {

                @Override
                protected FolderAdapter doInBackground(Void... params) {
                    // Built off the main thread; the result reaches the main thread only through
                    // onPostExecute.
                    return new FolderAdapter(getContext(), getActivity(), LibraryFragment.this);

                }


                @Override
                protected void onPostExecute(FolderAdapter result) {

                    // Reset first so a later loadAlbums can start a new build. After onDetach
                    // cancels the task, AsyncTask calls onCancelled instead of this method, so the
                    // nulled recyclerView is not touched.
                    loading = false;
                    adapter = result;

                    recyclerView.setAdapter(adapter);
                    if (fastScroller != null) {
                        // The fast scroller was made INVISIBLE in onCreateView and appears only
                        // once data is in place.
                        fastScroller.setVisibility(View.VISIBLE);
                    }


                    // The play-all button appears only when the preference for it is on.
                    if ((playAllButton != null) && AppPreferences.getInstance(getContext()).isPlayButtonAllScreen()) {
                        playAllButton.show();
                    }

                        try{
                            // Hides the same activity-level scan progress bar that was shown when
                            // the build started.
                            getActivity().findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE );
                        }catch (Exception ex){
                            AppUtils.logError(true, ex, getContext());
                        }


                    super.onPostExecute(result);
                }

            }.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
            });

        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }

    }


    public void reload() {
        loadAlbums(false, false);
    }

    /**
     * Request 10 is a camera capture and 11 an image pick; any other request code returns without
     * effect. Any exception here, including a missing adapter, shows an error toast and is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Uri uri = null;
        String path = null;

        try {

            switch (requestCode) {
                case 10: // picture taken with the camera
                    if (resultCode == Activity.RESULT_OK) {

                        uri = (data != null) ? data.getData() : null;

                        if (uri == null) {
                            // When the camera result carries no Uri, the app's external files
                            // folder is checked for eqCamPic.JPEG, and its path is used if that
                            // file exists.
                            path = new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG").exists() ? new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG").getPath() : null;
                        }

                    }
                    break;
                case 11:
                    if (resultCode == Activity.RESULT_OK) {

                        uri = data.getData();
                    }
                    break;
                default:
                    return;
            }

            // also reached for a cancelled request, with neither uri nor path
            path = AppUtils.getImagePath(getContext(), uri, path);

            // Nothing is passed to the adapter when no image path could be resolved.
            if (path == null){return;}

            adapter.onImageSelected(path);

        } catch (Exception ex) {
            Toaster.error(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            AppUtils.logError(true, ex, getContext());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists because ensureLoaders hands it to FolderBatchLoader.
        imageLoader = ImageLoader.getInstance(getContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root;

        try {

            root = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);


        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
            return null;
        }


        recyclerView = root.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
        playAllButton =  root.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);


        // Tinted with the accent color from app.dialogs.AppUtils, which is not the imported
        // AppUtils class.
        playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));

        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Goes through performAction, which does nothing while the adapter is still
                    // being built.
                    LibraryFragment.this.performAction(FolderAdapter.PlayAction.PlayAllButton);
                } catch (Exception ex) {
                    AppUtils.logError(true, ex, getContext());
                }

            }
        });


        fastScroller = root.findViewById(R.id.activity_main_recycler_view_base_fastscroller);

        fastScroller.setActive(true);

        fastScroller.setVisibility(View.INVISIBLE);


        try{
            // The scan progress bar lives in the activity's layout, not in root, so the lookup
            // goes through getActivity.
            progressBar = (MaterialProgressBar) getActivity().findViewById(R.id.activity_main_layout_principal_progressBar_scan);
        }catch(Exception ex){
            AppUtils.logError(true, ex, getContext());
        }

        // After each layout pass, a first visible position of -1 (for example, an adapter with
        // zero items) sets the fast scroller to GONE, even if onPostExecute had just made it
        // VISIBLE.
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                final int firstIndex = findFirstVisibleItemPosition();

                switch (firstIndex) {
                    case -1:
                        fastScroller.setVisibility(View.GONE);

                        break;
                    case 0:
                        findLastVisibleItemPosition();
                        break;
                    default:
                        break;
                }
            }
        };

        layoutManager.setItemPrefetchEnabled(false);

        recyclerView.setLayoutManager(layoutManager);

        // The scroller is attached only after the layout manager is set on the RecyclerView.
        fastScroller.setRecyclerView(recyclerView);

        fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        return root;
    }



    /**
     * Loaders are nulled after release so the getters would build fresh ones if called again.
     */
    @Override
    public void onDestroy() {

        try {

            if (folderBatchLoader != null) {
                folderBatchLoader.release();
                folderBatchLoader = null;
            }

            if (imageCache != null) {
                imageCache.shutdown();
                imageCache = null;
            }

        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }


        super.onDestroy();
    }

    /**
     * Cancels any running build and clears loading in finally, so the next onResume can start a
     * new build even if cancel threw. Dropping the adapter and recyclerView forces a full rebuild;
     * if onCreateView failed, recyclerView is null and the exception is logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {

            if (loadTask != null){
                loadTask.cancel(true);
            }

        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }finally{
            loadTask = null;
            loading = false;
        }

        try{
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;

        }catch(Exception ex){
            AppUtils.logError(true, ex, getContext());
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any open action mode so it does not outlive the visible page.
        dismissActionMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        try{
            // Only an activity whose class is exactly Main is checked: there the build waits until
            // the pager shows page 4. Any other host loads at once, and a failed check is logged
            // before loading anyway.
            if (getActivity().getClass().equals(Main.class)) {
                if (((Main) getActivity()).viewPager.getCurrentItem() != 4) {
                    return;
                }
            }
        }catch(Exception ex){
            AppUtils.logError(true, ex, getContext());
        }
        loadAlbums(false, false);
    }

    public void onSelectionChanged(int count) {


    }

    public void refreshItems() {

        try {

            if (adapter == null) {
                return;
            }
            // Counts positions without a bound holder once at least one bound holder has been
            // seen. Unbound positions before the first bound one are not counted. Example:
            // positions 0 to 9 bound and 10 to 16 unbound give a count of 7, so the loop returns
            // at 17 and later positions get no notify.
            int flag = 0;
            boolean boundSeen = false;

            final int n = adapter.getItemCount();

            for (int i = 0; i < n; i++) {

                // gives up after more than six unbound rows past the bound ones
                if (flag > 6) {
                    return;
                }

                RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(i);
                if (h == null) {
                    // Unbound positions are still notified so they rebind when scrolled into view.
                    if (boundSeen) {flag++;}
                    adapter.notifyItemChanged(i);
                    continue;
                }

                final int type = h.getItemViewType();

                // rows of view type 1 are skipped
                if (type != 1) {
                    ((FolderAdapter.FolderViewHolder) h).updateCheckbox();

                    adapter.notifyItemChanged(i);

                    boundSeen = true;
                }

            }


        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }

    }

    /**
     * Todas builds both loaders; FolderBatch and ImageCache each build only their own. Each loader
     * is created only while its field is null, so repeated calls reuse it.
     */
    public void ensureLoaders(SearchActivity.InitTarget type) {


        if (type.equals(SearchActivity.InitTarget.FolderBatch) || type.equals(SearchActivity.InitTarget.Todas)) {

            if (folderBatchLoader == null) {

                // The dimension resource is converted to pixels and truncated to an int for the
                // batch loader's image size.
                int imgSize = (int) getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
                folderBatchLoader = new FolderBatchLoader(getActivity(), imgSize, imageLoader);
            }
        }


        if (type.equals(SearchActivity.InitTarget.ImageCache) || type.equals(SearchActivity.InitTarget.Todas)) {

            if (imageCache == null) {
                imageCache = new ArtworkLoader(getActivity(), "Fold1", null);

            }
        }

    }

    /**
     * Created on first request, so callers never need to call ensureLoaders first.
     */
    public ArtworkLoader getImageCache() {
        if (imageCache == null) {
            ensureLoaders(SearchActivity.InitTarget.ImageCache);
        }
        return imageCache;
    }

    public FolderBatchLoader getFolderBatchLoader() {
        if (folderBatchLoader == null) {
            ensureLoaders(SearchActivity.InitTarget.FolderBatch);
        }
        return folderBatchLoader;

    }

    /**
     * Does nothing while no adapter exists or no action mode is open.
     */
    public void dismissActionMode() {
        try {

            if (adapter != null && adapter.actionMode != null) {
                adapter.actionMode.finish();

            }
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }
    }

    /**
     * Ignored until the background build has installed the adapter.
     */
    public void performAction(FolderAdapter.PlayAction action) {
        if (adapter != null){
            adapter.startActionSimple(action);
        }
    }

}
