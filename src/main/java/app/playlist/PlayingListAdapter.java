/*
 * Shows the current play queue as a RecyclerView list whose rows are songs or videos identified by
 * MediaStore ids, with ad rows mixed in at positions chosen by AppUtils helpers. Song rows are
 * bound lazily: on bind, missing metadata for a window of nearby ids is queried from MediaStore
 * and appended to the mediaInfo cache. Clicks, drags and removals change currentPlayingId or the
 * order of playlistIds, and playFromList then posts the whole id list to playback through
 * EventBus. A long click enters a multi-select ActionMode that collects row maps in selectedItems
 * for batch delete, playlist add or removal. Deletions report per file through callbacks, and
 * showDeleteResult waits until the deleteCount and errorCount counters together reach the batch
 * size.
 */
package app.playlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.DeleteCallback;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.ItemViewHolder;
import app.dialogs.LaunchOrDownloadDialog;
import app.dialogs.MediaCacheUpdater;
import app.dialogs.MediaFileDeleter;
import app.dialogs.NewPlaylistDialog;
import app.dialogs.PlaylistPickerDialog;
import app.dialogs.SharePickerDialog;
import app.dialogs.TagEditorDialog;
import app.dialogs.TimeFormatter;
import app.fullplayer.ui.SizeCallback;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.listPlaying.ListPlayingActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import org.greenrobot.eventbus.EventBus;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import ringtone.RingtoneSetter;
import toast.Toaster;

