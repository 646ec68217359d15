/*
 * Shows the playing list in a vertical RecyclerView with a fast scroller, drag reordering started
 * through startDrag, a toolbar options menu that queues the list, and handling of ringtone,
 * delete, tag edit and cover image results. onCreate keeps the arguments; onCreateView inflates
 * the layout, wires the layout manager and fast scroller, hooks the options button of the host
 * activity, and finally calls setupRecycler, which builds the adapter and the ItemTouchHelper. The
 * adapter and recyclerView are set in onCreateView and cleared in onDetach, and most other methods
 * go through them. The batch helper is created on demand and released in onDestroy.
 */
package app.playlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.batch.BatchMusicManager;
import app.dialogs.MediaFileDeleter;
import app.helpers.AppUtils;
import ringtone.RingtoneSetter;
import toast.Toaster;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.listPlaying.ListPlayingActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

public class PlaylistFragment extends Fragment implements OnStartDragListener
{
    /**
     * Read in onCreate and handed to the adapter in setupRecycler.
     */
    private Bundle       arguments;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager  layoutManager;
    private RecyclerViewFastScroller fastScroller;
    protected PlayingListAdapter adapter;
    private ItemTouchHelper touchHelper; // Touch helper used by Drag & drop feature
    private PopupMenu optionsMenu;
    private BatchMusicManager batchHelper;

    /**
     * Needs recyclerView and fastScroller already found, so it runs only at the end of
     * onCreateView.
     */
    private void setupRecycler()
    {
        adapter = new PlayingListAdapter(recyclerView, getContext(), getActivity(), this.arguments, this, this);
        recyclerView.setAdapter(adapter);

        if (fastScroller != null)
        {
            fastScroller.setVisibility(View.VISIBLE);
        }

        // Long press drag is off, so drags begin only through startDrag calls routed to
        // touchHelper.
        SwipeDragCallback callback = new SwipeDragCallback(adapter, false);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder)
    {
        // touchHelper is only set by setupRecycler, so this works only after onCreateView has
        // completed.
        touchHelper.startDrag(viewHolder);
    }

