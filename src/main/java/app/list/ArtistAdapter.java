/*
 * Builds and displays the artist grid for a music player's list screen. The constructor reads
 * audio artists and, if enabled, video artists from MediaStore into one sorted list of maps, which
 * is then fixed for the adapter's lifetime. Each row is bound by bindArtist, with the artist id
 * stored as the name view's tag; clicks, long clicks and the per-row popup menu read that tag
 * back. Long clicks start an action mode that collects picked rows in selectedItems. The play,
 * queue and playlist actions all go through executeAction, which resolves artists to track ids on
 * a background thread and then hands them to the player on the UI thread.
 */
package app.list;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.PlaylistPickerDialog;
import toast.Toaster;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements SectionProvider so that the fast scroller can show, for any position, the first
 * letter of that artist's name taken from the same list used for binding.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> implements RecyclerViewFastScroller.SectionProvider {
    private MusicDatabase database;
    private AppPreferences settings;
    /**
     * Each entry is a HashMap keyed by the MediaStore artist column names plus
     * "ART_URL_FOR_VIDEO". Audio artists keep their MediaStore id, while video artists get an id
     * of "v" followed by the artist name.
     */
    private ArrayList artists;
    private FragmentActivity activity;
    private MusicListFragment mainScreen;
    private int imageWidth;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Shared by row clicks and executeAction as a 2000 ms debounce. executeAction sets it when it
     * starts and afterTask resets it to 0, so row taps are ignored while an action is running.
     */
    public long lastClickTime;
    /**
     * Records the row whose "edit image" menu item was chosen last, so that applyEditedImage can
     * send an image path that arrives later back to that row.
     */
    private ArtistViewHolder pendingHolder;
    private View emptyView;
    /**
     * Set to true by a long click and reset in onDestroyActionMode. While it is true, taps on a
     * row or its options icon toggle selection instead of opening or acting on the artist.
     */
    private boolean selectionMode = false;
    /**
     * Holds one HashMap per selected row, keyed by SelectionKey names. Rows are matched by adapter
     * position, not by artist id.
     */
    private ArrayList selectedItems = new ArrayList<>();
    ActionMode actionMode;
    /**
     * Set once at the end of the constructor from the built list, or to 0 if the build failed.
     * Later changes to artists are not reflected in getItemCount.
     */
    private Integer itemCount;

    /**
     * Key names for the maps stored in selectedItems.
     */
    private enum SelectionKey {
        PositionInAdapter, IDItem, ArtWorkUrl
    }
    /**
     * The actions fall into three groups by where their ids come from: single-row actions use the
     * given artist id, the "Selected" actions use selectedItems, and the PlayAllButton actions use
     * every entry in artists.
     */
    public enum ArtistAction{
        PlayItem, PlayItemDontShowFullPlayer, PlaySelectedItens, PlaySelectedItensWithShuffle, AddToQueue, AddSelectedItensToQueue,
        AddToPlaylist, AddSelectedItensToPlaylist, PlayAllButton, PlayAllButtonWithShuffle
    }

    /**
     * All MediaStore queries run synchronously here. Any exception is logged and leaves the
     * adapter with zero items, and both cursors are closed in the finally block whatever happens.
     */
    public ArtistAdapter(Context context, FragmentActivity activity, MusicListFragment mainScreen) {
        AppUtils.setScreenName("Artist Frag");
        Integer qtdeArtistas;
        this.context = context;
        imageWidth = (int) context.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
        Cursor musics = null;
        Cursor videos = null;
        try {
            this.mainScreen = mainScreen;
            this.activity = activity;
            imageLoader = ImageLoader.getInstance(context.getApplicationContext());
            database = MusicDatabase.getInstance(context.getApplicationContext());
            settings = AppPreferences.getInstance(context);
            // Audio artists come pre-sorted by name, but the whole list is sorted again further
            // down once video artists have been added.
            Uri contentUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS};

            musics = context.getContentResolver().query(contentUri, projection, null, null,
                    MediaStore.Audio.Artists.ARTIST + " ASC");
            // The duration threshold and the exclude filter are concatenated straight into the
            // video selection, so secsReq must be a plain number for the SQL to stay valid.
            String secsReq = settings.getMinSecsMusic(context);
            String selection = MediaStore.Video.Media.DURATION + " >= " + secsReq + "" + AppUtils.buildExcludeFilter(context, true);
            // Video files are only queried when the setting allows it. Otherwise videos stays null
            // and the grouping block below is skipped.
            if (settings.isShowVideoFiles()) {
                Uri urivideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                videos = context.getContentResolver().query(urivideos, new String[]{MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DATA}, selection, null, MediaStore.Video.Media.ARTIST + " ASC");
            }

            try {
                // The list is built as HashMap rows so that AppUtils.SortComparator and the fast
                // scroller can look up columns by name.
                artists = new ArrayList<HashMap<String, String>>();
                if (musics != null) {
                    if (musics.getCount() > 0) {
                        for (int i = 0; i <= musics.getCount() - 1; i++) {
                            musics.moveToPosition(i);
                            HashMap<String, String> temp = new HashMap<>();
                            temp.put(MediaStore.Audio.Artists._ID, musics.getString(musics.getColumnIndex(MediaStore.Audio.Artists._ID)));
                            // A missing artist name is replaced by AppUtils.artistNameOrDefault
                            // before storage, so bound rows and section letters use the replaced
                            // value.
                            temp.put(MediaStore.Audio.Artists.ARTIST, AppUtils.artistNameOrDefault(musics.getString(musics.getColumnIndex(MediaStore.Audio.Artists.ARTIST)), context));
                            temp.put(MediaStore.Audio.Artists.NUMBER_OF_TRACKS, musics.getString(musics.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
                            // Audio artists have no video frame to show, so their artwork is left
                            // to the image cache's lookup by name and id.
                            temp.put("ART_URL_FOR_VIDEO", "");
                            artists.add(temp);
                        }
                    }
                }
                // artistaAuxCompara holds the artist of the previous row, which is the group being
                // flushed. artistaAux holds the artist of the group now being counted.
                String artistaAuxCompara = "";
                String artistaAux = "";
                String videoArt = "";
                int qtde = 0;
                if (videos != null) {
                    if (videos.getCount() > 0) {
                        // Videos are grouped by artist; the extra last pass flushes the final group
                        for (int i = 0; i <= videos.getCount(); i++) {
                            Boolean isLastPosition = false;
                            if (i == videos.getCount()) {
                                isLastPosition = true;
                            }
                            // On the extra pass the cursor is not moved and stays on the last row,
                            // so the reads below repeat that row. Only the flush uses them, and
                            // what the repeated reads update is never used afterwards.
                            if (!isLastPosition) {
                                videos.moveToPosition(i);
                            }
                            String nomeArtista = videos.getString(videos.getColumnIndex(MediaStore.Video.Media.ARTIST));
                            // A null artist becomes the empty string. This matches the
                            // COALESCE(artist,'') = ? filter in getTrackIds, so these videos form
                            // a group with id "v".
                            if (nomeArtista == null) {
                                nomeArtista = "";
                            }
                            if (i == 0) {
                                artistaAux = nomeArtista;
                            }
                            // Example with rows A, A, B: at i=2 the name B differs from A, so a
                            // group "vA" with count 2 is emitted. At i=3, the extra pass, group
                            // "vB" with count 1 is emitted.
                            if (!nomeArtista.equals(artistaAux) || isLastPosition) {
                                HashMap<String, String> temp = new HashMap<>();
                                // The group being flushed always belongs to the previous row, so
                                // its name comes from artistaAuxCompara rather than from the
                                // current nomeArtista.
                                temp.put(MediaStore.Audio.Artists._ID, "v" + artistaAuxCompara);
                                temp.put(MediaStore.Audio.Artists.ARTIST, AppUtils.artistNameOrDefault(artistaAuxCompara, context));
                                temp.put(MediaStore.Audio.Artists.NUMBER_OF_TRACKS, String.valueOf(qtde));
                                temp.put("ART_URL_FOR_VIDEO", videoArt);
                                artists.add(temp);
                                qtde = 0;
                                artistaAux = nomeArtista;
                            }

                            // Updated after the flush, so when a group is emitted videoArt still
                            // holds the file path of that group's last video.
                            videoArt = videos.getString(videos.getColumnIndex(MediaStore.Video.Media.DATA));
                            qtde++;
                            artistaAuxCompara = nomeArtista;
                        }
                    }
                }

                try {
                    // The sort column comes from the stored setting, looked up under index 3. A
                    // failure here only leaves the list unsorted; the items already built are
                    // kept.
                    Collections.sort(artists, new AppUtils.SortComparator(AppUtils.getSortColumn(database, 3), false));
                    if (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForArtist))) {
                        artists = AppUtils.reverseList(artists);
                    }
                } catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, context);
                }

                // A null or empty list both give a count of 0.
                if (artists != null && artists.size() != 0) {
                    qtdeArtistas = artists.size();
                } else {
                    qtdeArtistas = 0;
                }

            } catch (Exception ex) {
                app.helpers.AppUtils.logError(true, ex, context);
                qtdeArtistas = 0;
            }
        } catch (Exception ex) {
            // Catches failures in the queries themselves. The adapter still ends up valid but with
            // zero items.
            app.helpers.AppUtils.logError(true, ex, context);
            qtdeArtistas = 0;
        } finally {
            // The cursors are closed here and not inside the loops, so they are released even when
            // reading a row throws.
            if (musics != null) {
                musics.close();
            }
            if (videos != null) {
                videos.close();
            }
        }
        itemCount = qtdeArtistas;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * The views of a row are found once and kept here. All click handlers read the current artist
     * from the name view's tag and the current artwork path from the image view's tag, both set in
     * bindArtist.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder {
        private final CarvalhoCardView cardView;
        private final TextView nameText;
        private final TextView trackCountText;
        private final SimpleDraweeView imageView;
        private final ImageView optionsIcon;
        /**
         * Set just before loading the renamed image and cleared by the first onDone call, so a
         * repeated callback for the same load is ignored.
         */
        private Boolean isRenaming = false;

        /**
         * Moves the picked image file into the app's external files directory as that artist's own
         * artwork, then reloads it into this row and reports success or failure with a toast.
         */
        private void renameImage(final String imgURL) {
            try {
                final File orig = new File(imgURL);
                // The target file name comes from the artist id in the name tag, so each artist
                // has one artwork file and a new pick replaces the old one.
                final File dest = new File(context.getExternalFilesDir(null), "ART_HD_" + getNameText().getTag().toString());
                final File destParent = dest.getParentFile();
                if (destParent != null) {
                    destParent.mkdirs();
                }
                // Any existing file is deleted first, so renameTo does not run into an earlier
                // artwork for the same artist.
                if (dest.exists()) {
                    dest.delete();
                }
                // renameTo moves the file instead of copying it. When it fails, nothing is loaded
                // and only the error path below runs.
                if (orig.renameTo(dest)) {
                    final String newURL = dest.getPath();
                    this.isRenaming = true;
                    // Clears cached images before loading the new file, so that the old picture
                    // cached for this view is not shown again.
                    imageLoader.trimMemory(ImageLoader.ImageEvent.ChangeImage);
                    imageLoader.loadFileSquare(newURL, imageWidth, this.getImageView(), 50, -1, R.drawable.artist72dp, new ImageLoader.ImageCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) { }

                        @Override
                        public void onSuccessWithPath(Bitmap bitmap, String path) { }

                        @Override
                        public void onDone(Boolean sucesso) {
                            // Only the first onDone after a rename acts; later calls return at
                            // once.
                            if(isRenaming == false){
                                return;
                            }
                            isRenaming = false;
                            if (sucesso) {
                                // Storing the new path as the tag lets later clicks pass it on as
                                // the artwork for transitions and recents.
                                getImageView().setTag(newURL);
                                Toaster.success(context, context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_SHORT).show();
                                AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.OutraAcaoComAds);
                            } else {
                                // On a failed load the moved file is deleted and the tag is
                                // cleared, so the row does not point at an image that cannot be
                                // shown.
                                File temp = new File(newURL);
                                if (temp.exists()) {
                                    temp.delete();
                                }
                                getImageView().setTag("");
                                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgURL);
                                FirebaseCrashlytics.getInstance().setCustomKey("getIdArtista", getNameText().getTag().toString());
                                app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                            }
                        }
                    },true);
                } else {
                    Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgURL);
                    FirebaseCrashlytics.getInstance().setCustomKey("getIdArtista", getNameText().getTag().toString());
                    app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                }
                // Runs on both paths. After a successful rename the original path no longer
                // exists, and after a failed one the picked source file is deleted.
                orig.delete();

            } catch (Exception ex) {
                // Records the source path and artist id with the crash report before the exception
                // is logged.
                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgURL);
                FirebaseCrashlytics.getInstance().setCustomKey("getIdArtista", getNameText().getTag().toString());
                app.helpers.AppUtils.logError(true, ex, context);
                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
            }
        }

        private View rootView;

        /**
         * Wires up the click, long click and options-menu handlers once per holder. Because they
         * read the view tags when they run, they stay correct as the holder is rebound to other
         * rows.
         */
        public ArtistViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within 2000 ms of the last action start are dropped.
                    if (System.currentTimeMillis() - lastClickTime <= 2000) {
                        return;
                    }

                    //Caso esteja no modo de seleção então adiciono a seleção e não faço mais nada
                    if (selectionMode) {
                        toggleSelection(String.valueOf(getNameText().getTag()), String.valueOf(getImageView().getTag()));
                        return;
                    }

                    // A row with no id cannot be opened. The row count is attached to the error
                    // report and an error toast is shown.
                    if (getNameText().getTag() == null || getNameText().getTag().equals("")) {
                        try {
                            FirebaseCrashlytics.getInstance().setCustomKey("qtdeItens", String.valueOf(itemCount));
                        } catch (Exception ex) { }
                        app.helpers.AppUtils.logError(true, new Exception("Null id Artist"), context);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toaster.error(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();

                            }
                        });
                        return;
                    }

                    // Opens the album screen for this artist. The title, track count text, image
                    // width, artwork path, artist id and name are passed as extras, along with the
                    // origin tab so that screen knows it was opened from the artists list.
                    Intent intent = new Intent(activity, tabAlbunsAsActivity.class);
                    intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(), context.getResources().getString(R.string.ArtistName) + ": " + getNameText().getText());
                    intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(), getTrackCountText().getText());
                    //Pego a referência de cada imagem para que possa ser usado no efeito de Transição
                    intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                    if (getImageView().getTag() == null) {
                        intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), "");
                    } else {
                        intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), getImageView().getTag().toString());
                    }
                    intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.idArtista.name(), getNameText().getTag().toString());
                    intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.NomeArtista.name(), getNameText().getText());
                    intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Artistas.name());
                    // The card and image views are given shared-element names so the album screen
                    // can animate from them.
                    Pair<View, String> p1 = Pair.create((View) getCardView(), context.getString(R.string.link_toAlbuns));
                    Pair<View, String> p2 = Pair.create((View) getImageView(), context.getString(R.string.link_toAlbuns2));
                    final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation( activity, p1,  p2);
                    context.startActivity(intent, options.toBundle());
                }

            });

            // The first long click creates the action mode and clears any old selection. Later
            // long clicks only toggle this row.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectionMode = true;
                    if (actionMode == null) {
                        selectedItems = new ArrayList<>();
                        actionMode = activity.startActionMode(actionModeCallback);
                        // Visible rows are refreshed so they swap their options dots for
                        // checkboxes.
                        mainScreen.refreshVisibleHolders();
                    }
                    try {
                        // The play-all button is hidden during selection and shown again in
                        // onDestroyActionMode if the preference allows.
                        if (mainScreen.playAllButton != null) {
                            mainScreen.playAllButton.hide();
                        }
                    } catch (Exception ex) {
                        app.helpers.AppUtils.logError(true, ex, context);
                    }
                    toggleSelection(String.valueOf(getNameText().getTag()), String.valueOf(getImageView().getTag()));
                    return true;
                }
            });
            imageView = itemView.findViewById(R.id.fragment_artistas_card_view_img_artista);
            cardView = itemView.findViewById(R.id.fragment_artistas_card_view_card_view);
            // A nonzero AppUtils.adCountA is used as a color resource id for the card background;
            // when it is zero the layout's own background is kept.
            if(AppUtils.adCountA != 0) {
                cardView.setAlpha(1);
                cardView.setBackgroundColor(activity.getResources().getColor(AppUtils.adCountA));
            }
            nameText = itemView.findViewById(R.id.fragment_artistas_card_view_nome_artista);
            trackCountText = itemView.findViewById(R.id.fragment_artistas_card_view_artistas_qtdemusicas);
            optionsIcon = itemView.findViewById(R.id.fragment_artistas_card_view_options_icon);
            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In selection mode the options icon works as the row's checkbox.
                    if (selectionMode) {
                        toggleSelection(String.valueOf(getNameText().getTag()), String.valueOf(getImageView().getTag()));
                        return;
                    }

                    PopupMenu optionsMenu = new PopupMenu(context, v);

                    // Setup menu item selection
                    optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each menu item passes the row's artist id and artwork tag to the
                            // adapter. String.valueOf turns a null image tag into "null".
                            if (context == null) {
                                return true;
                            }
                            switch (item.getItemId()) {
                                case R.id.menu_options_file_play:
                                    getAdapter().executeAction(ArtistAction.PlayItemDontShowFullPlayer, getNameText().getTag().toString(), String.valueOf(getImageView().getTag()));
                                    return true;
                                case R.id.menu_options_file_edit_img:
                                    // The holder is recorded before the picker opens, so that
                                    // applyEditedImage can find it if the image arrives through
                                    // that route instead of the callback.
                                    getAdapter().pendingHolder = ArtistViewHolder.this;
                                    ImagePickerDialog picker = new ImagePickerDialog();
                                    picker.showFromArtists(mainScreen, null, getNameText().getText().toString(), null,new ImagePickerDialog.PathCallback() {
                                        @Override
                                        public void onPathSelected(String path) {
                                            renameImage(path);
                                        }
                                    });
                                    return true;
                                case R.id.menu_options_file_add_playlist:
                                    getAdapter().executeAction(ArtistAction.AddToPlaylist, getNameText().getTag().toString(), String.valueOf(getImageView().getTag()));
                                    return true;
                                case R.id.menu_options_file_add_fila:
                                    getAdapter().executeAction(ArtistAction.AddToQueue, getNameText().getTag().toString(), String.valueOf(getImageView().getTag()));
                                    return true;
                            }
                            return false;
                        }
                    });

                    // Inflate the menu from xml
                    optionsMenu.inflate(R.menu.menu_options_file);

                    // The edit-image item is forced visible because the same menu resource is
                    // shared with other lists.
                    optionsMenu.getMenu().findItem(R.id.menu_options_file_edit_img).setVisible(true);

                    // Force icons to show
                    app.helpers.AppUtils.forceShowMenuIcons(optionsMenu);

                    // Only items that have an icon are tinted with the accent color.
                    for (int i = 0; i < optionsMenu.getMenu().size(); i++) {
                        if (optionsMenu.getMenu().getItem(i).getIcon() != null) {
                            optionsMenu.getMenu().getItem(i).getIcon().setColorFilter(activity.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                        }
                    }
                    // A failure to show the popup is ignored, so the tap simply does nothing.
                    try {
                        optionsMenu.show();
                    } catch (Exception ex) { }
                }
            });
        }

        /**
         * Selection is keyed by the holder's current adapter position. A second toggle at the same
         * position removes the entry. This relies on actionMode having been set by the long click.
         */
        private void toggleSelection(String idItem, String ArtWorkUrl) {
            int pos = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SelectionKey.PositionInAdapter.name());
            if (pos != -1) {
                selectedItems.remove(pos);
            } else {
                HashMap<String, String> temp = new HashMap<>();
                temp.put(SelectionKey.IDItem.name(), idItem);
                temp.put(SelectionKey.PositionInAdapter.name(), String.valueOf(getAdapterPosition()));
                temp.put(SelectionKey.ArtWorkUrl.name(), ArtWorkUrl);
                selectedItems.add(temp);
            }
            // The action mode title shows how many rows are selected.
            actionMode.setTitle(String.valueOf(selectedItems.size()));
            updateSelectionIcon();
        }

        public CarvalhoCardView getCardView() {
            return cardView;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getTrackCountText() {
            return trackCountText;
        }

        public SimpleDraweeView getImageView() {
            return imageView;
        }

        /**
         * Picks one of three icon states: a checked box, an unchecked box, or the options dots
         * when selection mode is off. The dots are tinted with AppUtils.adCountB.
         */
        public void updateSelectionIcon() {
            Boolean selecionado = false;
            if (app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SelectionKey.PositionInAdapter.name()) != -1) {
                selecionado = true;
            }
            // The check state comes from a search of selectedItems by this holder's position, so
            // recycled holders show the state of the row they are bound to now.
            if (selecionado && selectionMode) {
                Drawable icone = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_31dp);
                optionsIcon.setImageDrawable(icone);
                rootView.setSelected(true);
            } else if (!selecionado && selectionMode) {
                Drawable icone = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_31dp);
                optionsIcon.setImageDrawable(icone);
                rootView.setSelected(false);
            } else {
                optionsIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow));
                optionsIcon.setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));
                rootView.setSelected(false);
            }
        }
        /**
         * Lets the anonymous menu listener reach adapter fields and methods that are private.
         */
        final ArtistAdapter getAdapter(){
            return ArtistAdapter.this;
        }

    }

    @Override
    public String getSectionName(int position) {
        try {
            String NomeArtista = AppUtils.artistNameOrDefault((String) ((HashMap<String, String>) artists.get(position)).get(MediaStore.Audio.Artists.ARTIST), context);
            if (NomeArtista == null || NomeArtista.equals("")) {
                return "";
            } else {
                return NomeArtista.substring(0, 1).toUpperCase(Locale.US);
            }
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
            return "";
        }
    }

    /**
     * Turns one artist id into a list of playable media ids. It returns an empty list for a
     * missing id, a failed query, hidden videos or any exception.
     */
    private ArrayList getTrackIds(String ARTISTS_ID) {
        try {
            // This check runs on the background thread, so the error toast is posted to the UI
            // thread.
            if (ARTISTS_ID == null || ARTISTS_ID.equals("")) {
                try {
                    FirebaseCrashlytics.getInstance().setCustomKey("qtdeItens", String.valueOf(itemCount));
                } catch (Exception ex) { }
                app.helpers.AppUtils.logError(true, new Exception("Null id Artist"), context);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toaster.error(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                    }
                });
                return new ArrayList<>();
            }

            String secsReq = settings.getMinSecsMusic(context);
            String[] projection;
            String[] args;
            String selection;
            Uri mediaContent;
            Cursor cursor;
            // The ids built in the constructor tell the two kinds apart: video artists start with
            // "v", audio artists are numeric MediaStore ids.
            Boolean isVideo = ARTISTS_ID.startsWith("v");

            if (!isVideo) {
                // From Android Q onward the artist-albums table is read through its ALBUM_ID
                // column; before that, through its _ID column.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection = new String[]{MediaStore.Audio.Artists.Albums.ALBUM_ID};
                } else {
                    projection = new String[]{MediaStore.Audio.Artists.Albums._ID};
                }

                // First collects the ids of the albums this artist appears on. They feed the
                // "album_id in (...)" clause below. Long.parseLong throws on a non-numeric id,
                // which the outer catch turns into an empty list.
                Cursor cur = context.getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external",
                        Long.parseLong(ARTISTS_ID)), projection, null, null, MediaStore.Audio.Artists.Albums.ALBUM + " ASC");

                ArrayList ids = new ArrayList<>();
                if (cur == null) {
                    return new ArrayList<>();
                }
                for (int i = 0; i <= cur.getCount() - 1; i++) {
                    cur.moveToPosition(i);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ids.add(cur.getString(cur.getColumnIndex(MediaStore.Audio.Artists.Albums.ALBUM_ID)));
                    } else {
                        ids.add(cur.getString(cur.getColumnIndex(MediaStore.Audio.Artists.Albums._ID)));
                    }
                }
                cur.close();

                // The tracks must be marked as music, meet the same minimum duration, belong to
                // this artist and be on one of its albums. They are ordered by album and then by
                // file name.
                projection = new String[]{MediaStore.Audio.Media._ID};
                selection = "is_music AND " + MediaStore.Video.Media.DURATION + " >= " + secsReq + " and " +
                        MediaStore.Audio.Media.ARTIST_ID + " = ? and " + MediaStore.Audio.Media.ALBUM_ID + " in (" +
                        TextUtils.join(",", ids) + ")" + AppUtils.buildExcludeFilter(context, false);
                args = new String[]{ARTISTS_ID};
                mediaContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                cursor = context.getContentResolver().query(mediaContent, projection,
                        selection, args, MediaStore.Audio.Media.ALBUM + "," +
                                MediaStore.Audio.Media.DISPLAY_NAME + " ASC");

            } else {
                projection = new String[]{MediaStore.Video.Media._ID};
                selection = MediaStore.Video.Media.DURATION + " >= " + secsReq + " and " +
                        "COALESCE(" + MediaStore.Video.Media.ARTIST + ",'') = ?" + AppUtils.buildExcludeFilter(context, true);
                // Strips the "v" prefix to get the artist name back. An id of just "v" gives "",
                // which matches the null-artist videos through COALESCE.
                args = new String[]{ARTISTS_ID.substring(1, ARTISTS_ID.length())};
                // Video ids are only resolved while video files are shown. Otherwise the
                // empty-result path below is taken.
                if (settings.isShowVideoFiles()) {
                    mediaContent = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    cursor = context.getContentResolver().query(mediaContent, projection,
                            selection, args, MediaStore.Video.Media.ALBUM + "," +
                                    MediaStore.Video.Media.DISPLAY_NAME + " ASC");
                } else {
                    cursor = null;
                }
            }

            ArrayList listIDs = new ArrayList<>();
            if (cursor == null) {
                return new ArrayList<>();
            }

            for (int i = 0; i <= cursor.getCount() - 1; i++) {
                cursor.moveToPosition(i);
                if (!isVideo) {
                    listIDs.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                } else {
                    // Video ids are returned with a "v" prefix, so the playback side can tell them
                    // apart from audio ids.
                    listIDs.add("v" + cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                }
            }
            cursor.close();
            return listIDs;

        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        }
        return new ArrayList<>();
    }

    /**
     * Every play, queue and playlist request passes through here. It debounces, shows the scan
     * progress bar, resolves ids on a new thread, and then runs the player or dialog step on the
     * UI thread.
     */
    private void executeAction(final ArtistAction acao, final String getIdAtual, final String strUrlAtual) {
        // Calls within 2000 ms of the previous start are dropped. afterTask resets the timestamp,
        // so the next action is allowed as soon as this one ends.
        if (System.currentTimeMillis() - lastClickTime <= 2000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // The progress bar lives in the activity layout. If it is missing, the error is logged and
        // the action goes on.
        try{
            activity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.VISIBLE);
        }catch (Exception ex){ app.helpers.AppUtils.logError(true, ex, context); }

        // A snapshot of the selection is taken, because onDestroyActionMode replaces selectedItems
        // while the task may still be running.
        final ArrayList selecionados = new ArrayList(selectedItems);
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... parametros) {
                // The action, id and artwork path arrive as executor parameters in that order and
                // are cast back here.
                final ArtistAction currentAction = (ArtistAction) parametros[0];
                final String getId = (String) parametros[1];
                final String getUrlImg = (String) parametros[2];

                ArrayList itensPlay = new ArrayList<>();

                // Selected-row actions join the tracks of every selected artist in selection
                // order. Only the play and queue variants record each artist in recents.
                if (currentAction.equals(ArtistAction.PlaySelectedItens) || currentAction.equals(ArtistAction.PlaySelectedItensWithShuffle) || currentAction.equals(ArtistAction.AddSelectedItensToQueue) || currentAction.equals(ArtistAction.AddSelectedItensToPlaylist)) {
                    ArrayList subLista = AppUtils.extractColumn(selecionados, SelectionKey.IDItem.name());
                    if (subLista != null && subLista.size() > 0) {
                        for (int i = 0; i < subLista.size(); i++) {
                            itensPlay.addAll(getTrackIds((String) subLista.get(i)));

                            if (currentAction.equals(ArtistAction.PlaySelectedItens) || currentAction.equals(ArtistAction.PlaySelectedItensWithShuffle) || currentAction.equals(ArtistAction.AddSelectedItensToQueue)) {
                                // This indexes selecionados with the loop index of subLista. It
                                // is only correct while extractColumn keeps the order and length
                                // of selecionados.
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()), (String) ((HashMap) selecionados.get(i)).get(SelectionKey.IDItem.name()), (String) ((HashMap) selecionados.get(i)).get(SelectionKey.ArtWorkUrl.name()));
                            }
                        }
                    }
                } else if (currentAction.equals(ArtistAction.PlayAllButton) || currentAction.equals(ArtistAction.PlayAllButtonWithShuffle)) {
                    // Play-all joins the tracks of every artist in the current list order, which
                    // can mean one query pair per artist.
                    if(artists != null){
                        for (int i = 0; i < artists.size(); i++) {
                            itensPlay.addAll(getTrackIds((String) ((HashMap) artists.get(i)).get(MediaStore.Audio.Artists._ID)));
                        }
                    }
                } else {
                    // Single-row actions resolve just the given id. Play and queue variants record
                    // it in recents together with its artwork path.
                    itensPlay = getTrackIds(getId);

                    if (currentAction.equals(ArtistAction.PlayItem) || currentAction.equals(ArtistAction.PlayItemDontShowFullPlayer) || currentAction.equals(ArtistAction.AddToQueue)) {
                        database.addRecent(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()), getId, getUrlImg);
                    }
                }

                // With no ids at all, nothing is played or queued and the action mode stays open;
                // only the progress bar is hidden afterwards.
                if (itensPlay != null && itensPlay.size() != 0) {
                    // Playlist actions open the picker with the resolved ids. The second runnable
                    // below matches none of its branches for these actions, so it only finishes
                    // the action mode.
                    if (currentAction.equals(ArtistAction.AddSelectedItensToPlaylist) || currentAction.equals(ArtistAction.AddToPlaylist)) {
                        final ArrayList playlistIds = itensPlay;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                new PlaylistPickerDialog(context, playlistIds, null);
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        });
                    }
                    final ArrayList playIds = itensPlay;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Queue actions post an AddToQueue command on the EventBus, starting
                            // at position 0.
                            if (currentAction.equals(ArtistAction.AddToQueue) || currentAction.equals(ArtistAction.AddSelectedItensToQueue)) {
                                Bundle parametros = new Bundle();
                                parametros.putStringArrayList("lista_ids", playIds);
                                parametros.putInt("position_clicked", 0);
                                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, parametros));
                            } else if (currentAction.equals(ArtistAction.PlayItemDontShowFullPlayer)) {
                                Bundle parametros = new Bundle();
                                parametros.putStringArrayList("lista_ids", playIds);
                                parametros.putInt("position_clicked", 0);
                                parametros.putString("_CallScreen_", "Artista ponto 1");
                                AppUtils.startMusicService(context, parametros, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist, activity.getClass().getName(), AppUtils.SetAction.Add);
                                AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.NovaPlaylist);
                            } else if (currentAction.equals(ArtistAction.PlayItem) || currentAction.equals(ArtistAction.PlaySelectedItens) || currentAction.equals(ArtistAction.PlaySelectedItensWithShuffle) ||
                                    currentAction.equals(ArtistAction.PlayAllButton) || currentAction.equals(ArtistAction.PlayAllButtonWithShuffle)) {
                                // Opens the full-screen player with the id list starting at
                                // position 0.
                                Intent it = new Intent(context, FullScreenPlayerActivity.class);
                                it.putExtra("lista_ids", playIds);
                                it.putExtra("_CallScreen_", "Artista ponto 2");
                                it.putExtra("position_clicked", 0);
                                if (currentAction.equals(ArtistAction.PlayAllButtonWithShuffle) || currentAction.equals(ArtistAction.PlaySelectedItensWithShuffle)) {
                                    // With shuffle the start position is the middle of the list;
                                    // for example, 9 ids give position 4. The flag tells the
                                    // player to turn shuffle on for this list.
                                    it.putExtra("position_clicked", playIds.size() / 2);
                                    it.putExtra("LigarShuffleNovaLista", true);
                                }
                                context.startActivity(it);
                                AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.NovaPlaylist);
                            }
                            // Any open selection is ended once the action has been sent off.
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }
                    });
                }
                return null;
            }

            // Runs on the UI thread once the background work is done, whether or not anything was
            // played.
            protected void afterTask(Void result) {
                // Resetting to 0 lifts the 2000 ms block right away, for both row taps and new
                // actions.
                lastClickTime = 0;
                try{
                    activity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
                }catch (Exception ex){ app.helpers.AppUtils.logError(true, ex, context); }
                super.onPostExecute(result);
            }

            @Override
            protected void onPostExecute(Void result) {
                afterTask(result);
            }

        }.executeOnExecutor(new Executor() {
            // Each task runs on its own thread with the highest priority
            @Override
            public void execute(Runnable runnable) {
                // A new thread is started for each call, so actions do not wait behind other
                // AsyncTasks.
                Thread thread = new Thread(runnable);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }, acao, getIdAtual, strUrlAtual);
    }

    /**
     * Drives the multi-select bar. Its buttons send the selection-wide actions with null id and
     * url, and closing the bar resets all selection state.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int id = item.getItemId();

            // These four buttons read the rows from selectedItems, not from the null arguments.
            if (id == R.id.menu_options_multi_select_action_bar_play) {
                executeAction(ArtistAction.PlaySelectedItens, null, null);
                return true;
            }

            if (id == R.id.menu_options_multi_select_action_bar_shuffle) {
                executeAction(ArtistAction.PlaySelectedItensWithShuffle, null, null);
                return true;
            }

            if (id == R.id.menu_options_multi_select_action_bar_addqueue) {
                executeAction(ArtistAction.AddSelectedItensToQueue, null, null);
                return true;
            }

            if (id == R.id.menu_options_multi_select_action_bar_addplaylist) {
                executeAction(ArtistAction.AddSelectedItensToPlaylist, null, null);
                return true;

            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_options_multi_select_action_bar, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting these three fields together returns every row click to normal behaviour.
            actionMode = null;
            selectionMode = false;
            selectedItems = new ArrayList<>();
            // Visible rows are refreshed so their checkboxes turn back into the options dots.
            mainScreen.refreshVisibleHolders();
            //Quando fecho o seleciona volto o emptyview para  visible
            if (emptyView != null) {
                // emptyView is only made visible again if it has been set on the adapter.
                emptyView.setVisibility(View.VISIBLE);
            }
            try{
                // The play-all button only comes back if the preference shows it on this screen.
                if(mainScreen.playAllButton != null && AppPreferences.getInstance(context).isPlayButtonAllScreen()){
                    mainScreen.playAllButton.show();
                }
            }catch (Exception ex){ app.helpers.AppUtils.logError(true, ex, context); }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.findItem(R.id.menu_options_multi_select_action_bar_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Deletion is not offered for artists, so the shared menu's delete item is hidden.
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addqueue).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addplaylist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
    };

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        bindArtist(holder,position);
    }

    /**
     * Hands an image path that arrives from outside the popup callback to the last row that asked
     * for one. Without such a row, an error toast is shown while the activity is alive.
     */
    public void applyEditedImage(final String newImageUrl) {
        if (pendingHolder == null) {
            if (activity != null && !activity.isFinishing()) {
                Toaster.error(activity, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        pendingHolder.renameImage(newImageUrl);
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated without a parent, and any parent it still has is removed below,
        // so the returned view can be attached by the RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tab_artistas, null);
        try {
            ViewGroup parentV = (ViewGroup) v.getParent();
            if (parentV != null) {
                parentV.removeView(v);
            }
        } catch (Exception ex) { }
        return new ArtistViewHolder(v);
    }

    /**
     * Resets the row's image to the placeholder first, so a recycled holder never shows the
     * previous artist's artwork while the new one loads.
     */
    public void bindArtist(ArtistAdapter.ArtistViewHolder holder, final int position) {
        holder.getImageView().setAlpha(0.8f);
        // Clearing the tag makes clicks pass an empty artwork path until a real image is loaded.
        holder.getImageView().setTag(null);
        imageLoader.loadFileSquare("", imageWidth, holder.getImageView(), 0,R.drawable.artist72dp, -1, null,false);

        String id = ((HashMap<String, String>) artists.get(position)).get(MediaStore.Audio.Artists._ID);
        String nomeArtista = (String) ((HashMap<String, String>) artists.get(position)).get(MediaStore.Audio.Artists.ARTIST);

        holder.getNameText().setText(nomeArtista);
        // The name view's tag is the single place where handlers find which artist this row shows.
        holder.getNameText().setTag(id); //Armazenando o id
        holder.getNameText().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
        holder.getNameText().setAlpha(AppUtils.alphaHigh);

        // The count is shown as "<tracks> <label>". For video artists it is the number of grouped
        // videos.
        String qtdeMusicas = (String) ((HashMap<String, String>) artists.get(position)).get(MediaStore.Audio.Artists.NUMBER_OF_TRACKS) + " " + context.getResources().getString(R.string.musicas);
        holder.getTrackCountText().setText(qtdeMusicas);
        holder.getTrackCountText().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
        holder.getTrackCountText().setAlpha(AppUtils.alphaFactor);

        /////////////////////Configura icone selected
        holder.updateSelectionIcon();

        //Carrego a imagem do artista
        try {
            // The artwork is loaded asynchronously through the fragment's image cache by name and
            // id, with the video file path as an extra source for video artists. Failures are only
            // logged, and the placeholder stays in place.
            mainScreen.getImageCache().loadImageAsync(ArtworkLoader.ArtworkType.imgArtista, holder.getImageView(), nomeArtista, id, (String) ((HashMap<String, String>) artists.get(position)).get("ART_URL_FOR_VIDEO"), null, null, R.drawable.artist72dp);
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        }

    }

    /**
     * Public entry for actions that need no row, such as PlayAllButton. Passing a single-row
     * action here resolves a null id, which getTrackIds rejects with an error toast.
     */
    public void runAction(ArtistAction acao) {
        executeAction(acao, null, null);
    }
}
