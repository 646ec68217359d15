/*
 * Shows the recent-items list in a RecyclerView, builds its adapter on a background thread, and
 * highlights the row that playback events report. onCreate fetches the database, preferences and
 * image loader. onCreateView wires the list, a fast scroller that stays hidden until an adapter
 * arrives, and a play-all button. onResume calls loadAdapter unless static flags or the host pager
 * suppress it. Between onStart and onStop, EventBus delivers playback commands to updateSelection,
 * which restyles rows found by view tag. onActivityResult forwards ringtone, delete, tag-edit and
 * image-pick results to the adapter.
 */
package app.recents;

import app.batch.BatchMusicManager;
import app.billing.AppPreferences;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.dialogs.MediaFileDeleter;
import app.helpers.AppUtils;
import ringtone.RingtoneSetter;
import toast.Toaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragment extends Fragment {
    /**
     * Static, so shared by every instance; onResume resets it and returns without reloading, so
     * setting it suppresses exactly one reload.
     */
    public static boolean skipNextResume = false;
    /** Set when the tag editor opens on API 30 and later. */
    public static boolean scopedEditPending = false;

    protected RecyclerView.LayoutManager layoutManager;
    protected RecentsAdapter adapter;
    protected RecyclerView recyclerView;

    private RecyclerViewFastScroller fastScroller;
    /**
     * Kept so onDetach can cancel a build that is still running.
     */
    private AsyncTask loadTask;
    
    private BatchMusicManager recents;
    private ArtworkLoader imageCache;
    private ImageLoader imageLoader= null;
     private MusicDatabase database;
    private SharedPreferences prefs;
     
    /**
     * The last id and state passed to updateSelection; null until the first non-empty id arrives.
     * They decide which rows are un-highlighted and highlighted.
     */
    public String selectedId = null;
    public int selectedState = 0;
    public FloatingActionButton playAllButton;
    /**
     * Blocks a second build while one is running; set before the task starts and cleared in
     * onPostExecute or onDetach.
     */
    private boolean loading = false;

    /**
     * With default_order false, nothing happens once an adapter exists, so only a first load gets
     * through. Calls also return early while a build is running, or when the recent items equal
     * the adapter's savedList. Otherwise a new RecentsAdapter is built off the main thread and
     * attached when done. Exceptions are only logged.
     */
    private void loadAdapter(boolean default_order, boolean clear) {
        try {
            if (!default_order && adapter != null) {
                return;
            }
            
            if (loading) {
                return;
            }

            // Skip reloading when the recent list has not changed
            if (adapter != null && adapter.savedList!= null) {
                // Queried on the calling thread. ArrayList.equals needs the same size and
                // pairwise-equal elements in order, so a reordered list still triggers a rebuild.
                ArrayList tmp = database.getRecentItems();
               
                
                if (adapter.savedList != null && tmp != null && adapter.savedList.equals(tmp)) {
                    return;
                }
            }

            // Set before the task exists, so a call made during the build returns at the loading
            // check.
            loading = true;
            loadTask = new AsyncTask<Void, Void, RecentsAdapter>() {
                @Override
                protected RecentsAdapter doInBackground(Void... params) {
                    // The adapter constructor runs here, off the main thread, and receives this
                    // fragment.
                    return new RecentsAdapter(getContext(),getActivity(),LibraryFragment.this);
                }

                @Override
                protected void onPostExecute(RecentsAdapter result) {
                    // Runs on the main thread; clears the guard, then swaps in the new adapter.
                    loading = false;
                    adapter = result;
                    recyclerView.setAdapter(adapter);

                    // The scroller was made invisible in onCreateView and is revealed only once
                    // data is attached.
                    if (fastScroller != null) {
                        fastScroller.setVisibility(View.VISIBLE);
                    }
                    
                    // The button is shown only when the preference asks for it; otherwise its
                    // visibility is left as it is.
                    if (playAllButton != null && AppPreferences.getInstance(getContext()).isPlayButtonAllScreen()) {
                        playAllButton.show();
                    }
                    
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(new Executor() {
                // Each build gets its own new thread at maximum priority instead of AsyncTask's
                // shared serial executor, so it does not wait behind other AsyncTasks.
                @Override
                public void execute(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                }
            });
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    // State 3 is the "playing" playback state
    public void updateSelection(String IDMusic, int state) {
        // First non-empty id: remember it and style its row. Rows are found by the tags
        // "AnimationSelected"+id and "TituloSelected"+id, so only views currently in the
        // RecyclerView change. The indicator is shown only for state 3, while the title turns
        // accent-colored for any state. A null or empty first id changes nothing.
        if (selectedId == null && IDMusic != null && !IDMusic.equals("")) {
            selectedId = IDMusic;
            this.selectedState = state;

            View progressBarHolder = recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progressBarHolder != null && this.selectedState == 3) {
                ((AVLoadingIndicatorView) progressBarHolder).show();                    
            }
            
            progressBarHolder = recyclerView.findViewWithTag("TituloSelected" + selectedId);
            if (progressBarHolder != null) {
                ((TextView) progressBarHolder).setTextColor(getResources().getColor(app.dialogs.AppUtils.accentLightColor));
            }
        } else if (selectedId != null && selectedId.equals(IDMusic) && this.selectedState != state) {
            // Same item, new state: only the indicator is toggled and the title color stays. The
            // same id with the same state matches no branch and does nothing.
            this.selectedState = state;
            View progressBarHolder;
            progressBarHolder = recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progressBarHolder != null) {
                if (this.selectedState== 3) {
                    ((AVLoadingIndicatorView) progressBarHolder).show();
                } else {
                    ((AVLoadingIndicatorView) progressBarHolder).hide();
                }
            }
        } else if (selectedId != null && !selectedId.equals(IDMusic)) {
            // A different item: un-style the old row, then style the new one. The old title is
            // reset to white only when the old indicator view was found. A null IDMusic also lands
            // here and clears selectedId, so the next non-empty id goes through the first branch.
            View progressBarHolder;
            progressBarHolder = recyclerView.findViewWithTag("AnimationSelected" + selectedId);
            if (progressBarHolder != null) {
                ((AVLoadingIndicatorView) progressBarHolder).hide();
                progressBarHolder = recyclerView.findViewWithTag("TituloSelected" + selectedId);
                if (progressBarHolder != null) {
                    ((TextView) progressBarHolder).setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
                }
            }

            selectedId = IDMusic;
            this.selectedState = state;

            progressBarHolder = recyclerView.findViewWithTag("AnimationSelected" + selectedId);

            if (progressBarHolder != null && this.selectedState == 3) {
                ((AVLoadingIndicatorView) progressBarHolder).show();
            }

            progressBarHolder = recyclerView.findViewWithTag("TituloSelected" + selectedId);
            if (progressBarHolder != null) {
                ((TextView) progressBarHolder).setTextColor(getResources().getColor(app.dialogs.AppUtils.accentLightColor));
            }

        }
    }
    
  	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ringtone handler goes first. If it claims the request code, no other handler sees
        // the result.
        if(RingtoneSetter.handleActivityResult(getActivity(),requestCode)){
            return;
        }
        if (requestCode == MediaFileDeleter.nextDeleteRequestCode(false, null)) {
            if (adapter != null) {
                // Receives the pending deletes and whether the user granted them; with no adapter,
                // for example after onDetach, the result is dropped.
                adapter.onDeleteResult(MediaFileDeleter.getPendingDeletes(), resultCode == Activity.RESULT_OK);
            }
            
        }else if(requestCode == MediaFileDeleter.nextEditRequestCode(false, null, MediaFileDeleter.EditType.EditTag)) {
            // A granted tag edit closes the file menu; a refusal shows the failure toast.
            if (resultCode == Activity.RESULT_OK) {
                if (adapter != null) adapter.dismissFileMenu();
            } else {
                Toaster.makeText(getActivity(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            }
        }else{
            try {
                Uri uri = null;
                String path = null;

                // 10 and 11 return an image picked for an item; 10 may also leave a camera picture on disk
                switch (requestCode) {
                    // A returned URI takes priority. The file eqCamPic.JPEG in the app's external
                    // files directory is used only when there is no URI and the file exists.
                    case 10:
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {
                                uri = data.getData();
                            }

                            if (uri == null) {
                                File source = new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG");
                                if (source.exists()) {
                                    path = source.getPath();
                                }
                            }
                        }
                        break;

                    case 11:
                        if (resultCode == Activity.RESULT_OK) {
                            // Reads the data URI directly when the result is OK.
                            uri = data.getData();
                        }
                        break;

                    default:
                        // Any other request code leaves without touching the adapter.
                        return;
                }
                
                // A cancelled pick leaves both uri and path null; the method stops whenever
                // getImagePath yields null.
                String pathFinal = AppUtils.getImagePath(getContext(), uri, path);

                if (pathFinal == null) {
                    return;
                }

                // Exceptions here are caught below, show the same toast as a refused edit, and are
                // logged.
                adapter.updateHolderImage(pathFinal);

            } catch (Exception e) {
                Toaster.makeText(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                AppUtils.logError(true, e, getContext());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database and image loader are fetched with the application context.
        database = MusicDatabase.getInstance(getActivity().getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        imageLoader = ImageLoader.getInstance(getContext().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            // If inflation fails, the error is logged and null is returned, leaving recyclerView
            // unset.
            v = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
            return null;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
        fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        // Kept inactive and invisible until loadAdapter's onPostExecute shows it.
        fastScroller.setActive(false);
        fastScroller.setVisibility(View.INVISIBLE);

        // After each layout pass, an empty list (first visible position NO_POSITION) hides the
        // fast scroller entirely; other positions leave its visibility alone.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                int r = findFirstVisibleItemPosition();
                if (r != 0) {
                    if (r == RecyclerView.NO_POSITION) {
                        fastScroller.setVisibility(View.GONE);
                    }
                    return;
                }
                findLastVisibleItemPosition();
            }
        };

        ((LinearLayoutManager)layoutManager).setItemPrefetchEnabled(false);

        // Item prefetch was disabled just above, before the manager is attached.
        recyclerView.setLayoutManager(layoutManager);
        
        playAllButton = (FloatingActionButton) v.findViewById(R.id.activity_main_recycler_view_base_btnPlayAll);

        // Tinted with the accent color used for highlighted titles.
        playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clicks before the first build finishes do nothing.
                    if(adapter!=null)
                    adapter.playAll();
                } catch (Exception e) {
                    AppUtils.logError(true, e, getContext());
                }
            }
        });

         // Wired after the RecyclerView has its layout manager.
         fastScroller.setRecyclerView(recyclerView);
         fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        return v;
    }

    @Override
    public void onDestroy() {
        // Releases the lazily created helpers. Nulling them lets getRecents and getImageCache
        // build fresh ones if they are called later.
        try {
            if(recents!=null)
            recents.release();
            
            recents=null;

            if(imageCache!=null)            
            imageCache.shutdown();
            
            imageCache=null;
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cancels an in-flight build with interruption, so AsyncTask skips onPostExecute and no
        // adapter is attached to a detached view. The loading flag is reset so a later attach can
        // load again.
        super.onDetach();

        try {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        } finally {
            loadTask = null;
            loading = false;
        }

        try {
            // If onCreateView returned null, recyclerView is null; the exception is caught and
            // logged.
            recyclerView.removeAllViews();
            adapter = null;
            recyclerView = null;
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }
    
    /**
     * MAIN_ORDERED queues delivery on the main thread even when posted from it. Events arrive only
     * while registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(com.lorverix.musicplayer.service.PlaybackCommand command) {
        
            Intent intent = command.intent;

            Bundle extras = intent.getExtras();

            IntentAction intentAction = command.action;

            // Events are ignored once the activity is gone or finishing.
            if((null==getActivity())||(getActivity().isFinishing())){
                return;
            }

            // Only these five actions carry the item id and playback state used for highlighting.
            if (intentAction.equals(IntentAction.Resposta_BroadCastCurrentItemData) ||
                    intentAction.equals(IntentAction.Resposta_BroadCastSeekToCompleted) ||
                    intentAction.equals(IntentAction.Resposta_BroadCastInformaPlaylistIni) ||
                    intentAction.equals(IntentAction.Resposta_BroadCastInformaPlaylistEnd)||
                    intentAction.equals(IntentAction.Resposta_BroadCastErrorMessage)) {

                Bundle data = (Bundle) extras.clone();

                // Missing extras default to state 0 and id "-1". Because "-1" is non-empty, the
                // selection then moves to "-1" and no visible row matches.
                int stat = data.getInt(ExtraKey.PlaybackObj_StateCompatInt.name(), 0);

                String mid = data.getString(ExtraKey.IDMusic.name(), "-1");
                updateSelection(mid, stat);
            }
        
    }
   
    @Override
    public void onPause() {
        super.onPause();
       // Ends any contextual action mode so it does not outlive the visible page.
       finishActionMode();
    }

 
    @Override
    public void onResume() {
        super.onResume();

        // The pager check only sets this flag, while the two static flags are consumed even when
        // no reload would happen. Example: if both forceReload and skipNextResume are set, this
        // resume clears only forceReload, and the next resume is skipped too.
        boolean reloadList = true;

        try {
            // Inside Main, only pager page 0 reloads; any other host activity always reloads.
            if (getActivity().getClass().equals(Main.class) && ((Main) getActivity()).viewPager.getCurrentItem() != 0) {
                reloadList = false;
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }

        if (Main.forceReload) {
            Main.forceReload = false;
            return;
        }

        if (skipNextResume) {
            skipNextResume = false;
            return;
        }
    
        if (reloadList) {
            // default_order true lets an existing adapter be rebuilt, though the unchanged-list
            // check can still skip it.
            loadAdapter(true, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if a subscriber registers twice, so registration is checked first.
        if (EventBus.getDefault().isRegistered(this)==false) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    public void reload() {
        // Same rebuild as onResume, but without the pager check or the static flags.
        loadAdapter(true, false);
    }

     public void refreshVisibleItems() {
        try {
            if (adapter == null) {
                return;
            }
            final int count = adapter.getItemCount();
            
            // Unbound rows count as errors only after the first bound row. Rows above the visible
            // window, when scrolled down, are therefore notified without ending the walk.
            int errors = 0;
            boolean boundSeen = false;

            RecyclerView.ViewHolder holder;

            // Unbound positions after the first bound row count as errors, and the walk stops once
            // more than 6 have occurred. Example: with rows 0–9 bound, positions 10–16 are each
            // notified and the loop returns at i = 17. Holders of view type 1 are neither updated
            // nor notified.
            for (int i = 0; i < count; i++) {
                if (errors > 6) {
                    return;
                }

                holder = recyclerView.findViewHolderForAdapterPosition(i);

                if (holder == null) {
                    if (boundSeen) errors += 1;
                    adapter.notifyItemChanged(i);
                } else if (holder.getItemViewType() != 1) {
                    ((RecentsAdapter.RecentsViewHolder) holder).updateSelectionIcon();
                    adapter.notifyItemChanged(i);
                    boundSeen = true;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, getContext());
        }
    }

    /**
     * Todas creates both helpers. Each is created only while null, so repeated calls keep the
     * existing instances. Both constructors take getActivity(), so the fragment must be attached.
     */
    public void initHelper(SearchActivity.InitTarget type) {
                
        if (type.equals(SearchActivity.InitTarget.BatchMusic) || type.equals(SearchActivity.InitTarget.Todas)) {
            if (recents == null) {
                recents = new BatchMusicManager(getActivity(), "MRecents");
            }
        }
           
       
        if (type.equals(SearchActivity.InitTarget.ImageCache) || type.equals(SearchActivity.InitTarget.Todas)) {
            if (imageCache == null) {
                imageCache = new ArtworkLoader(getActivity());
            }
        }
    }

    /**
     * Created on first use, and again after onDestroy has released it.
     */
    public BatchMusicManager getRecents() {
        if (recents == null) {
            initHelper(SearchActivity.InitTarget.BatchMusic);
        }
        return recents;
    }

    public ArtworkLoader getImageCache() {

        if (imageCache == null) {
            initHelper(SearchActivity.InitTarget.ImageCache);
        }
        return imageCache;
    }

    /**
     * Does nothing when there is no adapter or no active action mode; errors are logged.
     */
    public void finishActionMode(){
         try {
                if(adapter!=null && adapter.actionMode!=null){
                    adapter.actionMode.finish();
                }
            } catch (Exception e) {
                AppUtils.logError(true, e, getContext());
            }
    }

     /**
      * Safe to call before onCreateView, since the button is null-checked.
      */
     public void hidePlayAll() {
        if (playAllButton != null) {
            playAllButton.hide();
        }
    }

}