    public void updateAnimationIndicator()
    {
        // Only one row is expected to carry this tag, and it is cast to AVLoadingIndicatorView;
        // when no row has it, nothing changes.
        View view = recyclerView.findViewWithTag("AnimationSelected");

        if (view != null)
        {
            // The indicator is shown only when playbackState equals 3; any other value hides it.
            if (ListPlayingActivity.playbackState == 3) {
                ((AVLoadingIndicatorView) view).show();
            } else {
                ((AVLoadingIndicatorView) view).hide();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Ringtone results are checked first; when RingtoneSetter claims the request code, nothing
        // else runs.
        if (RingtoneSetter.handleActivityResult(getActivity(), requestCode))
        {
            return;
        }

        // The code MediaFileDeleter reports is compared here; the pending deletes are passed to
        // the adapter together with whether the user approved them.
        if (requestCode == MediaFileDeleter.nextDeleteRequestCode(false, null))
        {
            adapter.deleteBatch(MediaFileDeleter.getPendingDeletes(), resultCode == Activity.RESULT_OK);
            return;
        }

        // For a tag edit, RESULT_OK ends the adapter's editing; any other result shows the
        // cannot-edit toast.
        if (requestCode == MediaFileDeleter.nextEditRequestCode(false, null, MediaFileDeleter.EditType.EditTag))
        {
            if (resultCode == Activity.RESULT_OK) {
                adapter.cancelEditing();
            } else {
                Toaster.makeText(getActivity(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        try
        {
            String imagePath = null;
            Uri selectedImageURI = null;

            // Only codes 10 and 11 go on to the cover image update; any other code returns here.
            switch (requestCode) {
                case 10:
                    if (resultCode == Activity.RESULT_OK) {
                        // Code 10 takes the data URI when there is one; otherwise it falls back to
                        // eqCamPic.JPEG in the app's external files directory, if that file
                        // exists.
                        selectedImageURI = (data == null || data.getData() == null) ? null : data.getData();

                        // If failed to get from data, try from camera
                        if (selectedImageURI == null) {
                            final File imageTemp = new File(getActivity().getExternalFilesDir(null) + "/eqCamPic.JPEG");
                            if (imageTemp.exists()) {
                                imagePath = imageTemp.getPath();
                            }
                        }
                    }
                    break;

                case 11:
                    if (resultCode == Activity.RESULT_OK) {
                        // Code 11 takes the URI straight from data; any exception here or later in
                        // this block is caught below, which shows the cannot-edit toast and logs
                        // it.
                        selectedImageURI = data.getData();
                    }
                    break;

                default:
                    return;
            }

            // Get real path to image
            imagePath = AppUtils.getImagePath(getContext(), selectedImageURI, imagePath);

            // A null path after resolution means no image was found, so the cover is left as it
            // was.
            if (imagePath == null) { // Ignore if null
                return;
            }

            // The adapter receives the resolved file path, not the URI.
            adapter.updateCoverImage(imagePath);
        } catch (Exception ex) {
            Toaster.makeText(getContext(), R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            AppUtils.logError(true, ex, getContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept for setupRecycler, which passes them to the adapter.
        arguments = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        try {
            // On failure the error is logged and null returned, so setupRecycler never runs and
            // adapter stays null.
            view = inflater.inflate(R.layout.activity_main_modelo_recycler_view, container, false);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
            return null;
        }

        // Get reference of the recyclerView
        this.recyclerView = view.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);

        // Get reference of fastScroller view
        fastScroller = view.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        // The scroller starts hidden; setupRecycler makes it visible, and the layout manager below
        // changes it after each layout pass.
        fastScroller.setActive(false);
        fastScroller.setVisibility(View.INVISIBLE);
        // LayoutManager of the recyclerView
        layoutManager =  new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                // Position 0 shows the scroller and -1, meaning no visible item, hides it as GONE;
                // any other position leaves it as it was.
                int firstVisibleItemPosition = findFirstVisibleItemPosition();

                if (firstVisibleItemPosition == 0) {
                    fastScroller.setVisibility(View.VISIBLE);
                } else if (firstVisibleItemPosition == -1) {
                    // No item position: make FastScroller invisible
                    fastScroller.setVisibility(View.GONE);
                }
            }
        };

        // Item prefetch is turned off for this list.
        this.layoutManager.setItemPrefetchEnabled(false);
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.fastScroller.setRecyclerView(this.recyclerView);
        // The layout and the bubble and handle ids are given to the scroller.
        this.fastScroller.setViews(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        // Get reference of options button
        SimpleDraweeView btnOptions = getActivity().findViewById(R.id.activity_list_playing_toolbar_img_options);

        // The button is looked up in the host activity, not in this fragment's view; if it is
        // missing the error is logged and no menu is wired.
        if (btnOptions == null) {
            AppUtils.logError(true, new Exception("Null btnOptions"), getContext());
        } else {
            btnOptions.setVisibility(View.VISIBLE);

            btnOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create our popupMenu to get more options
                    optionsMenu = new PopupMenu(getActivity(), v);
                    // A new menu is built on each click and stored in optionsMenu, so onDestroy
                    // dismisses the latest one.
                    optionsMenu.inflate(R.menu.menu_options_list_playing);
                    optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // Only the save item is acted on; true is returned for any item,
                                // so every click counts as handled, and save errors are logged
                                // rather than thrown.
                                case R.id.menu_options_list_playing_save:
                                    try {
                                        saveSelection();
                                    } catch (Exception ex) {
                                        AppUtils.logError(true, ex, getContext());
                                    }
                                    break;
                            }
                            return true;
                        }
                    });

                    // Show icons on menu
                    AppUtils.forceShowMenuIcons(optionsMenu);

                    // Each icon that exists is tinted with the accent color using SRC_IN, which
                    // keeps the icon's shape and replaces its colors.
                    for (int i = 0; i < optionsMenu.getMenu().size(); i++) {
                        if (optionsMenu.getMenu().getItem(i).getIcon() != null) {
                            optionsMenu.getMenu().getItem(i).getIcon().setColorFilter(
                                    getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                        }
                    }

                    try {
                        // A failure to show the menu is logged instead of propagated.
                        optionsMenu.show();
                    } catch (Exception ex) {
                        AppUtils.logError(true, ex, getContext());
                    }
                }
            });
        }

        // Set up the list view
        setupRecycler();

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Dismissing the menu and releasing the helper before super.onDestroy; clearing
        // batchHelper means a later getBatchHelper call builds a new one.
        try {
            if (this.optionsMenu != null) {
                this.optionsMenu.dismiss();
            }

            if (this.batchHelper != null) {
                this.batchHelper.release();
            }

            this.batchHelper = null;
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // After this, refreshAnimatedRows, finishActionMode and saveSelection return without
            // work because adapter is null.
            this.recyclerView.removeAllViews(); // Remove all views
            this.adapter = null; // Also remove adapter
            this.recyclerView = null;
        } catch (Exception ex) {
            AppUtils.logError(true, ex, getContext());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        finishActionMode(); // Finish action mode on change fragment
    }

    /**
     * Walks adapter positions from 0, refreshing rows: holders of any view type but 1 get their
     * selection state updated and are notified, rows with no holder are notified, and view type 1
     * rows are left alone.
     */
    public void refreshAnimatedRows()
    {
        try {
            if (adapter == null)
            {
                return;
            }

            int itemCount = adapter.getItemCount();
            int index = 0;
            // Counts unbound rows only after a bound row has been seen; leading unbound rows never
            // count. With rows 0 to 9 bound and 10 onward unbound, rows 10 to 16 raise the count
            // to 7 and the loop stops at row 17.
            int hintsPending = 0;
            boolean any = false;

            while (index < itemCount)
            {
                // Stop once seven rows without a view holder followed a bound row
                if (hintsPending > 6)
                {
                    break;
                }

                RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(index);

                if (h == null)
                {
                    if (any)
                    {
                        hintsPending++;
                    }

                    // Unbound rows are still notified, up to the limit above.
                    adapter.notifyItemChanged(index);
                }
                else if (h.getItemViewType() != 1)
                {
                    ((PlayingListAdapter.SongViewHolder) h).updateSelectionState(index);

                    // Any holder whose type is not 1 is treated as a SongViewHolder; it is updated
                    // first and then notified.
                    adapter.notifyItemChanged(index);
                    any = true;
                }

                index++;
            }
        }
        catch (Exception ex)
        {
            AppUtils.logError(true, ex, getContext());
        }
    }

    /**
     * Only the BatchMusic and Todas targets create a helper, and only once; any other target
     * leaves the field as it is.
     */
    public void initBatchHelper(SearchActivity.InitTarget searchType)
    {
        if ((searchType.equals(SearchActivity.InitTarget.BatchMusic) || searchType.equals(SearchActivity.InitTarget.Todas)))
        {
            if (batchHelper == null)
            {
                batchHelper = new BatchMusicManager(getActivity(), "MListPlaying");
            }
        }
    }

    /**
     * Builds the helper on first request with the BatchMusic target, which initBatchHelper
     * accepts.
     */
    public BatchMusicManager getBatchHelper()
    {
        if (batchHelper == null)
        {
            initBatchHelper(SearchActivity.InitTarget.BatchMusic);
        }

        return batchHelper;
    }

    public void finishActionMode()
    {
        try
        {
            // adapter is null after onDetach, and actionMode is null when no action mode is
            // active; errors are logged, not thrown.
            if (this.adapter != null && this.adapter.actionMode != null)
            {
                this.adapter.actionMode.finish();
            }
        }
        catch (Exception ex)
        {
            AppUtils.logError(true, ex, getContext());
        }
    }

    public void saveSelection()
    {
        if (this.adapter == null)
        {
            return;
        }

        // Called from the save menu item; queues every item of the adapter.
        this.adapter.addAllToQueue();
    }
}