public class PlayingListAdapter extends RecyclerView.Adapter implements SizeCallback, RecyclerViewFastScroller.SectionProvider {
    Context context;
    /**
     * Play-queue ids as strings, in play order; video ids carry a leading "v". It stays null when
     * the constructor returns early, and it is reordered in place by drags and shrunk by removals.
     */
    ArrayList playlistIds;
    /**
     * Passed to every AppUtils ad helper together with smallSpan and largeSpan, so ad positions
     * are worked out from this list.
     */
    public ArrayList displayItems;
    /**
     * Cache of metadata maps keyed by MediaStore column names, filled only by loadMediaInfo and
     * searched by _ID. Ids that MediaStore did not return get a map whose TITLE is notFoundId, so
     * they are neither queried again nor shown.
     */
    private ArrayList mediaInfo;
    private final OnStartDragListener dragStarter;
    /**
     * smallSpan and largeSpan are handed unchanged to the AppUtils ad helpers to place ad rows
     * between song rows.
     */
    private static int smallSpan = 5;
    private static int largeSpan = 9;
    private TagEditorDialog tagEditor;
    private SongViewHolder currentHolder;
    private PlaylistFragment playlistFragment;
    /**
     * Adapter row count: the song count plus the ad rows counted in the constructor; removals
     * lower it by one per song.
     */
    private Integer itemCount = 0;
    /**
     * Id of the song treated as playing; "-1" means none. Clicks and selectNextAfterRemoval change
     * it, and binding compares each row's id to it to highlight the playing row.
     */
    String currentPlayingId = "-1";
    private int thumbnailSize;
    /**
     * Set when a drag starts on a reorder icon and cleared on the next ACTION_UP in the list,
     * which then resends the reordered list without starting playback.
     */
    private boolean touchActive = false;
    FragmentActivity activity;
    private boolean multiSelectMode = false;
    /**
     * Each entry is a HashMap with the SongKey names IDItem, PositionInAdapter and ItemUrl as
     * keys. Membership is looked up by the PositionInAdapter value, not by id.
     */
    private ArrayList selectedItems = new ArrayList();
    ActionMode actionMode;
    /**
     * Menu for multi-select mode; it is started once per selection session by a row's long click
     * and cleared in onDestroyActionMode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_options_multi_select_action_bar, menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Play, shuffle and add-to-queue are hidden here, while delete from device and delete
            // from playlist stay visible, as does add to playlist, which is pinned as an action.
            menu.findItem(R.id.menu_options_multi_select_action_bar_play).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_shuffle).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setVisible(true);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addqueue).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addplaylist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete_from_playlist).setVisible(true);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete_from_playlist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_options_multi_select_action_bar_delete:
                    deleteFiles(selectedItems);
                    return true;
                case R.id.menu_options_multi_select_action_bar_addplaylist:
                    // Only the IDItem values of the selected maps are handed to the playlist
                    // picker.
                    addToPlaylist(AppUtils.extractColumn(selectedItems, SongKey.IDItem.name()));
                    return true;
                case R.id.menu_options_multi_select_action_bar_delete_from_playlist:
                    removeFromPlaylist(selectedItems);
                    return true;
                default:
                    return false;
            }
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets all selection state so row clicks play again; the fragment refresh lets
            // visible rows trade their checkboxes back for the options icon.
            actionMode = null;
            multiSelectMode = false;
            selectedItems = new ArrayList();
            playlistFragment.refreshAnimatedRows();
        }
    };
    /**
     * Per-batch counters read by showDeleteResult. deleteCount is raised by countDeleted, which
     * runs on a failed file delete or on a batch delete that keeps the playlist; errorCount is
     * raised by removeSongFromPlaylist for each id it removes.
     */
    private int deleteCount = 0;
    private int errorCount = 0;
    /**
     * Marker stored as TITLE in the cache for ids MediaStore did not return; binding collapses
     * rows whose title equals it.
     */
    private String notFoundId = "NOT_FOUND_ID_X1_X2";
    /**
     * Passed to the tag editor; a scan that reports no path is only logged.
     */
    MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
            if (path == null || path.equals("")) {
                app.helpers.AppUtils.logError(true, new Exception("Null Metadata Scan"), context);
            }
        }
    };
    /**
     * Key names used in the selection and delete maps, written as their enum name() strings.
     */
    enum SongKey {
        PositionInAdapter,
        IDItem,
        ItemUrl
    }
    public PlayingListAdapter(RecyclerView recyclerView, Context context, FragmentActivity activity, Bundle
            info, OnStartDragListener dragListener, PlaylistFragment playlistFragment) {
        // The drag listener, fragment and an empty displayItems are set before the null check, so
        // even an adapter built without a Bundle can report a count and check ad positions.
        this.dragStarter = dragListener;
        this.playlistFragment = playlistFragment;
        displayItems = new ArrayList();

        // With no Bundle, context, activity and playlistIds stay null and itemCount stays 0, so
        // the list is empty.
        if (info == null)
            return;

        this.context = context;
        this.activity = activity;
        Resources r = context.getResources();
        // Pixel size used for every row thumbnail and for reloading the picked cover image.
        thumbnailSize = (int) r.getDimension(R.dimen.size_imageview_albuns_e_artistas);

        ArrayList lista;
        lista = info.getStringArrayList(BroadcastRegistry.ExtraKey.CompletePlaylist.toString());
        // A Bundle without the list leaves playlistIds null and shows a count of zero in the
        // toolbar title.
        if (lista == null) {
            itemCount = 0;
            updateTitleCount(itemCount);
            return;
        }
        this.playlistIds = lista;
        // Pairs with the reorder icon listener in onBindViewHolder: a drag sets touchActive, and
        // the first finger-up afterwards sends the reordered list without playing. The listener
        // returns false so the list still handles the touch normally.
        recyclerView.setOnTouchListener(new RecyclerView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchActive) {
                        touchActive = false;
                        playFromList(false);
                    }
                }
                return false;
            }
        });
        currentPlayingId = info.getString(BroadcastRegistry.ExtraKey.IDMusic.name(), "-1");
        itemCount = playlistIds.size();
        // The title gets the song count before the ad rows are added to itemCount below.
        updateTitleCount(itemCount);
        // For example, 20 ids and a helper result of 3 ad rows give an adapter count of 23.
        int adCount = AppUtils.countIntervalItems(displayItems, itemCount, smallSpan, largeSpan);
        itemCount += adCount;
        // The list is scrolled to the playing song's index in playlistIds, which does not count ad
        // rows.
        if (!currentPlayingId.equals("-1") && lista.size() > 0) {
            int posicao = playlistIds.indexOf(currentPlayingId);
            recyclerView.scrollToPosition(posicao);
        }

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1, as returned by getItemViewType, is an ad row with its own layout and holder;
        // every other type is a song row.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_line_native_ads, null);
            try {
                // The view is inflated without a root, and any parent it may have is detached so
                // the holder owns a view with no parent; a failure here is ignored.
                ViewGroup vparent = (ViewGroup) view.getParent();
                if (vparent != null)
                    vparent.removeView(view);
            } catch (Exception ignored) {
            }
            return new ItemViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tab_musicas, null);
        try {
            ViewGroup vparent = (ViewGroup) view.getParent();
            if (vparent != null)
                vparent.removeView(view);
        } catch (Exception ignored) {
        }
        return new SongViewHolder(view);
    }

    @Override
    public void onSizeChanged(int size) {

    }
    /**
     * Collapses or restores a row. The "NotVisible" tag records the collapsed state so the layout
     * params are replaced only when the state actually changes.
     */
    private void updateItemVisibility(SongViewHolder songViewHolder, Boolean visible) {
        // Restoring gives the container full width and content height and clears the marker tag.
        if (visible && songViewHolder.getContainerLayout().getTag() != null && songViewHolder.getContainerLayout().getTag().equals("NotVisible")) {
            final int DESIRED_HEIGHT = RelativeLayout.LayoutParams.WRAP_CONTENT;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DESIRED_HEIGHT);
            songViewHolder.getContainerLayout().setLayoutParams(params);
            songViewHolder.getContainerLayout().setVisibility(View.VISIBLE);
            songViewHolder.getContainerLayout().setTag(null);
        } else if (!visible && (songViewHolder.getContainerLayout().getTag() == null || !songViewHolder.getContainerLayout().getTag().equals("NotVisible"))) {
            final int DESIRED_HEIGHT = 0;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, DESIRED_HEIGHT);
            songViewHolder.getContainerLayout().setLayoutParams(params);
            songViewHolder.getContainerLayout().setVisibility(View.GONE);
            songViewHolder.getContainerLayout().setTag("NotVisible");
        }
    }

    /**
     * Holds the views of one song row. The title view's tag carries the row's MediaStore _ID (with
     * "v" for videos), and filePath and albumName are set on each bind; the click, long-click and
     * menu handlers read them back from there.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {
        private String albumName;
        private String filePath;
        private Boolean pendingImageEdit = false;
        private View rootView;
        private final TextView titleView;
        private final AVLoadingIndicatorView playingIndicator;
        private final TextView artistView;
        private final TextView durationView;
        private final CarvalhoCardView cardView;
        private final ImageView reorderIcon;
        private final SimpleDraweeView albumArt;
        private RelativeLayout containerLayout;
        private final ImageView optionsIcon;

        public SongViewHolder(View rowView) {
            super(rowView);
            rootView = rowView;
            rootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In multi-select mode a click only toggles this row's selection.
                    if (multiSelectMode) { toggleSelection(String.valueOf(getTitleView().getTag()), getFilePath(), getAdapterPosition()); }
                    else {
                        // The old id is kept so both the old and the new playing rows are redrawn
                        // after playback is requested.
                        String lastPlay = currentPlayingId;
                        getOuter().currentPlayingId = getTitleView().getTag().toString();
                        playFromList(true);
                        refreshItems(lastPlay, currentPlayingId);
                    }
                }
            });
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    multiSelectMode = true;
                    // Selection and ActionMode are created only on the first long click of a
                    // session; later long clicks just toggle rows like normal clicks.
                    if (actionMode == null) {
                        selectedItems = new ArrayList();
                        actionMode = activity.startActionMode(actionModeCallback);
                        playlistFragment.refreshAnimatedRows();
                    }
                    toggleSelection(String.valueOf(getTitleView().getTag()), getFilePath(), getAdapterPosition());
                    return true;
                }
            });
            this.titleView = rowView.findViewById(R.id.fragment_tab_musicas_nome_musica);
            playingIndicator = rowView.findViewById(R.id.fragment_tab_musicas_playing_indicator);
            this.artistView = rowView.findViewById(R.id.fragment_tab_musicas_artista_musica);
            this.durationView = rowView.findViewById(R.id.fragment_tab_musicas_duracao_musica);
            this.cardView = rowView.findViewById(R.id.fragment_tab_musicas_card_view);
            // A nonzero AppUtils.adCountA is applied as a color resource for the card background,
            // with alpha forced to opaque.
            if (AppUtils.adCountA != 0) {
                cardView.setAlpha(1);
                cardView.setBackgroundColor(activity.getResources().getColor(AppUtils.adCountA));
            }
            this.reorderIcon = rowView.findViewById(R.id.fragment_tab_musicas_img_reorder_icon);
            // AppUtils.listOffset is used as a color value to tint the reorder handle.
            reorderIcon.setImageTintList(ColorStateList.valueOf(AppUtils.listOffset));
            this.albumArt = rowView.findViewById(R.id.fragment_tab_musicas_img_musica);
            this.containerLayout = rowView.findViewById(R.id.fragment_tab_musicas_conatiner_principal);
            this.optionsIcon = rowView.findViewById(R.id.fragment_tab_musicas_options_icon);
            optionsIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    if (multiSelectMode) {
                        toggleSelection(String.valueOf(getTitleView().getTag()), getFilePath(), getAdapterPosition());
                        return;
                    }
                    // While multi-select is active the options icon shows a checkbox and only
                    // toggles selection, so this popup opens only in normal mode.
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Without a context, menu actions are swallowed but still reported as
                            // handled.
                            if (context == null)
                                return true;
                            ArrayList list;
                            switch (item.getItemId()) {
                                case R.id.menu_options_file_share:
                                    new SharePickerDialog(activity, getFilePath(), getTitleView().getText().toString(), getArtistView().getText().toString());
                                    return true;
                                case R.id.menu_options_file_set_as_ringtone:
                                    new RingtoneSetter(activity, playlistFragment, getFilePath(), RingtoneSetter.TYPE_RINGTONE, getTitleView().getText().toString());
                                    return true;
                                case R.id.menu_options_file_add_playlist:
                                    list = new ArrayList();
                                    list.add(getTitleView().getTag().toString());
                                    addToPlaylist(list);
                                    return true;
                                case R.id.menu_options_file_edit:
                                    // Tag editing is refused for ids that MediaFileDeleter treats
                                    // as scoped video paths; a toast is shown and the event is
                                    // logged.
                                    if (MediaFileDeleter.isScopedVideoPath(String.valueOf(getTitleView().getTag()))) {
                                        Toaster.error(context, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                        app.helpers.AppUtils.logError(true, new Exception("Use Video"), activity);
                                        return true;
                                    }
                                    // The editor gets the shared mediaInfo cache and the index of
                                    // this row's map in it, along with the row position, so it can
                                    // work on the cached entry for this song.
                                    tagEditor = new TagEditorDialog(
                                            activity,
                                            playlistFragment,
                                            Long.parseLong(String.valueOf(getTitleView().getTag())),
                                            getFilePath(),
                                            mediaInfo,
                                            app.helpers.AppUtils.indexOfString(mediaInfo, String.valueOf(getTitleView().getTag()), "_id"), getAdapterPosition(),
                                            "title",
                                            "artist",
                                            PlayingListAdapter.this,
                                            null,
                                            null,
                                            scanListener, null);
                                    return true;
                                case R.id.menu_options_file_edit_img:
                                    String artist = getArtistView().getText().toString();
                                    String album = getAlbumName();
                                    String nome = getTitleView().getText().toString();
                                    // The holder is remembered so updateCoverImage can apply an
                                    // image that arrives later through the fragment. An image
                                    // chosen through the callback below is applied without an
                                    // immediate metadata update.
                                    getOuter().currentHolder = SongViewHolder.this;
                                    new ImagePickerDialog().showFromPlaylist(playlistFragment, album, artist, nome, new ImagePickerDialog.PathCallback() {
                                        @Override
                                        public void onPathSelected(String path) {
                                            applyEditedImage(path, false);
                                        }
                                    });
                                    return true;
                                case R.id.menu_options_file_delete_from_device:
                                    // A one-item list in the same map shape as selectedItems, so
                                    // the single-row path shares deleteFiles with multi-select.
                                    ArrayList lista = new ArrayList();
                                    HashMap mapa = new HashMap();
                                    mapa.put(SongKey.IDItem.name(), String.valueOf(getTitleView().getTag()));
                                    mapa.put(SongKey.ItemUrl.name(), getFilePath());
                                    lista.add(mapa);
                                    deleteFiles(lista);
                                    return true;
                                case R.id.menu_options_file_video_player:
                                    new LaunchOrDownloadDialog(activity, getAlbumName(), getArtistView().getText().toString(), getTitleView().getText().toString());
                                    return true;
                                // Removes only this row's id from the play queue; the file is
                                // kept.
                                case R.id.menu_options_delete_item_playlist:
                                    ArrayList list2 = new ArrayList();
                                    HashMap map = new HashMap();
                                    map.put(SongKey.IDItem.name(), String.valueOf(getTitleView().getTag()));
                                    map.put(SongKey.ItemUrl.name(), getFilePath());
                                    list2.add(map);
                                    removeFromPlaylist(list2);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.inflate(R.menu.menu_options_file);
                    // The shared file menu also serves other screens; play and add-to-queue are
                    // hidden here, and the playlist entries are shown.
                    popupMenu.getMenu().findItem(R.id.menu_options_file_play).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_add_fila).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_add_playlist).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_edit).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_edit_img).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_share).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_set_as_ringtone).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_delete_from_device).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_delete_item_playlist).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_options_file_video_player).setVisible(true);
                    // Each menu icon that exists is tinted with the accent color; items without
                    // icons are skipped.
                    for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                        if (popupMenu.getMenu().getItem(i).getIcon() != null) {
                            popupMenu.getMenu().getItem(i).getIcon().setColorFilter(activity.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                        }
                    }
                    app.helpers.AppUtils.forceShowMenuIcons(popupMenu);
                    // Failures from show() are ignored, so the popup simply does not appear.
                    try {
                        popupMenu.show();
                    } catch (Exception e) {
                    }
                }
            });
        }
        final PlayingListAdapter getOuter() {
            return PlayingListAdapter.this;
        }
        /**
         * Moves the picked image to the app's external files directory under "MST_HD_" plus the
         * hash code of the song path, replacing any earlier file there, and shows it in this row.
         * With updateMetadata true the metadata update is sent at once; otherwise it is sent only
         * after the image loads.
         */
        private void applyEditedImage(String URLIMG, boolean updateMetadata) {
            try {
                File arquivo = new File(URLIMG);
                // Cached artwork for the song is dropped first so the new image is not hidden by
                // an old cached copy.
                ArtworkLoader.deleteCachedFor(context, filePath);
                File arquivo2 = new File(context.getExternalFilesDir(null), "MST_HD_" + filePath.hashCode());
                if (arquivo2.exists())
                    arquivo2.delete();
                // renameTo fails when the move is not possible, such as across file systems; that
                // case shows an error and the picked file is still deleted below.
                if (arquivo.renameTo(arquivo2)) {
                    final String novo_path = arquivo2.getPath();
                    pendingImageEdit = true;
                    ImageLoader.getInstance(context).trimMemory(ImageLoader.ImageEvent.ChangeImage);
                    // Clearing pendingImageEdit here makes onDone below return early, so the
                    // update is sent only once.
                    if (updateMetadata) {
                        this.pendingImageEdit = false;
                        sendMetadataUpdate();
                    }
                    ImageLoader.getInstance(context).loadFileSquare(novo_path, thumbnailSize, albumArt, 50, -1, R.drawable.music72dp, new ImageLoader.ImageCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {

                        }

                        @Override
                        public void onSuccessWithPath(Bitmap bitmap, String path) {

                        }

                        @Override
                        public void onDone(Boolean success) {
                            // onDone acts only while an edit is pending. If the image failed to
                            // load, the moved copy is deleted so no broken file stays under the
                            // derived name.
                            if (!pendingImageEdit)
                                return;
                            pendingImageEdit = false;
                            if (success)
                                sendMetadataUpdate();
                            else {
                                File arquivo = new File(novo_path);
                                if (arquivo.exists())
                                    arquivo.delete();
                                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", URLIMG);
                                FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", String.valueOf(getItemId()));
                                app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                            }
                        }
                    }, true);
                } else {
                    Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().setCustomKey("imgURL", URLIMG);
                    FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", String.valueOf(getItemId()));
                    app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                }
                // After a successful rename this path usually no longer exists; the delete matters
                // mainly when the rename failed.
                arquivo.delete();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", URLIMG);
                FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", String.valueOf(getItemId()));
                app.helpers.AppUtils.logError(true, ex, context);
                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * Shows a success toast, posts the row's path, title, artist and album as a metadata
         * update command on the default EventBus, then lets AppUtils show an ad if allowed.
         */
        private void sendMetadataUpdate() {
            Toaster.success(context,
                    context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_LONG, true).show();
            Bundle data = new Bundle();
            data.putString("caminhoMusica", getFilePath());
            data.putString("nome", titleView.getText().toString());
            data.putString("artista", artistView.getText().toString());
            data.putString("album", getAlbumName());
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, data));
            AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.OutraAcaoComAds);
        }
        public String getAlbumName() {
            return albumName;
        }
        public AVLoadingIndicatorView getPlayingIndicator() {
            return playingIndicator;
        }
        public TextView getArtistView() {
            return artistView;
        }
        public String getFilePath() {
            return filePath;
        }
        public RelativeLayout getContainerLayout() { return containerLayout; }
        public TextView getDurationView() {
            return durationView;
        }
        public SimpleDraweeView getAlbumArt() {
            return albumArt;
        }
        public TextView getTitleView() {
            return titleView;
        }
        public ImageView getReorderIcon() {
            return reorderIcon;
        }
        public void setAlbumName(String s) {
            albumName = s;
        }
        /**
         * Stores the path and returns it, so the call can be used as an expression.
         */
        public String setFilePath(String s) {
            filePath = s;
            return filePath;
        }
        /**
         * The selection key is getAdapterPosition() as a string; the id and path are only stored.
         * The adapterPosition argument is used only to redraw the row. For example, a row at
         * adapter position 4 adds a map whose PositionInAdapter is "4", and a second toggle at 4
         * removes it.
         */
        private void toggleSelection(String id, String path, int adapterPosition) {
            if (app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SongKey.PositionInAdapter.name()) != -1) {
                selectedItems.remove(app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SongKey.PositionInAdapter.name()));
            } else {
                HashMap map = new HashMap();
                map.put(SongKey.IDItem.name(), id);
                map.put(SongKey.PositionInAdapter.name(), String.valueOf(getAdapterPosition()));
                map.put(SongKey.ItemUrl.name(), path);
                selectedItems.add(map);
            }
            // Uses actionMode started by onLongClick; the title shows how many rows are selected.
            actionMode.setTitle(String.valueOf(selectedItems.size()));
            updateSelectionState(adapterPosition);
        }
        /**
         * Three states: selected and unselected checkboxes in multi-select mode, or the options
         * icon with the reorder handle outside it. Bind calls this for every row, so recycled
         * holders never keep a stale checkbox.
         */
        public void updateSelectionState(int adapterPosition) {
            boolean selected = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SongKey.PositionInAdapter.name()) != -1 ? true : false;
            if (selected && multiSelectMode) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_31dp);
                optionsIcon.setImageDrawable(icon);
                rootView.setSelected(true);
                getReorderIcon().setVisibility(View.INVISIBLE);
            } else if (!selected && multiSelectMode) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_31dp);
                optionsIcon.setImageDrawable(icon);
                rootView.setSelected(false);
                getReorderIcon().setVisibility(View.INVISIBLE);
            } else {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow);
                optionsIcon.setImageDrawable(icon);
                optionsIcon.setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));
                // Outside multi-select, the selected flag is cleared unless this row is the
                // playing one, so the playing row keeps its highlight.
                if (currentPlayingId.equals("-1") || playlistIds.indexOf(currentPlayingId) != adapterPosition) {
                    rootView.setSelected(false);
                }
                getReorderIcon().setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Shares the whole id list and the playing song's index with the activity and the playback
     * side. The play flag chooses between the action that starts playback and the one that only
     * updates the list.
     */
    private void playFromList(Boolean play) {
        if (activity == null) {
            app.helpers.AppUtils.logError(true, new Exception("My: Lost Activity"), context);
            return;
        }
        Bundle params = new Bundle();
        params.putStringArrayList("lista_ids", playlistIds);
        // If the playing id is absent, index 0 is sent; for example, after every playing song is
        // removed, position_clicked is 0.
        int posicao = playlistIds.indexOf(currentPlayingId);
        if (posicao == -1) posicao = 0;
        // A failure in the activity's setPlaylist call is logged, and the command is still posted
        // below.
        try {
            ((ListPlayingActivity) activity).setPlaylist(playlistIds, currentPlayingId);
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        }
        params.putInt("position_clicked", posicao);
        params.putString("_CallScreen_", "ListPlaying ponto 1");
        if (play)
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandPlaylistFromListPlayingDoPlay, params));
        else
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandPlaylistFromListPlayingNotPlay, params));
    }
    /**
     * Counts one item of the batch and lets showDeleteResult check whether the batch is complete;
     * listSize and pos are passed through unchanged.
     */
    final void countDeleted(int listSize, int pos) {
        deleteCount++;
        showDeleteResult(context, listSize, pos );
    }
    /**
     * Handles a file that was deleted: its id leaves the queue and the visible count drops. An id
     * that is not in the list changes no counter but still triggers the completeness check.
     */
    final void removeSongFromPlaylist(String idItem, int listSize, int pos) {
        int index = playlistIds.indexOf(idItem);

        if (index != -1) {
            playlistIds.remove(index);
        }
        
        if (index != -1) {
            itemCount = itemCount - 1;
            updateTitleCount(itemCount);
            notifyItemRemoved(index);
            // Rows from the removed index onward are rebound so their positions stay current.
            notifyItemRangeChanged(index, itemCount);
            errorCount++;
        }
        showDeleteResult(context, listSize, pos);
    }

    /**
     * pPos is the playing item's index taken before any removal. If that item is gone, whatever
     * moved into its slot plays. For example, with [a,b,c,d] playing b at 1, removing b plays c.
     * With d at 3, removing d gives size 3, so playback wraps to a. An empty list sets "-1". A pPos
     * of -1 (nothing playing) resends the list without playing.
     */
    private void selectNextAfterRemoval(int pPos) {
        // When the playing id is still in the list, only the changed list is resent and playback
        // is not restarted.
        if (playlistIds.indexOf(currentPlayingId) == -1) {
            if (pPos >= playlistIds.size()) {
                if (playlistIds.size() > 0) {
                    currentPlayingId = (String) playlistIds.get(0);
                } else {
                    currentPlayingId = "-1";
                }
            } else if (pPos < 0) {
                playFromList(false);
                return;
            } else {
                currentPlayingId = (String) playlistIds.get(pPos);
            }
            playFromList(true);
        } else {
            playFromList(false);
        }
    }
    /**
     * Looks up metadata for ids around the given playlist index and appends it to mediaInfo; ids
     * already cached are skipped. The window is 20 before and 30 after, or 10 and 10 while the
     * cache is empty. For example, index 5 on an empty cache covers indexes 0 to 15, that is, 16
     * ids at most.
     */
    private void loadMediaInfo(int posicao) {
        int maxLeft = 20;
        int maxRight = 30;
        if (mediaInfo == null || mediaInfo.size() == 0) {
            maxLeft = 10;
            maxRight = 10;
        }
        // A TreeSet drops duplicate ids in the window so each is queried once.
        Set<String> tempMedia = new TreeSet();
        for (int i = posicao - maxLeft; i <= posicao + maxRight; i++) {
            if (i >= 0 && i < playlistIds.size()) {
                int index = app.helpers.AppUtils.indexOfString(mediaInfo, (String) playlistIds.get(i), BaseColumns._ID);
                if (index == -1) {
                    tempMedia.add((String) playlistIds.get(i));
                }
            }
        }
        ArrayList idsToLoad = new ArrayList(tempMedia);
        // Nothing to query when every id in the window is cached already.
        if (idsToLoad.size() == 0)
            return;
        ArrayList audioItems = new ArrayList();
        // The "v" prefix is stripped for the query and added again to the _ID stored in each
        // result map, so the cache matches the ids held in playlistIds.
        ArrayList videoItems = new ArrayList();
        // Video ids carry a "v" prefix
        for (int i = 0; i < idsToLoad.size(); i++) {
            if (((String) idsToLoad.get(i)).startsWith("v"))
                videoItems.add(((String) idsToLoad.get(i)).substring(1, ((String) idsToLoad.get(i)).length()));
            else
                audioItems.add(idsToLoad.get(i));
        }
        try {
            Cursor cursor;
            ArrayList locList = new ArrayList();
            if (audioItems.size() > 0) {
                String[] proj = {
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM
                };
                // Ids are joined straight into an IN clause; IS_MUSIC limits results to files
                // MediaStore marks as music.
                String select = MediaStore.Audio.Media.IS_MUSIC +
                        " AND " +
                        MediaStore.Audio.Media._ID +
                        " in (" +
                        TextUtils.join(",", audioItems) + ")";
                cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        select,
                        null,
                        null);

                if (cursor != null && cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        HashMap mapa = new HashMap();
                        String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                        mapa.put(android.provider.MediaStore.Audio.Media.TITLE, AppUtils.titleOrDefault(title, context));
                        String artistName = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                        artistName = AppUtils.artistNameOrDefault(artistName, context);
                        mapa.put(android.provider.MediaStore.Audio.Media.ARTIST, artistName);
                        mapa.put(android.provider.MediaStore.Audio.Media.DURATION, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        mapa.put(android.provider.MediaStore.Audio.Media.DATA, cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA)));
                        mapa.put(android.provider.MediaStore.Audio.Media._ID, cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID)));
                        mapa.put(android.provider.MediaStore.Audio.Media.ALBUM_ID, cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID)));
                        mapa.put(android.provider.MediaStore.Audio.Media.ALBUM, cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM)));
                        locList.add(mapa);
                        // Each returned id is taken out of audioItems, so whatever remains
                        // afterwards was not found.
                        audioItems.remove(audioItems.indexOf(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID))));
                    }
                }
                if (cursor != null)
                    cursor.close();
                // Unreturned ids get placeholder maps with the not-found title, so binding
                // collapses their rows and later windows do not query them again.
                for (int i = 0; i < audioItems.size(); i++) {
                    HashMap mapa = new HashMap();
                    mapa.put(android.provider.MediaStore.Audio.Media.TITLE, notFoundId);
                    mapa.put(android.provider.MediaStore.Audio.Media._ID, (String) audioItems.get(i));
                    locList.add(mapa);
                }
            }
            if (videoItems.size() > 0) {
                String[] proj = {
                        MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.ALBUM,
                };
                // The video query has no IS_MUSIC filter, only the id list.
                String select = MediaStore.Video.Media._ID +
                        " in (" +
                        TextUtils.join(",", videoItems) + ")";
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        select,
                        null,
                        null);

                if (cursor != null && cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        HashMap mapa = new HashMap();
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                        mapa.put(MediaStore.Video.Media.TITLE, AppUtils.titleOrDefault(title, context));
                        String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
                        artistName = AppUtils.artistNameOrDefault(artistName, context);
                        mapa.put(MediaStore.Video.Media.ARTIST, artistName);
                        mapa.put(MediaStore.Video.Media.DURATION, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                        mapa.put(MediaStore.Video.Media.DATA, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                        mapa.put(MediaStore.Audio.Media.ALBUM_ID, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM)));
                        mapa.put(MediaStore.Video.Media.ALBUM, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM)));
                        // The "v" prefix is restored here so video maps are found under the
                        // playlist's own ids.
                        mapa.put(MediaStore.Video.Media._ID, "v" + cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                        locList.add(mapa);
                        videoItems.remove(videoItems.indexOf(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))));
                    }
                }
                if (cursor != null)
                    cursor.close();
                // The same placeholder handling as for audio, keeping the "v" prefix on the id.
                for (int i = 0; i < videoItems.size(); i++) {
                    HashMap mapa = new HashMap();
                    mapa.put(MediaStore.Video.Media.TITLE, notFoundId);
                    mapa.put(MediaStore.Video.Media._ID, "v" + (String) videoItems.get(i));
                    locList.add(mapa);
                }
            }
            // Results are appended only after both queries succeed; an exception anywhere above is
            // logged and this window adds nothing to the cache.
            if (this.mediaInfo == null)
                mediaInfo = new ArrayList();
            mediaInfo.addAll(locList);
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        }
    }
    /**
     * Redraws the rows at the playlist indexes of both ids, for example the old and the new
     * playing song after a click.
     */
    private void refreshItems(String id1, String id2) {
        try {
            notifyItemChanged(playlistIds.indexOf(id1));
            notifyItemChanged(playlistIds.indexOf(id2));
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
        }
    }
    // Reports the outcome once every item of the batch has been handled
    private void showDeleteResult(Context context, int listSize, int pPos) {
        // The result waits until the two counters together equal the batch size; for a batch of 3,
        // two removals and one failure reach 3. Then one of three toasts is chosen by which
        // counters are nonzero, the next song is chosen from the playing index taken before the
        // batch, and the ActionMode closes.
        if (listSize == deleteCount + errorCount) {
            if (errorCount == 0 && deleteCount > 0) {
                Toaster.error(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();
            } else if (errorCount > 0 && deleteCount == 0) {
                Toaster.info( context, R.string.msg_done, Toast.LENGTH_SHORT).show();
            } else if (errorCount > 0 && deleteCount >= 0) {
                Toaster.error(context, R.string.msg_error_delete_partial, Toast.LENGTH_SHORT).show();
            }
            selectNextAfterRemoval(pPos);
            if (actionMode != null)
                actionMode.finish();
        }
    }
    @Override
    public int getItemCount() {
        // Includes ad rows, so it is larger than playlistIds.size() when ads were counted.
        return itemCount;
    }
    @Override
    public int getItemViewType(int position) {
        // Ad placement is decided by AppUtils from displayItems and the two spans; a value of 1
        // marks an ad row.
        return AppUtils.isAdPosition(displayItems, position, smallSpan, largeSpan);
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Ad rows are filled by AppUtils, and any error there is only logged.
        if (getItemViewType(position) == 1) {
            try {
                AppUtils.fillAdView(context, displayItems, (ItemViewHolder) holder, position, smallSpan, largeSpan);
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
        } else {
            // Turns the adapter position into an index in playlistIds by skipping the ad rows
            // before it; everything below uses this index.
            position = AppUtils.adjustIndexForAds(displayItems, smallSpan, position, largeSpan);
            HashMap<String, String> hash = null;
            String id = (String) playlistIds.get(position);
            // On a cache miss, metadata for the surrounding window is loaded synchronously during
            // bind, and the lookup is then tried again.
            int pos = app.helpers.AppUtils.indexOfString(mediaInfo, id, BaseColumns._ID);
            if (pos == -1) {
                loadMediaInfo(position);
                pos = app.helpers.AppUtils.indexOfString(mediaInfo, id, BaseColumns._ID);
            }
            if (pos != -1)
                hash = (HashMap<String, String>) mediaInfo.get(pos);
            // Rows with no metadata or the not-found marker are collapsed and not filled in; a row
            // that binds normally is made visible again, because holders are recycled.
            if (pos == -1 || hash == null || hash.get(android.provider.MediaStore.Audio.Media.TITLE).equals(notFoundId)) {
                updateItemVisibility((SongViewHolder) holder, false);
                return;
            } else {
                updateItemVisibility((SongViewHolder) holder, true);
            }
            ((SongViewHolder) holder).getPlayingIndicator().setIndicatorColor(activity.getResources().getColor(AppUtils.accentLightColor));
            // The playing row gets the accent title color, and its indicator is shown only when
            // ListPlayingActivity.playbackState is 3. The tag marks the row that has the
            // indicator, and other rows have it cleared, so recycled holders do not keep it.
            if (!currentPlayingId.equals("-1") && playlistIds.indexOf(currentPlayingId) == position) {
                ((SongViewHolder) holder).getTitleView().setTextColor(context.getResources().getColor(AppUtils.accentLightColor));
                if (ListPlayingActivity.playbackState == 3) {
                    ((SongViewHolder) holder).getPlayingIndicator().show();
                } else {
                    ((SongViewHolder) holder).getPlayingIndicator().hide();
                }
                ((SongViewHolder) holder).getPlayingIndicator().setTag("AnimationSelected");
            } else {
                ((SongViewHolder) holder).getTitleView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
                ((SongViewHolder) holder).getPlayingIndicator().hide();
                ((SongViewHolder) holder).getPlayingIndicator().setTag("");
            }
            // The _ID stored as the title tag is what the click, selection and menu handlers later
            // read as this row's id.
            String title = hash.get(android.provider.MediaStore.Audio.Media.TITLE);
            ((SongViewHolder) holder).setFilePath(hash.get(android.provider.MediaStore.Audio.Media.DATA));
            ((SongViewHolder) holder).getTitleView().setText(title);
            ((SongViewHolder) holder).getTitleView().setAlpha(AppUtils.alphaHigh);
            ((SongViewHolder) holder).getTitleView().setTag(hash.get(android.provider.MediaStore.Audio.Media._ID));
            ((SongViewHolder) holder).getArtistView().setText(hash.get(android.provider.MediaStore.Audio.Media.ARTIST));
            ((SongViewHolder) holder).getArtistView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            ((SongViewHolder) holder).getArtistView().setAlpha(AppUtils.alphaFactor);
            try {
                // A missing or non-numeric duration shows an empty duration.
                long duration = Long.parseLong(hash.get(android.provider.MediaStore.Audio.Media.DURATION));
                String formatedDuration = TimeFormatter.formatMillis(duration);
                ((SongViewHolder) holder).getDurationView().setText(formatedDuration);
            } catch (Exception e) {
                ((SongViewHolder) holder).getDurationView().setText("");
            }
            ((SongViewHolder) holder).getDurationView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            ((SongViewHolder) holder).getDurationView().setAlpha(AppUtils.alphaFactor);
            // The playlist index, not the adapter position, is used for selection state and for
            // loading art.
            final int finalPosition = position;
            ((SongViewHolder) holder).setAlbumName(hash.get(MediaStore.Audio.Media.ALBUM));

            ((SongViewHolder) holder).getReorderIcon().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Action 0 is ACTION_DOWN, so a drag starts as soon as the handle is pressed;
                    // returning false leaves the touch to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == 0) {
                        touchActive = true;
                        dragStarter.startDrag(holder);
                    }
                    return false;
                }
            });
            ((SongViewHolder) holder).updateSelectionState(finalPosition);
            // Artwork loading is handed to the fragment's batch helper with the path, album id,
            // media id, target view, index, size and total count.
            String albumId = hash.get(android.provider.MediaStore.Audio.Media.ALBUM_ID);
            playlistFragment.getBatchHelper().loadSongArt(
                    hash.get(android.provider.MediaStore.Audio.Media.DATA),
                    albumId,
                    hash.get(android.provider.MediaStore.Audio.Media._ID),
                    ((SongViewHolder) holder).getAlbumArt(),
                    finalPosition,
                    thumbnailSize,
                    getItemCount()
            );
        }
    }
    /**
     * Writes the count into the toolbar title of the ListPlayingActivity. A context that is not
     * that activity, or a missing view, is only logged.
     */
    private void updateTitleCount(int mCount) {
        try {
            TextView listaExibida = (TextView) ((ListPlayingActivity) context).findViewById(R.id.activity_list_playing_toolbar_title);
            listaExibida.setText(context.getString(R.string.playinglist) + "  (" + mCount + " " + context.getString(R.string.musicas) + ")");
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
        }
    }
    /**
     * Opens the playlist picker for the given ids and closes multi-select mode without waiting for
     * the picker.
     */
    private void addToPlaylist(ArrayList idItens) {
        new PlaylistPickerDialog(context, idItens, null);
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Resets the batch counters, then deletes from the device in one of two ways chosen by Android
     * version.
     */
    private void deleteFiles(ArrayList items) {
        errorCount = 0;
        deleteCount = 0;
        // On Android 11 (API 30) and above, all ids go to one MediaFileDeleter together with the
        // fragment, and no per-file callbacks reach this adapter from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                String idItem = (String) ((HashMap) items.get(i)).get(SongKey.IDItem.name());
                // A single scoped video id stops the whole batch before any deleter is created.
                if (MediaFileDeleter.isScopedVideoPath(idItem)) {
                    Toaster.error(context, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                    app.helpers.AppUtils.logError(true, new Exception("Use Video"), activity);
                    return;
                }
                long longValue = Long.parseLong(idItem);
                ids.add(longValue);
            }
            new MediaFileDeleter(this.context, activity, null, null, false, false, this.playlistFragment, ids);
            return;
        }
        final ArrayList finalItems = items;
        // On older versions an outer deleter first asks for confirmation; the per-file deleters
        // are created only after a positive answer.
        new MediaFileDeleter(context, new DeleteCallback() {
            @Override
            public void onConfirmed(boolean confirmed) {
                if (!confirmed)
                    return;
                // The playing index is taken once before any file is removed, so
                // selectNextAfterRemoval can tell which slot the playing song held.
                final int posicao = playlistIds.indexOf(currentPlayingId);
                for (int i = 0; i < finalItems.size(); i++) {
                    final String idItem = (String) (((HashMap) finalItems.get(i)).get(SongKey.IDItem.name()));
                    // One deleter per file. Each path reports back through its own callback, and
                    // the batch completes in showDeleteResult once every file has reported a
                    // deletion or a failure.
                    new MediaFileDeleter(context, activity, (String) (((HashMap) finalItems.get(i)).get(SongKey.ItemUrl.name())), new DeleteCallback() {
                        @Override
                        public void onConfirmed(boolean confirmed) {
                            return;
                        }

                        @Override
                        public void onFailed(String str) {
                            countDeleted(finalItems.size(), posicao);
                        }

                        @Override
                        public void onSkipped(String filePath) {
                            // A skipped file only closes multi-select and does not count toward
                            // the batch total.
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }

                        @Override
                        public void onDeleted(String path) {
                            // The id captured for this file lets the removal find its entry even
                            // after earlier removals shifted the indexes.
                            removeSongFromPlaylist(idItem, finalItems.size(), posicao);
                        }
                    }, false, false, null, null);
                }
            }

            @Override
            public void onDeleted(String filePath) {

            }

            @Override
            public void onSkipped(String filePath) {

            }

            @Override
            public void onFailed(String error) {

            }
        });
    }
    
    /**
     * Ids are removed one at a time. The first id not found stops the loop with an error toast,
     * and earlier removals stay in place. Here itemCount drops by one for each removal.
     */
    private void removeFromPlaylist(ArrayList items) {
        // Only the IDItem values are used; the positions and paths in the maps are ignored here.
        ArrayList idItens = AppUtils.extractColumn(items, SongKey.IDItem.name());
        // The playing index is taken before any removal so the song in that slot can be chosen
        // afterwards.
        int pPosCurrentPlayback = playlistIds.indexOf(currentPlayingId);
        for (int i = 0; i < idItens.size(); i++) {
            int index = playlistIds.indexOf((String) idItens.get(i));
            if (index == -1) {
                try {
                    FirebaseCrashlytics.getInstance().setCustomKey("idItens", String.valueOf(idItens.toString()));
                    FirebaseCrashlytics.getInstance().setCustomKey("mListaMusicas", String.valueOf((playlistIds.size())));
                    FirebaseCrashlytics.getInstance().setCustomKey("posicao", String.valueOf((i)));
                    app.helpers.AppUtils.logError(true,new Exception("Invalid position on delete from playlist"), context);
                } catch (Exception e) {
                }

                Toaster.error(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT ).show();
                if (actionMode != null) {
                    actionMode.finish();
                }
                return;
            }
            playlistIds.remove(index);
            itemCount = itemCount - 1;
            // The title shows the song count, playlistIds.size(), not itemCount, which also
            // includes ad rows.
            updateTitleCount(playlistIds.size());
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, playlistIds.size());
        }
        // Runs only when every id was found; a failed lookup returned earlier without changing the
        // playing song.
        selectNextAfterRemoval(pPosCurrentPlayback);
        Toaster.info(context, R.string.msg_no_delete_sucess, Toast.LENGTH_SHORT).show();
        if (actionMode != null)
            actionMode.finish();
    }
    /**
     * No section label is given for any position, so the fast scroller shows an empty string.
     */
    @Override
    public String getSectionName(int position) {
        return "";
    }
    /**
     * Completes a batch delete handled outside this adapter, using the counters reset by
     * deleteFiles. With comPlaylist true, the songs are removed from the media cache and from the
     * queue, which counts them in errorCount; otherwise each id only raises deleteCount. Either
     * way the last call reaches the batch size and triggers showDeleteResult.
     */
    public void deleteBatch(ArrayList batchId, boolean comPlaylist) {
        if (comPlaylist)
            MediaCacheUpdater.removeSongs(context, batchId);
        // The playing index is taken before the loop removes anything, as in the other removal
        // paths.
        int posicao = playlistIds.indexOf(currentPlayingId);
        for (int i = 0; i < batchId.size(); i++) {
            if (comPlaylist) {
                this.removeSongFromPlaylist(String.valueOf(batchId.get(i)), batchId.size(), posicao);
            } else {
                countDeleted(batchId.size(), posicao);
            }
        }
    }
    /**
     * Applies a picked image to the holder saved by the edit-image menu entry and sends the
     * metadata update at once. Without a saved holder, an error toast is shown unless the activity
     * is finishing.
     */
    public void updateCoverImage(String URLIMG) {
        if (currentHolder == null) {
            if (activity != null && !activity.isFinishing())
                Toaster.error(activity, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
            return;
        }
        currentHolder.applyEditedImage(URLIMG, true);
    }
    /**
     * tagEditor is set only after the edit menu entry has been used.
     */
    public void cancelEditing() {
        // Calls save on the editor that was last opened from the row menu.
        tagEditor.save();
    }
    /**
     * Nothing happens when the queue is empty or was never loaded; otherwise every id is passed to
     * NewPlaylistDialog.
     */
    public void addAllToQueue() {
        if (playlistIds == null || playlistIds.size() == 0)
            return;
        new NewPlaylistDialog(context, playlistIds, null);
    }
    /**
     * Swaps the two entries of playlistIds and moves the row to match. Any exception, such as an
     * index outside the list, is logged and returns false, leaving the list unchanged.
     */
    @Override
    public boolean canFit(int originalPosition, int newPosition) {
        try {
            // The swap changes the order sent by the next playFromList, which the ACTION_UP
            // listener set up in the constructor triggers after a drag.
            Collections.swap(playlistIds, originalPosition, newPosition);
            notifyItemMoved(originalPosition, newPosition);
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
            return false;
        }
        // True whenever the swap went through, since playlistIds must have been non-null for it to
        // succeed.
        if (playlistIds != null)
            return true;
        else
            return false;
    }
}
