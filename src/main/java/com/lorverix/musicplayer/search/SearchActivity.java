/*
 * Search screen for the music library: onCreate starts loading a background image, and the
 * listener's onDone callback then builds the toolbar, result list and search box and starts the
 * first search. Every query change calls runSearch, which replaces the background HandlerThread,
 * bumps the shared searchId counter and posts message 10. handleMessage builds a result adapter on
 * that background thread, then posts message 20 so the main thread attaches it. Helper loaders are
 * created in onCreate, handed out through getters that rebuild and report them when missing, and
 * released in onDestroy, while onStop tears down the threads.
 */
package com.lorverix.musicplayer.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.banner.InterstitialManager;
import search.SearchAdapter;
import app.batch.BatchMusicManager;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.dialogs.MediaFileDeleter;
import app.folder.FolderBatchLoader;
import app.helpers.AppUtils;
import app.helpers.CrashReporter;
import ringtone.RingtoneSetter;
import toast.Toaster;

import com.lorverix.musicplayer.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;
import com.lapism.searchview.SearchHistoryTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the Handler.Callback for both the main-thread handler and the background handler, so
 * handleMessage runs on whichever thread owns the looper of the message being handled.
 */
public class SearchActivity extends AppCompatActivity implements android.os.Handler.Callback {

    public InterstitialManager interstitialAdController;
    private HandlerThread backgroundThread;
    private FolderBatchLoader folderBatch;
    private BatchMusicManager batchMusic;
    private ArtworkLoader imageCache;

    /**
     * mainHandler targets the main looper and survives query changes; searchHandler is rebuilt on
     * each new background thread.
     */
    private Handler mainHandler, searchHandler = null;
    private SearchView searchView;
    private com.lapism.searchview.SearchAdapter searchAdapter;
    private RecyclerView recyclerView;
    private SearchAdapter resultAdapter;
    private SimpleDraweeView backgroundView;
    private ImageLoader artworkLoader;
    private String queryText;
    private SearchHistoryTable searchHistory;
    PopupMenu popupMenu;
    /**
     * Set only by onStop and onRestart and read only as crash-report keys when a helper getter
     * finds its field null.
     */
    private boolean wasStopped = false;
    private boolean wasRestarted = false;
    /**
     * Identifies the latest search: runSearch bumps it under the activity lock and handleMessage
     * compares against it to drop stale requests. It starts at 0, so the first search carries id
     * 1.
     */
    private volatile long searchId = 0;

    ImageLoader.ImageCallback imageListener = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {
        }
        @Override
        public void onSuccessWithPath(Bitmap bitmap, String selectedFilePath) {
        }
        @Override
        public void onDone(Boolean foundImage) {

            // A missing image falls back to a solid color so the background still gets a fill.
            if (!foundImage)
                backgroundView.setImageResource(R.color.knob_black);

            // Toolbar, list and search box are only set up here, after the background load reports
            // done; the runSearch call at the end fills the list for the current query, which
            // starts out empty.
            Toolbar searchToolbar = (Toolbar) findViewById(R.id.search_activity_toolbar);

            TextView tv;
            tv = (TextView) findViewById(R.id.search_activity_toolbar_title);
            tv.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
            tv.setAlpha(app.dialogs.AppUtils.alphaHigh);

            setSupportActionBar(searchToolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayShowTitleEnabled(false);

            searchToolbar.setTitleTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));

            recyclerView = (RecyclerView) findViewById(R.id.search_activity_recyclerViewLayout);
            LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(SearchActivity.this);
            recyclerViewLayoutManager.setReverseLayout(false);
            recyclerView.setLayoutManager(recyclerViewLayoutManager);

            setupSearchView();
            runSearch();
        }
    };

    /**
     * Starts a fresh search for queryText by discarding the old background thread and its queued
     * work, then posting message 10 with a new id to a new thread. For example, typing "r" then
     * "ro" posts ids 1 and 2: if message 1 is still queued it dies with its looper, and if it is
     * already running its result is ignored because 1 no longer equals searchId.
     */
    private void runSearch() {
        stopThreads(true);
        try {
            if (backgroundThread == null) {
                backgroundThread = new HandlerThread("BackThreadSearch");
                // MAX_PRIORITY is 10, so this sets priority 5, the same value as
                // Thread.NORM_PRIORITY.
                backgroundThread.setPriority(Thread.MAX_PRIORITY-5);
                backgroundThread.start();
            }
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper(), this);
            if (searchHandler == null)
                searchHandler = new Handler(backgroundThread.getLooper(), this);
            // The increment uses the same lock that handleMessage holds while storing an adapter,
            // so the id check and the store there cannot straddle a bump.
            synchronized (this) {
                searchId++;
            }
            searchHandler.removeCallbacksAndMessages(null);
            // handleMessage passes queryText to the adapter, so null is replaced by an empty query
            // before the first post.
            if (queryText == null) queryText = "";
            // The long id is boxed into a Long as the message object; handleMessage unboxes it.
            Message m = Message.obtain(searchHandler, 10, searchId);
            m.sendToTarget();
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }
    }

    /**
     * Configures the search box, its listeners and an initially empty suggestion adapter, then
     * opens it with focus so typing can start at once. Any exception is logged and leaves
     * searchView null.
     */
    private void setupSearchView() {

        try {
            searchView = (SearchView) findViewById(R.id.activity_search_searchView);
            searchHistory = new SearchHistoryTable(SearchActivity.this);
            searchView.setVoice(false);
            searchView.setShowLeftIcon(true);
            searchView.setShadow(false);
            searchView.setShouldClear(true, false);

            searchView.setOnMenuClickListener(new SearchView.OnMenuClickListener() {

                @Override
                public void onMenuClick() {
                    onBackPressed();
                }
            });

            if (searchView != null) {
                searchView.setHint(R.string.menu_pesquisar);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Runs a full search on every keystroke, with surrounding spaces trimmed
                        // off the stored query.
                        queryText = query.trim();
                        runSearch();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        SearchItem item = new SearchItem(query);
                        searchHistory.addItem(item);
                        searchView.close(false);
                        searchView.hideKeyboard();
                        return true;
                    }
                });

                searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
                    @Override
                    public boolean onClose() {
                        return true;
                    }

                    @Override
                    public boolean onOpen() {
                        return true;
                    }
                });

                // Starts empty; nothing in this class adds to it.
                final List<SearchItem> suggestionsList = new ArrayList<>();
                //noinspection unchecked
                searchAdapter = new com.lapism.searchview.SearchAdapter(SearchActivity.this, searchView, suggestionsList, true);
                searchAdapter.addOnItemClickListener(new com.lapism.searchview.SearchAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Copies the tapped row's text into the box and submits it.
                        TextView textView = (TextView) view.findViewById(R.id.textView_item_text);
                        CharSequence text = textView.getText();
                        searchView.setQuery(text.toString(), true);
                    }
                });

                searchView.setAdapter(searchAdapter);
                searchView.open(true);
                searchView.addFocus(true);
            }
        } catch (Exception e1) {
            AppUtils.logError(false, e1, SearchActivity.this);
            searchView = null;
        }
    }

    /**
     * Makes the app bar transparent so the background image shows through, and gives the title the
     * light text color.
     */
    private void styleToolbar() {

        View appBar = findViewById(R.id.search_activity_appbar);
        appBar.setBackground(new ColorDrawable(getResources().getColor(app.dialogs.AppUtils.transparentColor)));

        TextView titleTv = ((TextView) findViewById(R.id.search_activity_toolbar_title));
        titleTv.setTextColor(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
    }

    /**
     * Quits the background looper and drops its handler so queued search messages are discarded.
     * runSearch passes true to keep mainHandler, while onStop passes false to also clear pending
     * main-thread messages such as a queued adapter swap. The background steps null their fields
     * even when they throw, so a later runSearch rebuilds them from scratch.
     */
    public void stopThreads(boolean shouldKeepMainHandler) {
        try {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
                backgroundThread.quit();
                backgroundThread.getLooper().quit();
                backgroundThread = null;
            }
        } catch (Exception e) {
            backgroundThread = null;
        }
        try {
            if (searchHandler != null) {
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.getLooper().quit();
                searchHandler = null;
            }
        } catch (Exception e) {
            searchHandler = null;
        }
        if (!shouldKeepMainHandler) {
            try {
                if (mainHandler != null) {
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.getLooper().quit();
                    mainHandler = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates each requested helper only if its field is null, so repeated calls are harmless;
     * Todas creates all three. The folder loader is sized from a dimension resource and reuses
     * artworkLoader, so this must run after onCreate sets that field.
     */
    public void ensureComponents(InitTarget target){
        if (((target.equals(InitTarget.FolderBatch)) || target.equals(InitTarget.Todas)) && folderBatch == null) {
            int desiredSize = (int) this.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
            folderBatch = new FolderBatchLoader(this, desiredSize, artworkLoader);
        }
        if (((target.equals(InitTarget.BatchMusic)) || target.equals(InitTarget.Todas)) && batchMusic == null) {
            batchMusic = new BatchMusicManager(this, "MSearch");
        }
        if (((target.equals(InitTarget.ImageCache)) || target.equals(InitTarget.Todas)) && imageCache == null) {
            imageCache = new ArtworkLoader(this, "Search1", null);
        }
    }

    public enum InitTarget {Todas, ImageCache, BatchMusic, FolderBatch, }

    /**
     * Returns the helper, recreating it when missing (for example after onDestroy nulled it) and
     * reporting a non-fatal error with the finishing, restart and stop flags attached as keys.
     */
    public BatchMusicManager getBatchMusic() {
        if (batchMusic == null) {
            ensureComponents(InitTarget.BatchMusic);
            FirebaseCrashlytics.getInstance().setCustomKey("isFinishing", this.isFinishing());
            FirebaseCrashlytics.getInstance().setCustomKey("RestartCalled", this.wasRestarted);
            FirebaseCrashlytics.getInstance().setCustomKey("StopCalled", this.wasStopped);
            AppUtils.logError(true, new Exception("My: Null BatchMusic"), this);
        }
        return batchMusic;
    }

    /**
     * Same recover-and-report pattern as getBatchMusic, for the artwork cache.
     */
    public ArtworkLoader getImageCache() {
        if (imageCache == null) {
            ensureComponents(InitTarget.ImageCache);
            FirebaseCrashlytics.getInstance().setCustomKey("isFinishing", this.isFinishing());
            FirebaseCrashlytics.getInstance().setCustomKey("RestartCalled", this.wasRestarted);
            FirebaseCrashlytics.getInstance().setCustomKey("StopCalled", this.wasStopped);
            AppUtils.logError(true, new Exception("My: Null ImageCache"), this);
        }
        return imageCache;
    }

    /**
     * Same recover-and-report pattern as getBatchMusic, for the folder loader.
     */
    public FolderBatchLoader getFolderBatch() {
        if (folderBatch == null) {
            ensureComponents(InitTarget.FolderBatch);
            FirebaseCrashlytics.getInstance().setCustomKey("isFinishing", this.isFinishing());
            FirebaseCrashlytics.getInstance().setCustomKey("RestartCalled", this.wasRestarted);
            FirebaseCrashlytics.getInstance().setCustomKey("StopCalled", this.wasStopped);
            AppUtils.logError(true, new Exception("My: Null SearchForFolder"), this);
        }
        return folderBatch;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10: {
                long searchId;
                try {
                    searchId = (long) msg.obj;
                } catch (Exception e){
                    // A non-Long object gives -1, which cannot match a counter that starts at 0
                    // and only goes up, so the message is dropped.
                    searchId = -1;
                }
                // The early check skips building an adapter for a query that has already been
                // replaced.
                if (searchId != this.searchId)
                    return true; // drop unreleated request

                // Builds the adapter on the background thread, using queryText as it reads at this
                // moment.
                SearchAdapter adapter = new SearchAdapter(SearchActivity.this, this, queryText);

                // Rechecks under the lock because runSearch may have bumped the id while the
                // adapter was being built; a stale adapter is discarded instead of overwriting a
                // newer one.
                synchronized (this) {
                    if (searchId != this.searchId)
                        return true; // drop unreleated request
                    resultAdapter = adapter;
                }

                // Hands off to the main thread, since the RecyclerView is only touched there.
                searchEndHandler(null);

                break;
            }
            case 20: {
                // Attaches whatever resultAdapter holds when this runs, which is the newest
                // adapter stored so far.
                recyclerView.setAdapter(resultAdapter);
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void searchEndHandler(Void result) {
        // The argument is always null here; it only rides along as the message object.
        Message m = Message.obtain(mainHandler, 20, result);
        m.sendToTarget();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Ringtone handling gets the first look and consumes the result when it matches.
        if (RingtoneSetter.handleActivityResult(SearchActivity.this, requestCode))
            return;

        // These request codes come from MediaFileDeleter rather than fixed constants; the adapter
        // receives the pending delete list and whether the user approved.
        if (requestCode == MediaFileDeleter.nextDeleteRequestCode(false, null)) {
            if (resultAdapter != null)
                resultAdapter.onFileDeleted(MediaFileDeleter.getPendingDeletes(), resultCode == RESULT_OK);
        } else if (requestCode == MediaFileDeleter.nextEditRequestCode(false, null, MediaFileDeleter.EditType.EditTag)) {
            if (resultCode == RESULT_OK) {
                if (resultAdapter != null)
                    resultAdapter.closeMetadataEditor();
            } else
                Toaster.error(SearchActivity.this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 10) {
            try {
                Uri selectedImage = null;
                String selectedImagePath = null;
                if (resultCode == RESULT_OK) {
                    selectedImage = (returnedIntent != null) ? returnedIntent.getData() : null;
                    if (selectedImage == null) {
                        // When no Uri is returned, this falls back to a photo file in the app's
                        // external files directory, used only if it exists.
                        File mImageFile = new File(getExternalFilesDir(null) + "/eqCamPic.JPEG");
                        if (mImageFile.exists())
                            selectedImagePath = mImageFile.getPath();
                    }
                }
                String path = AppUtils.getImagePath(SearchActivity.this, selectedImage, selectedImagePath);
                // Nothing usable was chosen, so the artwork stays unchanged.
                if (path == null) return;
                resultAdapter.updateImage(path);
            } catch (Exception e) {
                Toaster.error(SearchActivity.this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                AppUtils.logError(true, e, SearchActivity.this);
            }
        } else if (requestCode == 11) {
            // Code 11 uses only the returned Uri, with no file fallback.
            try {
                Uri selectedImage = null;
                if (resultCode == RESULT_OK)
                    selectedImage = returnedIntent.getData();
                String path = AppUtils.getImagePath(SearchActivity.this, selectedImage, null);
                if (path == null) return;
                resultAdapter.updateImage(path);
            } catch (Exception e) {
                Toaster.error(SearchActivity.this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                AppUtils.logError(true, e, SearchActivity.this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the shared-element return transition before closing; the search box menu icon and
        // toolbar Up both route here.
        finishAfterTransition();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this.getApplicationContext(), false);
        app.dialogs.AppUtils.setScreenName(this.getLocalClassName());
        artworkLoader = ImageLoader.getInstance(this.getApplicationContext());

        setContentView(R.layout.activity_search);

        backgroundView = (SimpleDraweeView) findViewById(R.id.search_activity_background);
        // When the exit transition ends, shared SimpleDraweeView elements are made visible again
        // on the UI thread.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onSharedElementEnd(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
                for (View v : sharedElements) {
                    if (v instanceof SimpleDraweeView) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                v.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
        if (interstitialAdController == null)
            interstitialAdController = new InterstitialManager(SearchActivity.this);

        // Helpers are created before the background load starts, so the getters normally find them
        // already set.
        ensureComponents(InitTarget.Todas);
        // The rest of the screen is built in imageListener.onDone once this load reports back.
        artworkLoader.applyBackground(backgroundView, imageListener);
        styleToolbar();
    }

    /**
     * Releases each helper and nulls its field, so a getter called afterwards would recreate it
     * and log an error.
     */
    protected void onDestroy() {
        if (interstitialAdController != null)
            interstitialAdController.release(false);
        interstitialAdController = null;
        if (folderBatch != null)
            folderBatch.release();
        folderBatch = null;
        if (batchMusic != null)
            batchMusic.release();
        batchMusic = null;
        try {
            if (imageCache != null)
                imageCache.shutdown();
            imageCache = null;
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }

        super.onDestroy();
    }

    protected void onRestart() {
        wasRestarted = true;
        super.onRestart();
    }

    /**
     * If super.onResume throws, the error is logged and the activity closes instead of crashing.
     */
    protected void onResume() {
        try {
        super.onResume();
        } catch (Exception e){
            AppUtils.logError(true, e, this);
            finish();
        }
    }

    protected void onStart() {

        super.onStart();
        AppUtils.appendLog(this, "RD_1003" , SearchActivity.class.getName(), null, null,null,null,null,null);

        try {
            // Registers this screen with the music service under its class name; onStop removes
            // the same name.
            app.dialogs.AppUtils.startMusicService(this, null, null, SearchActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }
    }

    /**
     * Dismisses any open popup, tears down the handlers and unregisters from the music service.
     * Nothing here or in onRestart restarts the threads, so after a return no background search
     * runs until the next query change calls runSearch.
     */
    protected void onStop() {
        wasStopped = true;
        super.onStop();
        AppUtils.appendLog(this, "RD_1005" ,SearchActivity.class.getName(), null, null,null,null,null,null);

        try {
            if (popupMenu != null)
                popupMenu.dismiss();
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }

        try {
            stopThreads(false);
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }

        app.dialogs.AppUtils.removeConnectedItem(this,SearchActivity.class.getName());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
