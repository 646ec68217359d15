/*
 * Builds the rows of a recents list for a RecyclerView. Entries saved in MusicDatabase are checked
 * against MediaStore and turned into display maps, and when fewer than 18 are saved the list is
 * topped up with the newest songs from MediaStore. The constructor does all the loading and fixes
 * the row counts, and onBindViewHolder maps each row to the saved list, the MediaStore complement
 * list or an ad slot. Each RecentsViewHolder keeps its row's ids, path and kind, and drives the
 * per-row menu, multi-select through an ActionMode, and image or tag edits. Taps go to
 * performAction, which gathers song ids on a worker thread and hands them to the player, the queue
 * or the playlist picker on the UI thread; the holders, the action mode and performAction share
 * selectedItems, inSelectionMode, actionMode and lastClickTime.
 */
package app.recents;

import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.DeleteCallback;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.ItemViewHolder;
import app.dialogs.LaunchOrDownloadDialog;
import app.dialogs.MediaCacheUpdater;
import app.dialogs.MediaFileDeleter;
import app.dialogs.PlaylistPickerDialog;
import app.dialogs.SharePickerDialog;
import app.dialogs.TagEditorDialog;
import app.dialogs.TimeFormatter;
import org.greenrobot.eventbus.EventBus;
import app.folder.PathUtils;
import ringtone.RingtoneSetter;
import toast.Toaster;

/**
 * Rows are laid out as saved recents first, then MediaStore complement songs, with ad rows placed
 * by the AppUtils ad helpers. Outside the empty state, itemCount always equals items.size() plus
 * complementCount plus adCount. complementCount is zero when the MediaStore top-up was skipped.
 * removeItem keeps this sum by lowering itemCount together with the list it shrinks. The empty
 * state breaks the sum on purpose: itemCount is 1 while both lists are empty.
 */
public class RecentsAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.SectionProvider {
    //============#########################  ============#############################===================
    //============#########   Atributos


    private static  int firstAdPosition    = 5;
    /**
     * firstAdPosition and adStep go, together with adList, into every AppUtils ad call used here:
     * the count, the position test, the index shift and the view fill. Changing either one moves
     * the ad rows and also changes how a row position maps back to a list index.
     */
    private static  int adStep             = 3;
    /**
     * Passed as is to the AppUtils ad helpers. The crash keys in onBindViewHolder record its size,
     * or "null" when it is null.
     */
    public ArrayList adList;
    /**
     * Display maps keyed by ItemField, built by buildDisplayList from the saved recents. The order
     * is either kept or grouped by kind, depending on the sort setting. Rows 0 to items.size()-1
     * after ad adjustment read from here.
     */
    public  ArrayList        items;

    /**
     * The hosting activity. It supplies resources, the starting point for new activities,
     * runOnUiThread for results from worker threads, and the ActionMode used for multi-select.
     */
    private  FragmentActivity fragment;
    MusicDatabase database;
    /**
     * Supplies the image cache, the recents art loader, the currently selected song id and state,
     * and the play-all button that this adapter hides and shows.
     */
    private  LibraryFragment libraryFragment;
    private        View               headerView;
    /**
     * Row count returned by getItemCount. It includes ad rows and complement rows, and is 1 in the
     * empty state so that a single empty-state row is bound.
     */
    private              Integer itemCount      = 0;
    /**
     * Number of ad rows counted by AppUtils.countIntervalItems for the current item total. It is
     * subtracted back out whenever a position is mapped to the complement list.
     */
    private              Integer adCount        = 0;
    /**
     * How many rows of complementList are shown. It can be fewer than complementList.size(),
     * because only enough songs are used to bring the total to 18.
     */
    private  Integer complementCount  = 0;
    private              Context           context;
    private        ImageLoader          imageLoader;
    private        TagEditorDialog      tagEditor;
    /**
     * Shallow clone of the recents list as read from the database at construction, or null when
     * the database returned null.
     */
    public                ArrayList savedList     = null;
    /**
     * MediaStore songs keyed by MediaStore column names, used to top up the list. It is only
     * assigned when the MediaStore query returned at least one row.
     */
    private         ArrayList complementList;
    private  AppPreferences settings;
    /**
     * Time of the last accepted action. Row taps and performAction ignore input within 2000 ms of
     * it, and performAction's onPostExecute resets it to 0 so the next tap is accepted at once.
     */
    public long               lastClickTime;

    /**
     * Set when fewer than 18 recents were saved and MediaStore was queried. onBindViewHolder then
     * checks for the empty state and for complement rows before reading items.
     */
    Boolean              fromMediaStore = false;
    /**
     * Set when there is nothing to show at all. onBindViewHolder then draws a single empty row,
     * and playAll does nothing.
     */
    Boolean              noResults      = false;


    /**
     * Actions that performAction resolves into a list of song ids. The Selected variants read
     * selectedItems, PlayAllButton reads both lists, and the rest act on a single row's id and
     * kind.
     */
    enum PlayAction       {PlayItem, PlayItemDontShowFullPlayer, PlaySelectedItens, AddToQueue, AddSelectedItensToQueue, AddToPlaylist, AddSelectedItensToPlaylist, PlayAllButton}
    /**
     * Keys of the maps in items. Every builder in buildDisplayList fills ID, TYPE, TITULO,
     * SECUNDARIO1, SECUNDARIO2, ARTWORK_MEDIALIB, CAMINHO_MUSICA and ALBUM_ID_FOR_MUSICA. Only
     * song entries also carry the album name, artist name and artist id.
     */
    public enum ItemField        {ID,TYPE,TITULO,SECUNDARIO1,SECUNDARIO2,ARTWORK_MEDIALIB,CAMINHO_MUSICA,ALBUM_ID_FOR_MUSICA, ALBUM_NAME_FOR_MUSIC, ARTIST_NAME_FOR_MUSIC, ARTIST_ID_FOR_MUSIC }
    /**
     * Keys, used by name, of the maps in selectedItems. A selection is identified by its adapter
     * position, stored as a string, and not by its item id.
     */
    private enum SelectionField    {PositionInAdapter, TypeItem, IDItem, ArtWorkUrl }

    /**
     * Pixel size from a dimension resource. It is used for every thumbnail load and passed as the
     * image width to the album, artist and folder screens.
     */
    private int                                 thumbSize;
    /**
     * True while the multi-select ActionMode is open. Taps then toggle selection instead of
     * playing, and rows show checkboxes instead of the options dots.
     */
    private boolean                             inSelectionMode = false;
    /**
     * One map per selected row, keyed by SelectionField names. A new list is made when the action
     * mode starts and again when it is destroyed.
     */
    private ArrayList<HashMap<String,String>>   selectedItems   = new ArrayList<>();
    ActionMode                                  actionMode;
    /**
     * Holder whose image edit is waiting for a picked file. updateHolderImage applies the file to
     * this holder later.
     */
    private RecentsViewHolder imageTargetHolder;
    /**
     * Holder whose song delete is waiting for the result on API 30 and above. onDeleteResult
     * removes its row only if the holder still shows the deleted id.
     */
    private RecentsViewHolder deleteTargetHolder;




    //============================  ==================================================================
    //============================     LOCAL
    //============================  ==================================================================




    /*
     *   0- Albuns
     *   1- Artistas
     *   2- Pastas
     *   3- Generos
     *   4- Playlists
     *   5- Musicas
     * */

    //============####################### ============
    //============#### CONSTRUTOR  #### ============
    //============#######################  ============
    public RecentsAdapter(Context mContext, FragmentActivity fragment, LibraryFragment libraryFragment) {
        AppUtils.setScreenName("Recents Frag");
        this.libraryFragment = libraryFragment;
        this.context          = mContext;
        this.fragment         = fragment;
        // The singleton is taken from the application context, so the database handle does not
        // hold on to this activity.
        database              = MusicDatabase.getInstance(fragment.getApplicationContext());
        // Each returned entry is a HashMap with String values under the plain keys "ID" and
        // "TYPE". TYPE is the MediaKind ordinal as text, and an ID that starts with "v" marks an
        // entry backed by the video table.
        ArrayList tempOrig    = database.getRecentItems();


        ArrayList tempSave = (ArrayList) tempOrig;

        if (tempOrig != null) {
            // The shallow clone means later removals from savedList leave tempOrig unchanged, but
            // both lists share the same maps.
            savedList = (ArrayList) tempSave.clone();
        }

        this.imageLoader      = ImageLoader.getInstance(mContext.getApplicationContext());
        // getDimension returns pixels for the current screen density. The cast to int truncates
        // any fraction.
        thumbSize             = (int) context.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);

        itemCount             = 0;
        complementCount       = 0;
        fromMediaStore        = false;

        settings          = AppPreferences.getInstance(context);
        items             = new ArrayList();
        // Read once here and spliced as text into every selection below as "duration >= value", so
        // songs shorter than this setting are never offered.
        String minSecsToPlay  = settings.getMinSecsMusic(context);

            // 18 is the target row count. With 18 or more saved recents no MediaStore lookup
            // happens and only the saved list is shown.
            if (tempOrig == null || tempOrig.size() < 18) {
                fromMediaStore = true;
                String[]      columns2             = new String[]{MediaStore.Audio.AudioColumns._ID,
                                                                  MediaStore.Audio.AudioColumns.TITLE,
                                                                  MediaStore.Audio.AudioColumns.ARTIST,
                                                                  MediaStore.Audio.AudioColumns.DURATION,
                                                                  MediaStore.Audio.AudioColumns._ID,
                                                                  MediaStore.Audio.AudioColumns.DATA,
                                                                  MediaStore.Audio.AudioColumns.ALBUM_ID,
                                                                  MediaStore.Audio.AudioColumns.ALBUM,
                                                                  MediaStore.Audio.AudioColumns.ARTIST_ID
                                                                 };
                Cursor        cursorRecents = null;
                String selection = "";


                // With tempOrig non-null, songs already saved are kept out of the MediaStore
                // results, so the same song never appears twice. Only plain audio ids are
                // collected, because "v" ids refer to videos and cannot match an audio _ID.
                if(tempOrig != null){
                    //passa por toda a lista de adicionados recentemente para criar uma lista de ids que serao removidas da busca do mediastore pois ja estao no banco de dados
                    ArrayList<String> idMusicaAlreadyOnDatabase = new ArrayList<String>();
                    for (int a=0;a<=tempOrig.size()-1;a++){
                        HashMap item = (HashMap) tempOrig.get(a);

                        if( ((String)item.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Music.ordinal())) && !((String)item.get("ID")).startsWith("v")) {
                            idMusicaAlreadyOnDatabase.add((String)item.get("ID"));
                        }
                    }

                    if(idMusicaAlreadyOnDatabase.size()>0) {
                        // Example: saved song ids 12 and 40 give "_id not in (12,40)" after the
                        // duration test. The exclusion filter from AppUtils is appended to the end
                        // of the selection.
                        selection = "is_music AND duration >= " + minSecsToPlay + " AND " + MediaStore.Audio.AudioColumns._ID + " not in (" + TextUtils.join(",", idMusicaAlreadyOnDatabase ) + ")"+AppUtils.buildExcludeFilter(mContext, false);
                    }else{
                        selection = "is_music AND duration >= " + minSecsToPlay+AppUtils.buildExcludeFilter(mContext, false);
                    }
                }else{
                    selection = "is_music AND duration >= " + minSecsToPlay+AppUtils.buildExcludeFilter(mContext, false);
                }

                try {
                    // From API 30 (R) the limit, the sort by DATE_ADDED descending and the
                    // selection travel as query arguments. Older versions put "limit 18" inside
                    // the sort-order string. Either way at most 18 of the newest matching songs
                    // come back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Bundle queryArgs = new Bundle();
                        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 18);
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { MediaStore.MediaColumns.DATE_ADDED });
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection );
                        cursorRecents = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns2, queryArgs, null);
                    } else {
                        cursorRecents = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns2, selection, null, MediaStore.Audio.Media.DATE_ADDED + " DESC limit 18");
                    }

                } catch (Exception e) {
                    // A failed query leaves cursorRecents null, which the checks below treat
                    // exactly like an empty result.
                    app.helpers.AppUtils.logError(true, e, mContext);

                }


                // The empty state applies when nothing is saved, or when the only saved entry is a
                // playlist, and at the same time MediaStore returned no rows. In that case the
                // saved entry is not shown at all.
                if ((tempOrig == null || tempOrig.size() == 0 || (tempOrig.size() == 1 && ((String) ((HashMap) tempOrig.get(0)).get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal())))) && (cursorRecents == null || cursorRecents.getCount() == 0)) {
                    if (cursorRecents != null) {
                        cursorRecents.close();
                    }

                    noResults = true;
                    // A count of 1 makes the RecyclerView bind one row, and onBindViewHolder turns
                    // that row into the empty-state view.
                    itemCount = 1;
                    return;
                }

                if ((tempOrig != null && tempOrig.size() != 0)) {
                    // buildDisplayList may drop entries that no longer exist, so items.size() can
                    // be smaller than tempOrig.size(). All counts are taken from items.
                    this.buildDisplayList(tempOrig);
                    itemCount = items.size();
                    adCount   = AppUtils.countIntervalItems(adList,itemCount,adStep,firstAdPosition);
                    itemCount = itemCount+ adCount;
                } else {
                    itemCount = 0;
                }

                // With saved items but no MediaStore rows, the adapter shows only the saved list
                // and complementCount stays 0.
                if (cursorRecents == null || cursorRecents.getCount() == 0) {
                    if (cursorRecents != null) {
                        cursorRecents.close();
                    }
                    complementCount = 0;
                    return;
                }

                complementList = new ArrayList();
                // Every cursor row is copied into a map keyed by its MediaStore column name. The
                // cursor can then be closed, and binding never touches it again.
                for (int i = 0; i <= cursorRecents.getCount() - 1; i++) {
                    cursorRecents.moveToPosition(i);

                    HashMap<String, String> map = new HashMap<>();
                    map.put(MediaStore.Audio.AudioColumns.TITLE,    cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                    map.put(MediaStore.Audio.AudioColumns.ARTIST,   cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                    map.put(MediaStore.Audio.AudioColumns.DURATION, cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));
                    map.put(MediaStore.Audio.AudioColumns._ID,      cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                    map.put(MediaStore.Audio.AudioColumns.DATA,     cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                    map.put(MediaStore.Audio.AudioColumns.ALBUM_ID, cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                    map.put(MediaStore.Audio.AudioColumns.ALBUM,    cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                    map.put(MediaStore.Audio.AudioColumns.ARTIST_ID,cursorRecents.getString(cursorRecents.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID)));

                    complementList.add(map);
                }

                if (!cursorRecents.isClosed()) {
                    cursorRecents.close();
                }




                // Since itemCount minus adCount equals items.size(), this is 18 minus the shown
                // saved rows. items has at most 17 entries on this path, so the value is at least
                // 1. Example: 5 valid saved items give 13, so at most 13 complement songs are
                // shown.
                int quantCompletarComMediastore = 18-(itemCount-adCount);
                // Fewer MediaStore rows than needed means all of them are used. Example: 5 saved
                // items and 8 rows give complementCount 8, so 13 item rows plus the ads counted
                // for 13.
                if (complementList.size() < quantCompletarComMediastore) {
                    complementCount = complementList.size();
                    itemCount = items.size();
                    itemCount = itemCount + complementCount;
                    adCount   = AppUtils.countIntervalItems(adList,itemCount,adStep,firstAdPosition);
                    itemCount = itemCount + adCount;
                } else {
                    // Enough rows, so only the first quantCompletarComMediastore are shown. These
                    // are the newest, given the DATE_ADDED descending order. The ad count is then
                    // recomputed for the new total.
                    complementCount = quantCompletarComMediastore;
                    itemCount = items.size();
                    itemCount = itemCount + complementCount;
                    adCount   = AppUtils.countIntervalItems(adList,itemCount,adStep,firstAdPosition);
                    itemCount = itemCount + adCount;
                }
            } else {
                // With 18 or more saved recents, the saved list alone fills the adapter.
                // complementCount stays 0 and fromMediaStore stays false.
                this.buildDisplayList(tempOrig);
                itemCount = items.size();
                adCount   = AppUtils.countIntervalItems(adList,itemCount,adStep,firstAdPosition);
                itemCount = itemCount + adCount;
            }

    }//construtor




    //============######################## ===============
    //============#### PROPRIEDADES  #### ===============
    //============######################## ===============

    //============================  ==================================================================
    //============================     OVERFRIDE a partir de RecyclerView.Adapter
    //============================  ==================================================================


    @Override
    public String getSectionName(int position) {
        // The fast scroller gets an empty label for every position.
        return "";
    }



    //============################################ ===============
    //============#### Propriedades que definem visual e comportamento da Celula #### ===============
    //============############################ ===============
    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The AppUtils result is compared with 1 in both onBindViewHolder and onCreateViewHolder,
        // so 1 marks an ad row and any other value an item row.
        return AppUtils.isAdPosition(adList, position, adStep,firstAdPosition);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int positionReal) {
        // Ad rows are filled from adList and return early. If filling fails, the error is logged
        // and the row is hidden instead.
        if (getItemViewType(positionReal) == 1) {
            try{
                AppUtils.fillAdView(context, adList, (ItemViewHolder) holder, positionReal, adStep,firstAdPosition);
                setAdVisible((ItemViewHolder) holder, true);
            }catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
                setAdVisible((ItemViewHolder) holder, false);
            }
            return;
        }

        // Turns the RecyclerView position into an index that ignores ad rows. That index runs
        // across items first and then complementList.
        int position = AppUtils.adjustIndexForAds(this.adList, adStep, positionReal,firstAdPosition);

        RecentsViewHolder                                   recentsViewHolder  = ((RecentsViewHolder)holder);
        // Holders are recycled, so the album and artist fields from an earlier row are cleared.
        // Rows that are not songs then never pass stale values to the menu actions.
        recentsViewHolder.setAlbumId("");
        recentsViewHolder.setAlbumName("");
        recentsViewHolder.setArtistName("");
        recentsViewHolder.setArtistId("");


        String  strTipo        = "";
        String  StrNome        = null;
        String  StrSecundario1 = null;
        String  StrSecundario2 = null;
        String  StrArtwork     = null;
        int     colorTipo      = -1;
        int     defaultImage   = -1;

        MusicDatabase.MediaKind   categoriaAtual     = null;
        String  imgPath   = null;
        String   id       = null;

        // Set when the row falls inside the saved list and not the complement part. It selects the
        // items-based branch below.
        boolean lerDosRecentes = false;

        try {
            if (fromMediaStore) {
                // Equals items.size() by the row-count rule, so it is the first complement index.
                // Example: 5 items, 13 complement songs and no ads give 5, and position 7 reads
                // complementList index 2.
                int posicaoMinimaComplemento = itemCount - complementCount - adCount;
                // In the empty state the single row keeps only its root container visible, and the
                // fragment hides its play-all button.
                if (noResults) {
                    ((RecentsViewHolder) holder).getCoverImage().setVisibility(View.GONE);
                    ((RecentsViewHolder) holder).getCard().setVisibility(View.GONE);
                    ((RecentsViewHolder) holder).getCardContainer().setVisibility(View.GONE);
                    ((RecentsViewHolder) holder).getOptionsIcon().setVisibility(View.GONE);
                    ((RecentsViewHolder) holder).getRootContainer().setVisibility(View.VISIBLE);


                    // The play-all button is hidden for the empty state. playAll also returns
                    // early while noResults is set.
                    libraryFragment.hidePlayAll();

                    return;
                }
                //mostra as musicas complementares
                else if (complementCount > 0 && position >= posicaoMinimaComplemento) {
                    // Complement rows are always plain audio songs from MediaStore, so their kind
                    // is Music and their ids never carry the "v" prefix.
                    HashMap<String, String> map = (HashMap<String, String>) complementList.get(position - posicaoMinimaComplemento);

                    id = (String) map.get(MediaStore.Audio.AudioColumns._ID);
                    strTipo = context.getResources().getString(R.string.MusicName);
                    categoriaAtual = MusicDatabase.MediaKind.Music;
                    StrNome        = AppUtils.titleOrDefault(map.get(MediaStore.Audio.AudioColumns.TITLE), context);
                    StrSecundario1 = AppUtils.artistNameOrDefault(map.get(MediaStore.Audio.AudioColumns.ARTIST), context);
                    imgPath        = (String) map.get(MediaStore.Audio.AudioColumns.DATA);
                    // The path doubles as the song's file path for the menu actions and for the
                    // art loader. null becomes "" so later string calls do not fail.
                    if (imgPath == null) imgPath = "";

                    ((RecentsViewHolder) holder).setPath(imgPath);
                    ((RecentsViewHolder) holder).setKind("1");
                    ((RecentsViewHolder) holder).setPosition(position - posicaoMinimaComplemento);

                    ((RecentsViewHolder) holder).setAlbumId((String) map.get(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    ((RecentsViewHolder) holder).setArtistId((String) map.get(MediaStore.Audio.AudioColumns.ARTIST_ID));
                    ((RecentsViewHolder) holder).setArtistName((String) map.get(MediaStore.Audio.AudioColumns.ARTIST));
                    ((RecentsViewHolder) holder).setAlbumName((String) map.get(MediaStore.Audio.AudioColumns.ALBUM));

                    // DURATION arrives as text in milliseconds. A null or non-numeric value falls
                    // back to 0, which is formatted like any other duration.
                    String duracao = (String) map.get(MediaStore.Audio.AudioColumns.DURATION);
                    try {
                        StrSecundario2 = TimeFormatter.formatMillis(Long.parseLong(duracao));
                    } catch (Exception e) {
                        StrSecundario2 = TimeFormatter.formatMillis(Long.parseLong("0"));
                    }
                    defaultImage = R.drawable.music72dp;
                    colorTipo    = R.color.orange;
                } else {
                    // fromMediaStore is set but this position is not a complement row, so it is
                    // read from the saved items.
                    lerDosRecentes = true;
                }
            }else{
                lerDosRecentes = true;
            }

            if (lerDosRecentes) {
                // position is an index into items here, because complement positions were handled
                // above and ads were removed by adjustIndexForAds.
                HashMap map = (HashMap) items.get(position);

                if (((String) map.get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()))) {
                    id = (String) map.get(ItemField.ID);

                    boolean containerMidia = false;
                    // A "v" album id names a video-backed album. Its cover comes from the app
                    // database instead of the MediaStore artwork stored on the item.
                    if (id != null && id.startsWith("v")) {
                        containerMidia = true;
                    }

                    Boolean isVideo = containerMidia;

                    String strImgAlbumConteudo = null;
                    if (isVideo) {
                        strImgAlbumConteudo = database.getAlbumCover(id);
                    } else {
                        strImgAlbumConteudo = (String) map.get(ItemField.ARTWORK_MEDIALIB);
                    }

                    strTipo    = context.getResources().getString(R.string.AlbumName);
                    categoriaAtual    = MusicDatabase.MediaKind.Album;
                    // The image cache picks the final album artwork from the id and the candidate
                    // path found above.
                    StrArtwork = libraryFragment.getImageCache().findAlbumArt(id, strImgAlbumConteudo);
                    StrNome = (String) map.get(ItemField.TITULO);
                    StrSecundario1 = (String) map.get(ItemField.SECUNDARIO1);
                    StrSecundario2 = (String) map.get(ItemField.SECUNDARIO2);
                    colorTipo    = R.color.dark_blue;
                    defaultImage = R.drawable.cd72dp;
                }
                else if (((String) map.get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()))) {
                    id = (String) map.get(ItemField.ID);

                    strTipo    = context.getResources().getString(R.string.ArtistName);
                    categoriaAtual    = MusicDatabase.MediaKind.Artist;
                    StrNome = (String) map.get(ItemField.TITULO);
                    StrSecundario1 = (String) map.get(ItemField.SECUNDARIO1);
                    // Artist art is looked up with the id, the name and the album cover the
                    // database returns for that id.
                    StrArtwork = libraryFragment.getImageCache().findArtistArt(id, StrNome, database.getAlbumCover(id));
                    colorTipo    = R.color.red;
                    defaultImage = R.drawable.artist72dp;
                } else if (((String) map.get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()))) {
                    strTipo    = context.getResources().getString(R.string.Folder);

                    id = (String) map.get(ItemField.ID);
                    categoriaAtual    = MusicDatabase.MediaKind.Folder;
                    StrNome = (String) map.get(ItemField.TITULO);
                    StrSecundario1 = (String) map.get(ItemField.SECUNDARIO1);

                    // Folder artwork is looked up in the database by folder name and path. It is
                    // only shown if the returned path exists as a file, and otherwise StrArtwork
                    // stays null and the default image is used.
                    imgPath = ArtworkLoader.findAlbumArtFromDatabase(fragment, StrNome, id, database);
                    imgPath = imgPath == null ? "" : imgPath;
                    StrArtwork = new File(imgPath).exists() ? imgPath : null;

                    try {
                        if (imgPath.startsWith("content://")) {
                            FirebaseCrashlytics.getInstance().setCustomKey("path", imgPath);
                            app.helpers.AppUtils.logError(true, new Exception("content on recents"), context);
                        }
                    } catch (Exception e) {
                        app.helpers.AppUtils.logError(true, e, context);
                    }

                    StrSecundario2 = "";
                    colorTipo    = R.color.green;
                    defaultImage = R.drawable.folder72dp;
                } else if (((String) map.get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()))) {
                    strTipo    = context.getResources().getString(R.string.MusicName);
                    id = (String) map.get(ItemField.ID);
                    categoriaAtual    = MusicDatabase.MediaKind.Music;
                    StrNome = (String) map.get(ItemField.TITULO);
                    StrSecundario1 = (String) map.get(ItemField.SECUNDARIO1);
                    String duracaoStr = (String) map.get(ItemField.SECUNDARIO2);
                    // For a song, CAMINHO_MUSICA is the file path. It is stored on the holder and
                    // later used for the art loader, sharing, ringtone, delete and the folder
                    // lookup.
                    imgPath = (String) map.get(ItemField.CAMINHO_MUSICA);

                    String strSecundario3Album = (String) map.get(ItemField.ALBUM_ID_FOR_MUSICA);
                    // Applied again on the value already stored, so a missing artist still shows
                    // the default text.
                    StrSecundario1 = AppUtils.artistNameOrDefault(StrSecundario1, context);

                    imgPath = imgPath == null ? "" : imgPath;

                    ((RecentsViewHolder) holder).setAlbumId(strSecundario3Album);
                    ((RecentsViewHolder) holder).setArtistId((String) map.get(ItemField.ARTIST_ID_FOR_MUSIC));
                    ((RecentsViewHolder) holder).setArtistName((String) map.get(ItemField.ARTIST_NAME_FOR_MUSIC));
                    ((RecentsViewHolder) holder).setAlbumName((String) map.get(ItemField.ALBUM_NAME_FOR_MUSIC));
                    ((RecentsViewHolder) holder).setPath(imgPath);

                    ((RecentsViewHolder) holder).setKind("2");
                    ((RecentsViewHolder) holder).setPosition(position);

                    // SECUNDARIO2 holds the raw duration in milliseconds for songs. If parsing
                    // fails it counts as 0, and the formatted text replaces the raw value on
                    // screen.
                    Long duracao;
                    try {
                        duracao = Long.parseLong(duracaoStr);
                    } catch (Exception e) {
                        duracao = 0L;
                    }
                    StrSecundario2 = TimeFormatter.formatMillis(duracao);

                    try {
                        if (imgPath.startsWith("content://")) {
                            FirebaseCrashlytics.getInstance().setCustomKey("path", imgPath);
                            app.helpers.AppUtils.logError(true, new Exception("content on recents"), context);
                        }
                    } catch (Exception e) {
                        app.helpers.AppUtils.logError(true, e, context);
                    }

                    StrArtwork   = null;
                    colorTipo    = R.color.orange;
                    defaultImage = R.drawable.music72dp;
                } else if (((String) map.get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()))) {
                    id = (String) map.get(ItemField.ID);
                    categoriaAtual = MusicDatabase.MediaKind.Genre;
                    StrNome = (String) map.get(ItemField.TITULO);
                    strTipo = context.getResources().getString(R.string.Genre);
                    StrSecundario2 = "";
                    StrSecundario1 = "";
                    StrArtwork = null;
                    colorTipo    = R.color.grey;
                    defaultImage = R.drawable.genre72dp;
                }
                else if (((String) map.get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()))) {
                    id = (String) map.get(ItemField.ID);

                    strTipo = context.getResources().getString(R.string.PlaylistName);
                    categoriaAtual = MusicDatabase.MediaKind.Playlist;
                    // Playlist id "-10" stands for the favourites list. It is shown with the
                    // favourite string, a heart icon and its own colour instead of the saved
                    // title.
                    if (id.equals("-10")) {
                        StrNome = context.getString(R.string.favorite);
                        strTipo = context.getResources().getString(R.string.favorite);
                        colorTipo    = R.color.vermelho_coracao;
                        defaultImage = R.drawable.coracao72dp;
                    } else {
                        StrNome = (String) map.get(ItemField.TITULO);
                        colorTipo    = R.color.azulMarinho;
                        defaultImage = R.drawable.playlist72dp;
                    }
                    StrSecundario1 = (String) map.get(ItemField.SECUNDARIO1);
                    StrArtwork = null;
                    StrSecundario2 = "";
                }

            }
            // Undoes any earlier hide from the catch below, since this holder may have been hidden
            // while it showed another row.
            setHolderVisible((RecentsViewHolder) holder, true);


            ((RecentsViewHolder) holder).updateSelectionIcon();
            ((RecentsViewHolder) holder).setId(       id);
            ((RecentsViewHolder) holder).setArtworkUrl(StrArtwork);

            //limpa a view
            ((RecentsViewHolder) holder).getCoverImage().setAlpha(0.8f);
            ((RecentsViewHolder) holder).getPlayingIndicator().hide();
            ((RecentsViewHolder) holder).getTitlePrimary().setTextColor(fragment.getResources().getColor(AppUtils.whiteColor));
            ((RecentsViewHolder) holder).getPlayingIndicator().setIndicatorColor(fragment.getResources().getColor(AppUtils.accentLightColor));

            // Only song rows can show the playing state. Their art comes from the recents song
            // loader, keyed by path, album id and song id.
            if(categoriaAtual.equals(MusicDatabase.MediaKind.Music)){
                // Only the song whose id equals libraryFragment.selectedId gets the accent title
                // colour. The indicator is shown only when selectedState is 3.
                String selectedId = libraryFragment.selectedId;
                if (selectedId != null && selectedId.equals(id)) {
                    ((RecentsViewHolder) holder).getTitlePrimary().setTextColor(fragment.getResources().getColor(AppUtils.accentLightColor));

                    // 3 = tocando
                    if (libraryFragment.selectedState == 3) {
                        ((RecentsViewHolder) holder).getPlayingIndicator().show();
                    }
                }
                ((RecentsViewHolder) holder).getPlayingIndicator().setTag("AnimationSelected"+id);
                ((RecentsViewHolder) holder).getTitlePrimary().setTag("TituloSelected" + id);
                // Song art is loaded through the recents loader with the current position and row
                // count, not through the square loader used for the other kinds.
                libraryFragment.getRecents().loadSongArt(((RecentsViewHolder) holder).getPath(), ((RecentsViewHolder) holder).getAlbumId(), id, ((RecentsViewHolder) holder).getCoverImage(), position, thumbSize, getItemCount());
            }else{
                // The other kinds load StrArtwork as a square thumbnail. When that path is null,
                // defaultImage, the icon chosen for the kind above, is used.
                imageLoader.loadFileSquare(StrArtwork, thumbSize, ((RecentsViewHolder) holder).getCoverImage(), 50, defaultImage, -1, null, true);
            }

            //define os valores dinamicos
            ((RecentsViewHolder) holder).getTitlePrimary().setText(StrNome);
            ((RecentsViewHolder) holder).getTitlePrimary().setAlpha(AppUtils.alphaHigh);
            ((RecentsViewHolder) holder).getTitleSecondary1().setText(StrSecundario1);
            ((RecentsViewHolder) holder).getTitleSecondary1().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            ((RecentsViewHolder) holder).getTitleSecondary1().setAlpha(AppUtils.alphaFactor);
            ((RecentsViewHolder) holder).getTitleSecondary2().setText(StrSecundario2);
            ((RecentsViewHolder) holder).getTitleSecondary2().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            ((RecentsViewHolder) holder).getTitleSecondary2().setAlpha(AppUtils.alphaFactor);
            ((RecentsViewHolder) holder).getTypeText().setBackgroundColor(context.getResources().getColor(colorTipo));
            ((RecentsViewHolder) holder).setType(categoriaAtual);
            ((RecentsViewHolder) holder).getTypeText().setText(strTipo);

            if(StrArtwork!=null && StrArtwork.startsWith("content://")) {
                FirebaseCrashlytics.getInstance().setCustomKey("path", StrArtwork);
                Exception e = new Exception("content on recents");
                app.helpers.AppUtils.logError(true, e, context);
            }

        }catch (Exception ee){
            try{
                // These keys record the position, the row counts and both lists in Crashlytics
                // before the error is logged, so a crash report shows the state that led to the
                // failure.
                FirebaseCrashlytics.getInstance().setCustomKey("position", String.valueOf(position));
                FirebaseCrashlytics.getInstance().setCustomKey("posicaoMinimaComplemento", String.valueOf(itemCount - complementCount- adCount));
                FirebaseCrashlytics.getInstance().setCustomKey("mListaComplementos", String.valueOf(complementList.toString()));
                if(adList!=null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("mListaAds.size", String.valueOf(adList.size()));
                }else{
                    FirebaseCrashlytics.getInstance().setCustomKey("mListaAds.size", "null");
                }
                FirebaseCrashlytics.getInstance().setCustomKey("mQtdeItens", String.valueOf(itemCount));
                FirebaseCrashlytics.getInstance().setCustomKey("mQtdeIncrementoPorAds", String.valueOf(adCount));
                FirebaseCrashlytics.getInstance().setCustomKey("mQtdeComplemento", String.valueOf(complementCount));
                FirebaseCrashlytics.getInstance().setCustomKey("mListaDados", String.valueOf(items.toString()));
            }catch (Exception ee2){
            }
            app.helpers.AppUtils.logError(true,ee,context);
            // A row that failed to bind is collapsed to zero size, so it leaves no empty gap in
            // the list.
            setHolderVisible((RecentsViewHolder) holder, false);
        }


    }

    /**
     * Visibility alone would keep the row's space. The layout params are swapped as well:
     * MATCH_PARENT by WRAP_CONTENT to show the row, 0 by 0 to hide it.
     */
    private void setHolderVisible(RecentsViewHolder holder, Boolean visible){
        if(visible){
            holder.getRootContainer().setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.getRootContainer().setLayoutParams(params);
        }else{
            holder.getRootContainer().setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
            holder.getRootContainer().setLayoutParams(params);
        }
    }
    private void setAdVisible(ItemViewHolder holder, Boolean visible){
    }




    /***
     * Cada vez que cria uma View
     * @param viewGroup
     * @param viewType  Se for anucio tem um tipo e se for item tem outro tipo
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int viewType) {
        // viewType 1 comes from getItemViewType for ad positions and gets the ad layout and its
        // ItemViewHolder. Every other type gets the recents row layout.
        if (viewType == 1) {
            // Inflated with a null root, so the row has no parent. The parent check below only
            // detaches a view that somehow already has one.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_line_native_ads, null);
            try {
                ViewGroup vieGrup =  (ViewGroup) view.getParent();
                if(vieGrup!=null) vieGrup.removeView(view);
            }catch (Exception e){}
            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_tab_recents, null);
            try{
                ViewGroup vieGrup =  (ViewGroup) view.getParent();
                if(vieGrup!=null) vieGrup.removeView(view);
            }catch (Exception e){}
            // RecentsViewHolder is an inner class, so every holder reads and writes the adapter's
            // selection state, click time and target holders.
            return new RecentsViewHolder(view);
        }
    }


    //============####################### ===============
    //============#### FIM OVERFRIDEs  #### ===============
    //============#######################  ===============


    //============################  ================================
    //============################    VIEW HOLDER   #############===============


    //ViewHolder Responsavel por definir campos internos da View, como titulo e subtitulo
    public class RecentsViewHolder extends RecyclerView.ViewHolder{

        private final        SimpleDraweeView coverImage;
        private final        TextView         titlePrimary;
        private final        TextView         titleSecondary1;
        private final        TextView         titleSecondary2;
        private final        ImageView        optionsIcon;
        private final        TextView         typeText;
        private MusicDatabase.MediaKind type;
        private Boolean      pendingRename  = false;

        private              String           id;
        private              String           path;
        private              String           artworkUrl;
        private              String           kind;
        private              int              position;

        private TextView            noRecentsLabel;
        private RelativeLayout      rootContainer;
        private RelativeLayout      cardContainer;
        private AVLoadingIndicatorView    playingIndicator;
        private CarvalhoCardView              card;
        private View itemView;

        private String albumName;
        private String artistName;
        private String artistId;
        private String albumId;




        /**
         * Both listeners read the holder's fields when a tap happens, so they always act on the
         * row currently bound to this holder.
         */
        public RecentsViewHolder(final View iTemView) {
            super(iTemView);
            itemView = iTemView;

            iTemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within 2000 ms of the last accepted action are dropped. This blocks
                    // double taps while performAction runs, since it resets lastClickTime only
                    // when it finishes.
                    if(System.currentTimeMillis() - lastClickTime <= 2000){return;}
                    if(inSelectionMode){
                        toggleSelection(getId(), getType(), getArtworkUrl());
                    }else {
                        performAction(PlayAction.PlayItem, getId(), getType(), getArtworkUrl());
                    }
                }
            });

            iTemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // An unbound row, and the empty-state row that never gets a type, ignore the
                    // long press but still consume it.
                    if(getType()==null){
                        return true;
                    }


                    inSelectionMode = true;
                    // Only the first long press starts the action mode. refreshVisibleItems then
                    // redraws the visible rows, so all of them switch to checkboxes.
                    if(actionMode==null) {
                        selectedItems = new ArrayList<HashMap<String, String>>();
                        actionMode = fragment.startActionMode(actionModeCallback);
                        libraryFragment.refreshVisibleItems();
                    }


                    try{
                        if(libraryFragment.playAllButton!=null){
                            libraryFragment.playAllButton.hide();
                        }
                    }catch (Exception e){
                        app.helpers.AppUtils.logError(true, e, context);
                    }


                    // The long-pressed row becomes the first selection, or is removed if it was
                    // already selected.
                    toggleSelection(getId(), getType(),getArtworkUrl());
                    return true;
                }
            });


            this.coverImage          = iTemView.findViewById(R.id.fragment_recents_card_view_img_album);
            this.titlePrimary        = iTemView.findViewById(R.id.fragment_recents_card_view_titulo_principal);
            this.titleSecondary1     = iTemView.findViewById(R.id.fragment_recents_card_view_titulo_secundario1);
            this.titleSecondary2     = iTemView.findViewById(R.id.fragment_recents_card_view_titulo_secundario2);
            this.typeText            = iTemView.findViewById(R.id.fragment_recents_card_view_type_text);
            this.noRecentsLabel      = iTemView.findViewById(R.id.fragment_recents_card_view_noRecents);
            this.card                = iTemView.findViewById(R.id.fragment_recents_card_view_card_view);
            // A non-zero AppUtils.adCountA is used as a colour resource for the card background,
            // with full opacity.
            if(AppUtils.adCountA!=0) {
                card.setAlpha(1f);
                card.setBackgroundColor(fragment.getResources().getColor(AppUtils.adCountA));
            }
            this.cardContainer       = iTemView.findViewById(R.id.fragment_recents_card_view_container_child_cardview);
            this.rootContainer       = iTemView.findViewById(R.id.fragment_recents_card_view_container_geral);
            this.playingIndicator    = iTemView.findViewById(R.id.fragment_recents_playing_indicator);
            this.optionsIcon         = iTemView.findViewById(R.id.fragment_recents_card_view_options_icon);


            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode the options icon shows a checkbox, so tapping it toggles
                    // the row instead of opening the menu.
                    if(inSelectionMode) {
                        toggleSelection(getId(), getType(),getArtworkUrl());
                        return;
                    }

                    PopupMenu popup = new PopupMenu(context, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu clicks return true when handled and false for ids not listed
                            // here.
                            if (context == null) return true;
                            Integer id = item.getItemId();
                            if (id == R.id.menu_options_file_play) {
                                performAction(PlayAction.PlayItemDontShowFullPlayer, getId(), getType(),getArtworkUrl());
                            }else if (id == R.id.menu_options_file_add_fila) {
                                performAction(PlayAction.AddToQueue, getId(), getType(),getArtworkUrl());
                            }else if (id == R.id.menu_options_file_add_playlist) {
                                performAction(PlayAction.AddToPlaylist, getId(), getType(),getArtworkUrl());
                            }else if (id == R.id.menu_options_file_edit) {
                                // Rows whose id MediaFileDeleter treats as a scoped video path get
                                // a message and a log entry, and the tag editor is not opened.
                                if(MediaFileDeleter.isScopedVideoPath(getId())) {
                                    Toaster.makeText(fragment, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                    app.helpers.AppUtils.logError(true, new Exception("Use Video"), fragment);
                                    return true;
                                }else{

                                    if (Build.VERSION.SDK_INT >= 30) {
                                        // From API 30 the flag is set on LibraryFragment before
                                        // the editor opens.
                                        LibraryFragment.scopedEditPending = true;
                                    }

                                    // Finds the song in complementList by its _ID. A hit means the
                                    // row came from MediaStore, and the editor then gets that
                                    // list, its column keys and the index. A miss uses items with
                                    // ItemField keys and the holder's stored position.
                                    int index = app.helpers.AppUtils.indexOfString(complementList, getId(),MediaStore.Audio.AudioColumns._ID);
                                    if(complementList!=null && index!=-1){
                                        //musica vinda do mediastore: passa a lista complementar
                                        tagEditor =  new TagEditorDialog(fragment, libraryFragment, Long.parseLong(getId()), getPath(),
                                                                     complementList, index, getAdapterPosition(),
                                                                     MediaStore.Audio.AudioColumns.TITLE,
                                                                     MediaStore.Audio.AudioColumns.ARTIST,
                                                                     RecentsAdapter.this, null, null, RecentsAdapter.this.scanListener, null);
                                    }else{
                                        //musica dos recentes salvos: passa a lista de recentes
                                        tagEditor =  new TagEditorDialog(fragment, libraryFragment, Long.parseLong(getId()), getPath(),
                                                items, getItemPosition(), getAdapterPosition(), ItemField.TITULO,ItemField.SECUNDARIO1, RecentsAdapter.this, null, null, RecentsAdapter.this.scanListener, null);
                                    }
                                }
                            } else if (id == R.id.menu_options_file_set_as_ringtone) {
                                // The ringtone is set from the file path and the title shown on
                                // the row.
                                RingtoneSetter r = new RingtoneSetter(fragment, libraryFragment, getPath(), RingtoneSetter.TYPE_RINGTONE, getTitlePrimary().getText().toString());
                            }  else if (id == R.id.menu_options_file_delete_from_device) {
                                // From API 30 the delete works by MediaStore id. The outcome comes
                                // back through onDeleteResult, which uses deleteTargetHolder to
                                // find the row.
                                if(Build.VERSION.SDK_INT>=30){
                                    ArrayList idArray = new ArrayList<Long>();

                                    if(MediaFileDeleter.isScopedVideoPath(getId())) {
                                        Toaster.makeText(context, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                        app.helpers.AppUtils.logError(true, new Exception("Use Video"), fragment);
                                        return true;
                                    }

                                    idArray.add(Long.parseLong(getId()));
                                    // Remembered so that onDeleteResult can remove this row once
                                    // the delete finishes.
                                    deleteTargetHolder = RecentsViewHolder.this;

                                    MediaFileDeleter d = new MediaFileDeleter(context, fragment, null,null, false,false, libraryFragment, idArray);
                                }else{
                                    // Before API 30 the delete works by file path, and onDeleted
                                    // removes the row straight away through the holder's adapter
                                    // position, kind and list index.
                                    MediaFileDeleter d = new MediaFileDeleter(context, fragment, getPath(), new DeleteCallback() {
                                        @Override
                                        public void onConfirmed(boolean multi) {

                                        }

                                        @Override
                                        public void onDeleted(String deletedPath) {
                                            // getKind picks the list: "1" for complementList, "2"
                                            // for items. getItemPosition is the index in that
                                            // list.
                                            removeItem(getAdapterPosition(), getKind(), getItemPosition());
                                        }

                                        @Override
                                        public void onFailed(String failedPath) {

                                        }

                                        @Override
                                        public void onSkipped(String skippedPath) {

                                        }
                                    },true,true, null, null);
                                }
                            } else if (id == R.id.menu_options_file_edit_img) {
                                // The picker gets names that depend on the kind. An artist name
                                // comes from the title for Artist rows or from the secondary line
                                // for songs, an album name from the title for Album rows, and a
                                // folder name from the title for Folder or song rows.
                                String artistName=""   ;
                                String albumName=""   ;
                                String pastaName=""   ;
                                if(getType().equals(MusicDatabase.MediaKind.Artist)){
                                    artistName = getTitlePrimary().getText().toString();
                                }else if(getType().equals(MusicDatabase.MediaKind.Music)){
                                    artistName = getTitleSecondary1().getText().toString();
                                }
                                if(getType().equals(MusicDatabase.MediaKind.Album)){
                                    albumName = getTitlePrimary().getText().toString();
                                }
                                if(getType().equals(MusicDatabase.MediaKind.Folder) || getType().equals(MusicDatabase.MediaKind.Music)){
                                    pastaName = getTitlePrimary().getText().toString();
                                }

                                // Stored so updateHolderImage can apply an image that arrives
                                // later. A path given to the callback below is applied at once.
                                imageTargetHolder = RecentsViewHolder.this;

                                // The callback applies the picked image with salvarEdit false, so
                                // the success notice waits until the new image has loaded.
                                new ImagePickerDialog().showFromGenres(libraryFragment, albumName, artistName, pastaName, new ImagePickerDialog.PathCallback() {
                                    @Override
                                    public void onPathSelected(String imagePath) {
                                        applyNewImage(imagePath,false);
                                    }
                                });
                            } else if (id == R.id.menu_options_file_edit_playlist) {
                                //Editar Playlist enviando dados para a tabMusicasAsActivity
                                //----------Transicoes
                                CarvalhoCardView mShadowerCardImage = getCard();
                                // The card and cover image become shared elements of the
                                // transition, paired with the transition names from the two
                                // link_toMusics strings.
                                SimpleDraweeView mPlayerImage = getCoverImage();
                                //-------------


                                Intent mIntent = new Intent(fragment, tabMusicasAsActivity.class);


                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.idPlaylist.name( ), getId());
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(),  getCoverImage().getWidth());
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.PlaylistName) + ": " + getTitlePrimary().getText().toString());
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getTitleSecondary1().getText());
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Playlists.name());


                                //transicao compartilhada
                                Intent n = mIntent;
                                Pair<View, String>  p1          = Pair.create((View)mShadowerCardImage, context.getString(R.string.link_toMusics));
                                Pair<View, String>  p2          = Pair.create((View)mPlayerImage, context.getString(R.string.link_toMusics2));
                                //--------------------
                                ActivityOptions options         = ActivityOptions.makeSceneTransitionAnimation(fragment, p1,p2 );
                                //--------------------



                                context.startActivity(n, options.toBundle() );
                            }else if (id == R.id.menu_options_open_album_from_file) {
                                // A "v" song id means video-backed media. For these the holder's
                                // album id holds the album name, so the album screen gets "v" plus
                                // that name and the song path as its image candidate.
                                boolean  containerMidia           = getId()!=null && getId().startsWith("v") ? true:false;
                                Boolean  isMusicFromContainerAudio =  containerMidia;
                                String idAlbum = getAlbumId();
                                String strImgAlbumConteudo = "";


                                try{
                                    if (  isMusicFromContainerAudio ) {
                                        strImgAlbumConteudo  = getPath();
                                        idAlbum = "v" + idAlbum;
                                    } else {
                                        // Plain audio albums look up ALBUM_ART in the MediaStore
                                        // albums table by id. With no row, the candidate stays "".
                                        String[] columns = new String[]{android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART};
                                        String where = MediaStore.Audio.Albums._ID + " = ?";
                                        String whereVal[] = {getAlbumId()};

                                        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, where, whereVal, null);
                                        if(cursor!=null && cursor.getCount()>0) {
                                            cursor.moveToFirst();
                                            strImgAlbumConteudo = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                                        }
                                        if(cursor!=null) cursor.close();
                                    }

                                    // Any failure in the lookup is logged, and the album screen
                                    // opens with the candidate found so far.
                                    strImgAlbumConteudo  = libraryFragment.getImageCache().findAlbumArt(idAlbum,strImgAlbumConteudo);
                                }catch (Exception ee){
                                    app.helpers.AppUtils.logError(true, ee, context);
                                }


                                //MANDA OS DADOS PARA A PROXIMA SCREEN
                                Intent mIntent = new Intent(fragment, tabMusicasAsActivity.class);
                                // The album screen is opened with the album id, thumbnail size,
                                // image, titles and the album origin tag.
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.idAlbum.name(), idAlbum);
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), thumbSize);        //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), strImgAlbumConteudo ); //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.AlbumName)+": "+ getAlbumName()); //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getArtistName()); //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Albuns.name()); //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.NomeAlbum.name(),   getAlbumName());
                                context.startActivity(mIntent);
                            }else if (id == R.id.menu_options_open_artist_from_file) {
                                String nomeArtistaMidiaFullPlayer =""           ;
                                String strImgArtistaMidiaFullScreen ="";

                                // Same rule as for albums: a "v" song means the artist id is
                                // really the artist name. It is prefixed with "v", and the song
                                // path is passed as an art candidate.
                                boolean  containerMidia           = getId()!=null && getId().startsWith("v") ? true : false;
                                Boolean  isMusicFromContainerArt  = containerMidia;


                                //MIDIA ARTISTA
                                nomeArtistaMidiaFullPlayer = getArtistName();

                                String mStrIdArtista  = getArtistId();

                                try{
                                    if (  isMusicFromContainerArt ) {
                                        mStrIdArtista = "v" + mStrIdArtista;
                                        strImgArtistaMidiaFullScreen  = libraryFragment.getImageCache().findArtistArt(mStrIdArtista, nomeArtistaMidiaFullPlayer, getPath());
                                    }else{
                                        strImgArtistaMidiaFullScreen  = libraryFragment.getImageCache().findArtistArt(mStrIdArtista, nomeArtistaMidiaFullPlayer,null );
                                    }
                                }catch (Exception ee){
                                    app.helpers.AppUtils.logError(true, ee,context);
                                    // A failed artist art lookup opens the artist screen with no
                                    // image path.
                                    strImgArtistaMidiaFullScreen = "";
                                }


                                // -------------------------------------------------------------------------------------------------------------
                                Intent it 			= new Intent(fragment, tabAlbunsAsActivity.class);

                                String tituloOriginal = context.getResources().getString(R.string.ArtistName);
                                String tituloFINAL = tituloOriginal+": "+nomeArtistaMidiaFullPlayer;


                                it.putExtra(tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(),                       tituloFINAL);        //Entrada de Dados
                                it.putExtra(tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(),                      "");          //Entrada de Dados
                                it.putExtra(tabAlbunsAsActivity.ExtraKey.WidthImage.name(),                            thumbSize);   //Entrada de Dados
                                it.putExtra(tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(),                         strImgArtistaMidiaFullScreen	);          //Entrada de Dados
                                it.putExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name(),                             mStrIdArtista	);          //Entrada de Dados
                                it.putExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name(),                           nomeArtistaMidiaFullPlayer);          //Entrada de Dados
                                it.putExtra(tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(),                     com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Artistas.name());    //Entrada de Dados


                                context.startActivity( it);
                            }else if (id == R.id.menu_options_open_folder_from_file) {
                                Intent mIntent = new Intent(fragment, tabMusicasAsActivity.class);


                                // The folder is derived from the song's file path, and its display
                                // name and artwork are looked up from that folder path.
                                String mStrFolderFullPath     = PathUtils.getFolderPath(getPath());
                                String mStrFolderDisplayName  = PathUtils.getFolderName(mStrFolderFullPath);
                                String mImagePath = ArtworkLoader.findAlbumArtFromDatabase(fragment, mStrFolderDisplayName, mStrFolderFullPath,database);


                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Pastas.name()); //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getResources().getString(R.string.Folder)+": "+ mStrFolderDisplayName);        //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(),"");          //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(), mStrFolderFullPath          );          //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(), mStrFolderDisplayName          );          //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), thumbSize);   //Entrada de Dados
                                mIntent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), mImagePath);          //Entrada de Dados

                                context.startActivity(mIntent);
                            } else if (id == R.id.menu_options_file_share) {
                                // An ad may be shown before the share dialog opens.
                                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.OutraAcaoComAds);

                                SharePickerDialog smd=new SharePickerDialog (fragment,          getPath(),getTitlePrimary().getText().toString(),getTitleSecondary1().getText().toString());
                            } else if (id == R.id.menu_options_file_video_player) {
                                // The dialog gets the album, artist and title shown on the row.
                                LaunchOrDownloadDialog lod= new LaunchOrDownloadDialog (fragment, getAlbumName(), getArtistName(), getTitlePrimary().getText().toString());
                            } else {
                                return false;
                            }
                            return true;
                        }//código do popup

                    });
                    popup.inflate(R.menu.menu_options_file);



                    // Edit, ringtone, delete, open album, open artist, open folder and share need
                    // a file path or song ids, so they are shown only for songs.
                    MenuItem itemEdit = popup.getMenu().findItem(R.id.menu_options_file_edit);
                    itemEdit.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    MenuItem rintone  = popup.getMenu().findItem(R.id.menu_options_file_set_as_ringtone);
                    rintone.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    MenuItem deleteFile = popup.getMenu().findItem(R.id.menu_options_file_delete_from_device);
                    deleteFile.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    MenuItem goAlbum = popup.getMenu().findItem(R.id.menu_options_open_album_from_file);
                    goAlbum.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    MenuItem goArtist = popup.getMenu().findItem(R.id.menu_options_open_artist_from_file);
                    goArtist.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    MenuItem goFolder = popup.getMenu().findItem(R.id.menu_options_open_folder_from_file);
                    goFolder.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    MenuItem share = popup.getMenu().findItem(R.id.menu_options_file_share);
                    share.setVisible(getType().equals(MusicDatabase.MediaKind.Music));

                    // Image editing is offered for Artist, Album, Folder and song rows.
                    // applyNewImage has a destination file only for these four kinds.
                    MenuItem editImg = popup.getMenu().findItem(R.id.menu_options_file_edit_img);
                    editImg.setVisible(getType().equals(MusicDatabase.MediaKind.Artist) || getType().equals(MusicDatabase.MediaKind.Album) || getType().equals(MusicDatabase.MediaKind.Folder) || getType().equals(MusicDatabase.MediaKind.Music));


                    // Only playlists get the edit entry, which opens the playlist's song screen.
                    MenuItem editPlaylist = popup.getMenu().findItem(R.id.menu_options_file_edit_playlist);
                    editPlaylist.setVisible(getType().equals(MusicDatabase.MediaKind.Playlist));
                    // The video player entry is offered for every kind.
                    popup.getMenu().findItem(R.id.menu_options_file_video_player).setVisible(true);



                    // Icons are forced on in the popup, then each icon is tinted with the accent
                    // colour using SRC_IN.
                    app.helpers.AppUtils.forceShowMenuIcons(popup);


                    for (int i = 0; i < popup.getMenu().size(); i++) {
                        if (popup.getMenu().getItem(i).getIcon() != null) {
                            ((Drawable) popup.getMenu().getItem(i).getIcon()).setColorFilter((fragment.getResources().getColor(AppUtils.accentColor)), PorterDuff.Mode.SRC_IN);
                        }
                    }
                    // Any exception from showing the popup is swallowed, so a failed show leaves
                    // the row unchanged.
                    try{
                        popup.show();
                    }catch (Exception e) {
                    }
                }
            });

            // id, type and artworkUrl stay null until onBindViewHolder fills them. The listeners
            // above check getType for null before acting.
            id         = null;
            type       = null;
            artworkUrl = null;
        }

        /**
         * Adds or removes the row's selection, keyed by its adapter position as text. Example:
         * toggling the row at position 4 twice leaves no "4" entry. The ActionMode title shows the
         * new count.
         */
        private void toggleSelection(String idSelected, MusicDatabase.MediaKind Type,String ArtworkUrl){

            // Matching by position and not by id means the same id at two positions counts as two
            // selections.
            int idx  = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SelectionField.PositionInAdapter.name());

            if(idx!=-1  ){
                selectedItems.remove(idx);
            }else {
                HashMap<String,String> item = new HashMap<String,String>();
                item.put(SelectionField.IDItem.name(),       idSelected);
                item.put(SelectionField.TypeItem.name(),     String.valueOf(Type.name()));
                item.put(SelectionField.PositionInAdapter.name(), String.valueOf(getAdapterPosition()));
                item.put(SelectionField.ArtWorkUrl.name(),   ArtworkUrl);
                selectedItems.add(item);
            }

            // actionMode must already exist here. The long press starts it before its first
            // toggle, and later taps only reach this while inSelectionMode is set.
            actionMode.setTitle(String.valueOf(selectedItems.size()));
            updateSelectionIcon();
        }

        /**
         * Moves the picked image into the kind's cache file and reloads the thumbnail. With
         * salvarEdit true the success notice shows at once, and otherwise it waits for the load
         * result.
         */
        private void applyNewImage(String imagePath, boolean salvarEdit) {
            try {
                String newPath   = null;
                File   tempFile  = new File(imagePath);
                File   cacheFile = null;

                // Destination file names depend on the kind. Artist and Album use a prefix plus
                // the id in the app's external files dir, Folder gets a new cache path after its
                // old cached art is deleted, and songs use "MST_HD_" plus the path's hashCode.
                if (getType().equals(MusicDatabase.MediaKind.Artist)) {
                    cacheFile = new File(context.getExternalFilesDir(null), "ART_HD_" + getId());
                } else if (getType().equals(MusicDatabase.MediaKind.Album)) {
                    cacheFile = new File(context.getExternalFilesDir(null), "ALB_HD_" + getId());
                } else if (getType().equals(MusicDatabase.MediaKind.Folder)) {
                    libraryFragment.getImageCache().deleteCachedAlbumArt(getTitlePrimary().getText().toString(), getId(),database);
                    cacheFile = new File(libraryFragment.getImageCache().newCachePath());
                } else if (getType().equals(MusicDatabase.MediaKind.Music)) {
                    (new File(context.getExternalFilesDir(null), Integer.toString(getPath().hashCode()) + "MN")).delete();
                    (new File(context.getExternalFilesDir(null), Integer.toString(getPath().hashCode()) + "M")).delete();

                    cacheFile = new File(context.getExternalFilesDir(null), "MST_HD_" + getPath().hashCode());
                }

                // renameTo does not replace an existing target everywhere, so any older image at
                // that name is deleted first.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                boolean moved = tempFile.renameTo(cacheFile);
                if (moved) {
                    newPath = cacheFile.getPath();
                        // Folder art is looked up from the database, so the new path is written
                        // there by the folder id.
                        if (getType().equals(MusicDatabase.MediaKind.Folder)) {//ATUALIZA O BANCO DE DADOS
                            database.updateArtPath(getId(),cacheFile.getPath());
                        }
                        // Marks that the load callback below should confirm this edit. It is
                        // cleared first when salvarEdit already confirmed it.
                        pendingRename = true;

                        final String CacheImageNewPath = newPath;
                        // Image memory is trimmed before the reload, so the thumbnail is not
                        // served from an older cached copy.
                        imageLoader.trimMemory(ImageLoader.ImageEvent.ChangeImage);


                        int defaultImage = 0;

                        if(getType().equals(MusicDatabase.MediaKind.Artist)){
                            defaultImage=R.drawable.artist72dp;
                        }else if(getType().equals(MusicDatabase.MediaKind.Album)){
                            defaultImage=R.drawable.cd72dp;
                        }else if(getType().equals(MusicDatabase.MediaKind.Folder)){
                            defaultImage=R.drawable.folder72dp;
                        }else if(getType().equals(MusicDatabase.MediaKind.Music)){
                            defaultImage=R.drawable.music72dp;
                        }



                        // With salvarEdit, edited runs now and onDone returns early, because
                        // pendingRename was cleared.
                        if(salvarEdit){
                           pendingRename = false;
                           edited();
                        }

                        // Loads the new file with the kind's default image. onDone then confirms
                        // the edit, or deletes the new file and reports the failure.
                        imageLoader.loadFileSquare(CacheImageNewPath, thumbSize, getCoverImage(), 50, -1, defaultImage, new ImageLoader.ImageCallback() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {}
                            @Override
                            public void onSuccessWithPath(Bitmap bitmap, String finalFilePath) {}
                            @Override
                            public void onDone(Boolean success) {
                                // Runs only once per edit. pendingRename is cleared before the
                                // result is used, so a second onDone call does nothing.
                                if(!pendingRename)return;//So executa a acao se estiver tentando renomear


                                pendingRename = false;


                                if (success) {
                                    edited();
                                } else {
                                    File file = new File(CacheImageNewPath);
                                    if (file.exists()) file.delete();

                                    Toaster.makeText(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                                    FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imagePath);
                                    FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", getId());
                                    Exception e = new Exception("Can't rename file");
                                    app.helpers.AppUtils.logError(true, e, context);
                                }
                            }
                        },true);
                } else {
                    Toaster.makeText(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imagePath);
                    FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", getId());
                    Exception e = new Exception("Can't rename file");
                    app.helpers.AppUtils.logError(true, e, context);
                }
                // After a successful rename the temp path no longer exists. After a failed one
                // this removes the picked file.
                tempFile.delete();
            }catch (Exception e) {
                // Any exception, including a kind with no destination file, ends with the custom
                // keys, an error log and the error toast.
                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imagePath);
                FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", getId());
                app.helpers.AppUtils.logError(true, e, context);
                Toaster.makeText(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Shows the success notice. For a song it posts the new title, artist and album to the
         * player through EventBus. Then it shows an ad when allowed.
         */
        private void edited(){
            Toaster.success(context,context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_LONG,true).show();
            if (getType().equals(MusicDatabase.MediaKind.Music)) {
                //avisa o player dos novos metadados
                Bundle variaveisEnvio = new Bundle();
                variaveisEnvio.putString("caminhoMusica"    , getPath());
                variaveisEnvio.putString("nome"             , getTitlePrimary().getText().toString());
                variaveisEnvio.putString("artista"          , getTitleSecondary1().getText().toString());
                variaveisEnvio.putString("album"            , getAlbumName());
                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, variaveisEnvio));
            }


            AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.OutraAcaoComAds);
        }

        public String getPath() {
            return path;
        }
        public RelativeLayout getRootContainer() {
            return rootContainer;
        }
        public String getArtworkUrl() {
            return artworkUrl;
        }
        public SimpleDraweeView getCoverImage() {
            return coverImage;
        }
        public void setAlbumId(String albumId) {
            this.albumId = albumId;
        }
        public void setAlbumName(String albumName) {
            this.albumName = albumName;
        }
        public void setArtistId(String artistId) {
            this.artistId = artistId;
        }
        public void setArtistName(String artistName) {
            this.artistName = artistName;
        }
        public void setId(String id) {
            this.id = id;
        }
        /**
         * Chooses the options icon from inSelectionMode and whether this adapter position is in
         * selectedItems: a checked box, an unchecked box, or the tinted dots when not selecting.
         */
        public void updateSelectionIcon() {
            int idx  = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), SelectionField.PositionInAdapter.name());
            Boolean isSelected = idx!=-1;
            if(isSelected&&inSelectionMode){
                Drawable dd = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_31dp);optionsIcon.setImageDrawable(dd);
                itemView.setSelected(true);
            }else if(!isSelected&&inSelectionMode){
                Drawable dd = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_31dp);optionsIcon.setImageDrawable(dd);
                itemView.setSelected(false);
            }else{
                Drawable dd = ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow);optionsIcon.setImageDrawable(dd);

                    // Outside selection mode the dots are tinted with AppUtils.adCountB as a
                    // colour value.
                    optionsIcon.setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));

                itemView.setSelected(false);
            }
        }
        public void setKind(String kind) {
            this.kind = kind;
        }
        public void setPosition(int position) {
            this.position = position;
        }
        public void setType(MusicDatabase.MediaKind type) {
            this.type = type;
        }
        public void setPath(String path) {this.path = path;}
        public void setArtworkUrl(String artworkUrl) {
            this.artworkUrl = artworkUrl;
        }
        public String getAlbumId() {
            return albumId;
        }
        public String getAlbumName() {
            return albumName;
        }
        public AVLoadingIndicatorView getPlayingIndicator() {
            return playingIndicator;
        }
        public String getArtistId() {
            return artistId;
        }
        public String getArtistName() {
            return artistName;
        }
        public CarvalhoCardView getCard() {
            return card;
        }
        public RelativeLayout getCardContainer() {
            return cardContainer;
        }
        public String getId() {
            return id;
        }
        public ImageView getOptionsIcon() {
            return optionsIcon;
        }
        public String getKind() {
            return kind;
        }
        public int getItemPosition() {
            return position;
        }
        public TextView getTypeText() {
            return typeText;
        }
        public TextView getTitlePrimary() {
            return titlePrimary;
        }
        public TextView getTitleSecondary1() {
            return titleSecondary1;
        }
        public TextView getTitleSecondary2() {
            return titleSecondary2;
        }
        public MusicDatabase.MediaKind getType() {
            return type;
        }
    }//fim view holder

    //============####################### ============
    //============#### FIM VIEW HOLDER  #### ============
    //============################### ============


    //============####################### ===============
    //============#### Metodos locais #### ===============
    //============####################### ===============


    private void performAction(PlayAction action, String id,  MusicDatabase.MediaKind type,String artworkUrl) {
        // A second call within 2000 ms of the last accepted one is ignored. lastClickTime is set
        // right away, so row taps are blocked too until onPostExecute resets it.
        if(System.currentTimeMillis() - lastClickTime <= 2000){return;}
        lastClickTime = System.currentTimeMillis();

        try{
            // The scan progress bar is shown on every API level except N (24). A missing view is
            // logged and does not stop the action.
            if (Build.VERSION.SDK_INT !=Build.VERSION_CODES.N) {
                fragment.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.VISIBLE);
            }
        }catch (Exception ee) {
            app.helpers.AppUtils.logError(true,ee,context);
        }

        // Each action runs on its own new thread at maximum priority through this executor, not on
        // the default serial AsyncTask executor. Selected items are copied when the task is
        // created, and the lists are read from that thread.
        new AsyncTask<Object,Integer,Void>(){
            private final ArrayList<HashMap<String,String>> selectedItems = new ArrayList<HashMap<String,String>>(RecentsAdapter.this.selectedItems);
            @Override
            protected Void doInBackground(Object ...params) {
                PlayAction          a             = (PlayAction)                    params[0];
                String              id            = (String)                        params[1];
                MusicDatabase.MediaKind kind          = (MusicDatabase.MediaKind)                       params[2];
                String              artworkUrl    = (String)                        params[3];
                ArrayList<String>   idMusicas     = new ArrayList<String>();

                // Multi-select actions expand each selected row into song ids by its type name.
                // Play and queue also save each row as a recent, while adding to a playlist does
                // not.
                if (a.equals(PlayAction.AddSelectedItensToQueue) ||  a.equals(PlayAction.PlaySelectedItens) || a.equals(PlayAction.AddSelectedItensToPlaylist)) {
                    for (int z = 0; z < selectedItems.size(); z++) {
                        if(selectedItems.get(z).get(SelectionField.TypeItem.name()).equals(MusicDatabase.MediaKind.Album.name())){
                            String idAlbum = selectedItems.get(z).get(SelectionField.IDItem.name());
                            // Album, artist, folder and genre ids are expanded with the same
                            // helpers used for single rows, so "v" ids give "v" song ids here too.
                            idMusicas.addAll(getSongIdsForAlbum(idAlbum));
                            //Save in Recents
                            if (a.equals(PlayAction.AddSelectedItensToQueue) || a.equals(PlayAction.PlaySelectedItens))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), selectedItems.get(z).get(SelectionField.IDItem.name()),selectedItems.get(z).get(SelectionField.ArtWorkUrl.name()));
                        }else if(selectedItems.get(z).get(SelectionField.TypeItem.name()).equals(MusicDatabase.MediaKind.Artist.name())){
                            String idArtist = selectedItems.get(z).get(SelectionField.IDItem.name());
                            idMusicas.addAll(getSongIdsForArtist(idArtist));
                            //Save in Recents
                            if (a.equals(PlayAction.AddSelectedItensToQueue) || a.equals(PlayAction.PlaySelectedItens))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()), selectedItems.get(z).get(SelectionField.IDItem.name()),selectedItems.get(z).get(SelectionField.ArtWorkUrl.name()));
                        }else if(selectedItems.get(z).get(SelectionField.TypeItem.name()).equals(MusicDatabase.MediaKind.Folder.name())){
                            String idFolder = selectedItems.get(z).get(SelectionField.IDItem.name());
                            idMusicas.addAll(getSongIdsForFolder(idFolder));
                            //Save in Recents
                            if (a.equals(PlayAction.AddSelectedItensToQueue) || a.equals(PlayAction.PlaySelectedItens))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()), selectedItems.get(z).get(SelectionField.IDItem.name()),null);
                        }else if(selectedItems.get(z).get(SelectionField.TypeItem.name()).equals(MusicDatabase.MediaKind.Music.name())){
                            idMusicas.add(selectedItems.get(z).get(SelectionField.IDItem.name()));
                            //Save in Recents
                            if (a.equals(PlayAction.AddSelectedItensToQueue) || a.equals(PlayAction.PlaySelectedItens))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), selectedItems.get(z).get(SelectionField.IDItem.name()),selectedItems.get(z).get(SelectionField.ArtWorkUrl.name()));
                        }else if(selectedItems.get(z).get(SelectionField.TypeItem.name()).equals(MusicDatabase.MediaKind.Genre.name())){
                            String idGenero = selectedItems.get(z).get(SelectionField.IDItem.name());
                            idMusicas.addAll(getSongIdsForGenre(idGenero));
                            //Save in Recents
                            if (a.equals(PlayAction.AddSelectedItensToQueue) || a.equals(PlayAction.PlaySelectedItens))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()), selectedItems.get(z).get(SelectionField.IDItem.name()),selectedItems.get(z).get(SelectionField.ArtWorkUrl.name()));
                        }else if(selectedItems.get(z).get(SelectionField.TypeItem.name()).equals(MusicDatabase.MediaKind.Playlist.name())){
                            String idPlaylist = selectedItems.get(z).get(SelectionField.IDItem.name());
                            // Playlist ids are parsed as int, and the database supplies their song
                            // ids.
                            idMusicas.addAll(database.getPlaylistSongIds(Integer.parseInt(idPlaylist), false));
                            //Save in Recents
                            if (a.equals(PlayAction.AddSelectedItensToQueue) || a.equals(PlayAction.PlaySelectedItens))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()), selectedItems.get(z).get(SelectionField.IDItem.name()),selectedItems.get(z).get(SelectionField.ArtWorkUrl.name()));
                        }
                    }
                }else if(a.equals(PlayAction.PlayAllButton)){
                    // Two passes: i is 0 for the saved items and 1 for the complement list. An
                    // empty or null list is skipped. Clones are read, so removals elsewhere during
                    // the loop do not shift the indexes being read.
                    for(int i = 0 ; i < 2;i++) {
                        ArrayList itemsParaLer = new ArrayList<String>();
                        if (i == 0) {
                            if (items == null || items.size() == 0) {
                                continue;
                            }
                            itemsParaLer = (ArrayList) items.clone();
                        } else {
                            if (complementList == null || complementList.size() == 0) {
                                continue;
                            }
                            itemsParaLer = (ArrayList) complementList.clone();
                        }

                        for (int a1 = 0; a1 < itemsParaLer.size(); a1++) {
                            ArrayList itensConteudos = new ArrayList();
                            if (i == 1) {
                                // Complement rows are already song maps, so their _ID goes
                                // straight into the list.
                                String       targetData   = (String) ((HashMap<String, String>) itemsParaLer.get(a1)).get(MediaStore.Audio.AudioColumns._ID);
                                idMusicas.add(targetData);
                            }else if (((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()))) {
                                // Saved songs are added only if they still pass the MediaStore
                                // checks in isMusicAvailable.
                                if (isMusicAvailable((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID))) {
                                    itensConteudos.add((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID));
                                }
                            }else if (((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()))) {
                                itensConteudos.addAll(getSongIdsForAlbum((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID)));
                            } else if (((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()))) {
                                itensConteudos.addAll(getSongIdsForArtist((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID)));
                            } else if (((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()))) {
                                itensConteudos.addAll(getSongIdsForFolder((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID)));
                            } else if (((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()))) {
                                itensConteudos.addAll(getSongIdsForGenre((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID)));
                            } else if (((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()))) {
                                itensConteudos.addAll(database.getPlaylistSongIds(Integer.parseInt((String) ((HashMap) itemsParaLer.get(a1)).get(ItemField.ID)), false));
                            }

                            // itens dos recentes que nao tem mais musicas sao removidos
                            if (i == 0 && itensConteudos.size() == 0) {
                                // A saved entry that yields no songs is removed from the database
                                // recents. The entry is read from items at the same index as the
                                // clone, so the two lists must still match.
                                database.removeRecent(String.valueOf(((HashMap) items.get(a1)).get(ItemField.TYPE)), (String) ((HashMap) items.get(a1)).get(ItemField.ID));
                            } else {
                                idMusicas.addAll(itensConteudos);
                            }
                        }
                   }

                    // All device song ids are appended after the recents, without taking out ids
                    // already in the list.
                    ArrayList<String> todosIds = getAllMusicIds();
                    idMusicas.addAll(todosIds);
                }else{
                    // A single-row action with no type, for example from an unbound row, ends
                    // here. onPostExecute still runs and clears the progress bar.
                    if (kind == null) {
                        return null;
                    } else if (kind.equals(MusicDatabase.MediaKind.Album)) {
                        // An album, artist, folder or genre with no playable songs is removed from
                        // the recents, and the user gets a toast. Otherwise play and queue actions
                        // save it again as a recent.
                        idMusicas = getSongIdsForAlbum(id);

                        if (idMusicas == null || idMusicas.size() == 0) {
                            database.removeRecent(String.valueOf(kind.ordinal()), id);
                            fragment.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.makeText(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }

                        if (a.equals(PlayAction.PlayItem) || a.equals(PlayAction.PlayItemDontShowFullPlayer)|| a.equals(PlayAction.AddToQueue))
                            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), id,artworkUrl);
                    } else if (kind.equals(MusicDatabase.MediaKind.Artist)) {
                        idMusicas = getSongIdsForArtist(id);

                        if (idMusicas == null || idMusicas.size() == 0) {
                            database.removeRecent(String.valueOf(kind.ordinal()), id);
                            fragment.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.makeText(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }

                        if (a.equals(PlayAction.PlayItem) || a.equals(PlayAction.PlayItemDontShowFullPlayer) || a.equals(PlayAction.AddToQueue))
                            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()), id,artworkUrl);
                    } else if (kind.equals(MusicDatabase.MediaKind.Folder)) {
                        idMusicas = getSongIdsForFolder(id);

                        if (idMusicas == null || idMusicas.size() == 0) {
                            database.removeRecent(String.valueOf(kind.ordinal()), id);
                            fragment.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.makeText(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }

                        if (a.equals(PlayAction.PlayItem) || a.equals(PlayAction.PlayItemDontShowFullPlayer) || a.equals(PlayAction.AddToQueue))
                            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()), id, null);
                    } else if (kind.equals(MusicDatabase.MediaKind.Music)) {
                        idMusicas = new ArrayList<String>();
                        boolean existMusic = true;

                        // The song must still exist. Plain ids are checked in the audio table with
                        // the duration and exclusion filters, and "v" ids are checked by their
                        // number in the video table.
                        if (!id.startsWith("v")) {
                            String[] columns2 = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID};
                            String minSecsToPlay = settings.getMinSecsMusic(context);
                            String selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " + android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " AND "+ android.provider.MediaStore.Audio.AudioColumns._ID+" = "+id+AppUtils.buildExcludeFilter(context,false);
                            Cursor cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns2, selection, null, null);
                            if (cursor == null || cursor.getCount() <= 0) {
                                existMusic = false;
                            }
                            if (cursor != null) cursor.close();
                        } else {
                            String[] proj = {android.provider.MediaStore.Video.Media._ID};
                            String minSecsToPlay = settings.getMinSecsMusic(context);
                            // Example: id "v17" checks video _ID 17.
                            String selection = android.provider.MediaStore.Video.Media.DURATION + " >= " + minSecsToPlay + " AND "+android.provider.MediaStore.Audio.AudioColumns._ID+" = "+id.substring(1, id.length())+AppUtils.buildExcludeFilter(context,true);


                            Cursor videocursor = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);
                            if (videocursor == null || videocursor.getCount() <= 0) {
                                existMusic = false;
                            }
                            if (videocursor != null) videocursor.close();
                        }

                        // A missing song is removed from the recents and left out of the list, but
                        // the other recents and device songs can still fill the queue.
                        if(existMusic) {
                            idMusicas.add(id);//container de musica tem q passar o id "v" embutido
                        }else{
                            database.removeRecent(String.valueOf(kind.ordinal()), id);
                        }

                        //inclui as demais musicas dos recentes que ainda existem
                        if (items!=null && items.size() > 0 && !a.equals(PlayAction.AddToQueue) && !a.equals(PlayAction.AddToPlaylist)) {
                            // For play actions the other saved songs follow the tapped one.
                            // Example: tapping song 42 with saved songs 7 and 9 gives [42, 7, 9,
                            // then all device ids], and position_clicked 0 starts at 42.
                            for (int z = 0; z < items.size(); z++) {
                                if (((String) ((HashMap) items.get(z)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Music.ordinal())) && !((String) ((HashMap) items.get(z)).get(ItemField.ID)).equals(id)) {
                                    if(isMusicAvailable((String) ((HashMap) items.get(z)).get(ItemField.ID))){
                                        idMusicas.add((String) ((HashMap) items.get(z)).get(ItemField.ID));
                                    }
                                }
                            }
                        }

                        //Se nao for add a fila ou a uma playlist adicionar todas as musicas do aparelho
                        if(!a.equals(PlayAction.AddToQueue) && !a.equals(PlayAction.AddToPlaylist)){
                            ArrayList<String> todosIds = getAllMusicIds();
                            idMusicas.addAll(todosIds);
                        }
                        // Only a song that still exists is saved again as a recent.
                        if(existMusic) {
                            if (a.equals(PlayAction.PlayItem) || a.equals(PlayAction.PlayItemDontShowFullPlayer) || a.equals(PlayAction.AddToQueue) )
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), id, null);
                        }
                    } else if (kind.equals(MusicDatabase.MediaKind.Genre)) {
                        idMusicas = getSongIdsForGenre(id);

                        if (idMusicas == null || idMusicas.size() == 0) {
                            database.removeRecent(String.valueOf(kind.ordinal()), id);
                            fragment.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.makeText(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }

                        if (a.equals(PlayAction.PlayItem) || a.equals(PlayAction.PlayItemDontShowFullPlayer) || a.equals(PlayAction.AddToQueue))
                            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()), id, null);
                    } else if (kind.equals(MusicDatabase.MediaKind.Playlist)) {
                            // An empty playlist gets its own message and, unlike the other kinds,
                            // stays in the recents.
                            idMusicas = database.getPlaylistSongIds(Integer.parseInt(id), false);

                            if (idMusicas == null || idMusicas.size() == 0) {
                                fragment.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.makeText(context, R.string.msg_no_musics_in_playlist, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return null;
                            }

                            if (a.equals(PlayAction.PlayItem) || a.equals(PlayAction.PlayItemDontShowFullPlayer) || a.equals(PlayAction.AddToQueue))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()), id, null);
                    }
                }

                // Reached when the selection or the collected lists produced no ids.
                if (idMusicas.size() == 0) {
                    fragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.makeText(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                } else if (a.equals(PlayAction.AddToPlaylist) || a.equals(PlayAction.AddSelectedItensToPlaylist)) {
                    // The playlist picker is opened on the UI thread with the collected ids, and
                    // any multi-select mode is finished.
                    ArrayList<String> finalIds = idMusicas;
                    fragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlaylistPickerDialog pd=new PlaylistPickerDialog (context, finalIds, null);
                            if (actionMode != null) actionMode.finish();
                        }
                    });
                } else {
                    // Every non-playlist action hands the ids over on the UI thread.
                    ArrayList queued = idMusicas;
                    fragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Queue actions post to EventBus and finish the action mode. Play
                            // actions also show an ad when allowed.
                            if(a.equals(PlayAction.AddToQueue) || a.equals(PlayAction.AddSelectedItensToQueue) ) {
                                Bundle variaveisEnvio = new Bundle();
                                variaveisEnvio.putStringArrayList("lista_ids", queued);
                                variaveisEnvio.putInt("position_clicked", 0);
                                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, variaveisEnvio));

                            }else {
                                if(a.equals(PlayAction.PlayItemDontShowFullPlayer)){
                                    Bundle variaveisEnvio = new Bundle();
                                    variaveisEnvio.putStringArrayList("lista_ids", queued);
                                    variaveisEnvio.putInt("position_clicked", 0);
                                    variaveisEnvio.putString("_CallScreen_", "Recents ponto 2");
                                    // PlayItemDontShowFullPlayer starts a new playlist through the
                                    // music service, without opening the full player.
                                    AppUtils.startMusicService(context, variaveisEnvio,BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,fragment.getClass().getName(), AppUtils.SetAction.Add);
                                }else {
                                    //------PASSA A LISTA COMPLETA PARA O PLAYER
                                    Intent atual = new Intent(context, FullScreenPlayerActivity.class);
                                    // The default play path opens the full-screen player with the
                                    // whole id list, starting at index 0.
                                    atual.putExtra("lista_ids", queued);
                                    atual.putExtra("_CallScreen_", "Recents ponto 1");
                                    atual.putExtra("isAddtoQueue", false);
                                    atual.putExtra("position_clicked", 0);
                                    context.startActivity(atual);
                                }

                                // This ad check runs only for play actions, not for queue actions.
                                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);
                            }

                            if (actionMode!=null) {
                                actionMode.finish();
                            }
                        }
                    });
                }//if
                return null;
            }//do in background

            @Override
            protected void onPostExecute(Void unused) {
                // Resetting to 0 makes the next tap count at once. Every early return in
                // doInBackground also ends up here.
                lastClickTime = 0;
                try {
                    fragment.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
                } catch (Exception e) {
                    app.helpers.AppUtils.logError(true,e,context);
                }
                super.onPostExecute(unused);
            }
        }.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                Thread t = new Thread(command);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }
        }, action,id,type,artworkUrl);


    }




    /**
     * Returns every MediaStore song id that passes the duration and exclusion filters, sorted by
     * display name. A null cursor gives an empty list.
     */
    private ArrayList getAllMusicIds() {
        String[] columns = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID};
        String minSecsToPlay = settings.getMinSecsMusic(context);
        String selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " +
                android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + AppUtils.buildExcludeFilter(context, false);


        Cursor cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
        ArrayList idMusicas = new ArrayList<String>();
        if (cursor != null) {
            for (int i = 0; i <= cursor.getCount() - 1; i++) {
                cursor.moveToPosition(i);
                idMusicas.add(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID)));
            }
            cursor.close();
        }


        return idMusicas;
    }
    /**
     * Song ids for an album, sorted by display name. A null id, a null cursor or no rows give an
     * empty list.
     */
    private ArrayList getSongIdsForAlbum(String idAlbum) {
        if (idAlbum == null) return new ArrayList<String>();

        String minSecsToPlay = settings.getMinSecsMusic(context);
        Cursor    cursor              = null;

        Boolean containerVideo = false;
        // A "v" album id holds an album name. Videos whose ALBUM equals that name are matched, and
        // COALESCE makes a null album match "". Example: "vLive" matches ALBUM "Live", and "v"
        // alone matches videos with no album.
        if (idAlbum != null && idAlbum.startsWith("v")) {
            containerVideo = true;
        }

        if (containerVideo == false) {
            String[] columns = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID};
            String selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " + android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID + " = ?"+ AppUtils.buildExcludeFilter(context,false);
            String[] whereArgs = {idAlbum};
            cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, whereArgs, android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
        } else {
            String[] columns = new String[]{android.provider.MediaStore.Video.Media._ID};
            String selection = android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and COALESCE(" + android.provider.MediaStore.Video.Media.ALBUM + ",'') = ?"+AppUtils.buildExcludeFilter(context,true);
            String[] whereArgs = {idAlbum.substring(1, idAlbum.length())};
            // Video albums give no ids at all when video files are hidden in the settings, because
            // the cursor stays null.
            if(settings.isShowVideoFiles()) {
                cursor = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, whereArgs, android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
            }
        }

        ArrayList idMusicas = new ArrayList<String>();
        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                if(containerVideo == false) {
                    idMusicas.add(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID)));
                }else{
                    // Video ids get the "v" prefix again, so later checks and the player can tell
                    // them apart from audio ids.
                    idMusicas.add("v"+cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)));
                }
            }
            cursor.close();
        } else {
            if(cursor!=null) {
                cursor.close();
            }
            return new ArrayList<String>();
        }
        return idMusicas;
    }
    /**
     * Same scheme as for albums, keyed by ARTIST_ID for audio or by the artist name after "v" for
     * videos. Results are ordered by album and then display name.
     */
    private ArrayList getSongIdsForArtist(String idArtist) {
        if (idArtist == null) return new ArrayList<String>();

        String minSecsToPlay = settings.getMinSecsMusic(context);
        Cursor    cursor              = null;

        boolean containerVideo = false;
        if (idArtist != null && idArtist.startsWith("v")) {
            containerVideo = true;
        }

        if (containerVideo == false) {
            String[] columns = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID};
            String selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " + android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Audio.AudioColumns.ARTIST_ID + " = ?"+AppUtils.buildExcludeFilter(context,false);
            String[] whereArgs = {idArtist};
            cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, whereArgs, android.provider.MediaStore.Audio.AudioColumns.ALBUM + "," + android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
        } else {
            String[] columns = new String[]{android.provider.MediaStore.Video.Media._ID};
            String selection = android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and COALESCE(" + android.provider.MediaStore.Video.Media.ARTIST + ",'') = ?"+AppUtils.buildExcludeFilter(context,true);
            String[] whereArgs = {idArtist.substring(1, idArtist.length())};
            if(settings.isShowVideoFiles()) {
                cursor = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, whereArgs, android.provider.MediaStore.Audio.AudioColumns.ALBUM + "," + android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
            }
        }

        ArrayList idMusicas = new ArrayList<String>();
        // A cursor with zero rows returns an empty list through the loop.
        if (cursor != null) {
            for (int i = 0; i <= cursor.getCount() - 1; i++) {
                cursor.moveToPosition(i);
                if(containerVideo == false) {
                    idMusicas.add(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID)));
                }else{
                    idMusicas.add("v"+cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)));
                }
            }
            cursor.close();
        } else {
            if(cursor!=null) cursor.close();
            return new ArrayList<String>();
        }
        return idMusicas;
    }
    /**
     * LIKE with a trailing % matches every path that starts with the folder string. That includes
     * sibling folders with a longer name and all subfolders. The exact PathUtils.getFolderPath
     * comparison below keeps only files directly inside the folder. Example: for "/m/rock",
     * "/m/rock/a.mp3" is kept, while "/m/rockabilly/b.mp3" and "/m/rock/live/c.mp3" are dropped.
     * Audio ids come first and video ids, prefixed with "v", follow.
     */
    private ArrayList getSongIdsForFolder(String idFolder) {
        if (idFolder == null) return new ArrayList<String>();

        Cursor audioCursor = null;
        Cursor videoCursor = null;

        ArrayList idMusicas = new ArrayList<String>();
        try {
            String[] columns = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID, android.provider.MediaStore.Audio.AudioColumns.DATA};
            String minSecsToPlay = settings.getMinSecsMusic(context);
            // The folder id is the folder path itself, used as a LIKE prefix with "%" appended.
            String selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " + android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Audio.AudioColumns.DATA + " like ?"+AppUtils.buildExcludeFilter(context,false);
            String[] whereArgs = {idFolder + "%"};
            audioCursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, whereArgs, android.provider.MediaStore.Audio.AudioColumns.DATA);

            String[] columnsS = new String[]{android.provider.MediaStore.Video.Media._ID, android.provider.MediaStore.Video.Media.DATA};
            selection = android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Video.Media.DATA + " like ?"+AppUtils.buildExcludeFilter(context,true);
            String[] whereArgsS = {idFolder + "%"};
            // The video query runs only when video files are shown, so otherwise only audio ids
            // come back.
            if(settings.isShowVideoFiles()) {
                videoCursor = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnsS, selection, whereArgsS, android.provider.MediaStore.Video.Media.DATA);
            }


            if (audioCursor != null) {
                for (int i = 0; i <= (audioCursor.getCount() - 1); i++) {
                    audioCursor.moveToPosition(i);

                    String mDireCompletoMusicaAtual = PathUtils.getFolderPath(audioCursor.getString(audioCursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATA)));
                    if (mDireCompletoMusicaAtual.equals(idFolder)) {

                        idMusicas.add(audioCursor.getString(audioCursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID)));
                    }
                }
            }

            if (videoCursor != null) {
                for (int i = 0; i <= (videoCursor.getCount() - 1); i++) {
                    videoCursor.moveToPosition(i);
                    String mDireCompletoMusicaAtual = PathUtils.getFolderPath(videoCursor.getString(videoCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA)));
                    if (mDireCompletoMusicaAtual.equals(idFolder)) {
                        idMusicas.add("v"+videoCursor.getString(videoCursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)));
                    }
                }
            }
        }catch(Exception e){
            // Any failure gives an empty list. The finally block still closes whichever cursors
            // were opened.
            app.helpers.AppUtils.logError(true,e,context);
            return new ArrayList<String>();
        }finally {
            if(audioCursor!=null) audioCursor.close();
            if(videoCursor!=null) videoCursor.close();
        }

        return idMusicas;
    }
    /**
     * Plain ids read the members of that genre from MediaStore, ordered by album and display name.
     * The value must parse as a long. "v" ids query the video table with the duration and
     * exclusion filters and are returned with the "v" prefix.
     */
    private ArrayList getSongIdsForGenre(String idGenre) {
        if (idGenre == null) return new ArrayList<String>();

        String minSecsToPlay = settings.getMinSecsMusic(context);
        Cursor    cursor              = null;

        boolean containerVideo = false;
        if (idGenre != null && idGenre.startsWith("v")) {
            containerVideo = true;
        }

        if (containerVideo == false) {
            String[] columns = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID};
            String selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " + android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay+AppUtils.buildExcludeFilter(context,false);
            cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(idGenre)), columns, selection, null, android.provider.MediaStore.Audio.AudioColumns.ALBUM + "," + android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
        } else {
            String[] columns = new String[]{android.provider.MediaStore.Video.Media._ID};
            String selection = android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay+AppUtils.buildExcludeFilter(context,true);
            if(settings.isShowVideoFiles()) {
                cursor = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, null, android.provider.MediaStore.Audio.AudioColumns.ALBUM + " , " + android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC");
            }
        }

        ArrayList idMusicas = new ArrayList<String>();
        if (cursor != null) {
            for (int i = 0; i <= cursor.getCount() - 1; i++) {
                cursor.moveToPosition(i);
                if(containerVideo == false) {
                    idMusicas.add(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID)));
                }else{
                    idMusicas.add("v"+cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)));
                }
            }
            cursor.close();
        } else {
            if(cursor!=null) cursor.close();
            return new ArrayList<String>();
        }
        return idMusicas;
    }

    /**
     * True when the song id still passes the duration and exclusion filters. "v" ids are looked up
     * by their number in the video table.
     */
    private boolean isMusicAvailable(String id){
        String[] columns2;
        String selection;
        Cursor cursor;
        String[] whereValues;
        boolean containerMidia;

        String minSecsToPlay = settings.getMinSecsMusic(context);

        containerMidia = id != null && id.startsWith("v");



        if (containerMidia == false) {
            columns2 = new String[]{android.provider.MediaStore.Audio.AudioColumns._ID};
            selection = android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + " AND " + android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " +android.provider.MediaStore.Audio.AudioColumns._ID+" = ?"+AppUtils.buildExcludeFilter(context,false);
            whereValues = new String[]{id};
        } else {
            columns2 = new String[]{android.provider.MediaStore.Video.Media._ID};
            selection = android.provider.MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Video.Media._ID + " = ?"+AppUtils.buildExcludeFilter(context,true);
            whereValues = new String[]{id.substring(1, id.length())};
        }

        try {
            if (containerMidia) {
                cursor = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns2, selection, whereValues, null);
            } else {
                cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns2, selection, whereValues, null);
            }
        }catch (Exception e){
            app.helpers.AppUtils.logError(true,e,context);
            // A failed query counts as available, so the song stays in the list that is being
            // built.
            return true;
        }

        if (cursor == null || cursor.getCount() == 0) {
            if(cursor!=null)cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }

    /**
     * kind "1" removes from complementList, and kind "2" from items. Each path lowers itemCount
     * with its list, so the row-count rule still holds, and rows from the removed one onward are
     * rebound. Any other kind changes nothing.
     */
    private void removeItem(int adapterPosition, String kind, int itemPosition) {
        if(kind.equals("1")) {
            complementList.remove(itemPosition);
            complementCount--;
            itemCount--;

            notifyItemRemoved(adapterPosition);
            notifyItemRangeChanged(adapterPosition, itemCount);
        }else if(kind.equals("2")){
            items.remove(itemPosition);
            itemCount--;

            notifyItemRemoved(adapterPosition);
            notifyItemRangeChanged(adapterPosition, itemCount);
        }

    }




    //Monta a lista exibida a partir dos recentes salvos, removendo do banco os que nao existem mais
    private void buildDisplayList(ArrayList tempOrig) {
        // Each saved entry is checked against MediaStore or the database. Entries that still exist
        // become display maps in items, and entries that are gone are removed from the database
        // recents.
        if(tempOrig==null) {
            return;
        }//passa por todos os itens do banco de dados de musicas
        String strID        = "";
        Cursor cursor       = null;

        // Errors in one entry are logged and only skip that entry. The finally block closes the
        // cursor of each pass.
        for (int i = 0; i < tempOrig.size(); i++) {
            try {
                HashMap tempItem = (HashMap) tempOrig.get(i);
                strID = (String) tempItem.get("ID");


                Boolean containerMidia = false;
                if (strID != null && strID.startsWith("v")) {
                    containerMidia = true;
                }


                if (((String) tempItem.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()))) {
                    if (containerMidia == false) {
                        // Plain album ids are checked in the MediaStore albums table. With no row,
                        // the album is dropped from the recents.
                        String where = android.provider.MediaStore.Audio.Albums._ID + " = " + ((String) tempItem.get("ID"));
                        String[] proj = { android.provider.MediaStore.Audio.Albums._ID,
                                android.provider.MediaStore.Audio.AlbumColumns.ALBUM,
                                android.provider.MediaStore.Audio.AlbumColumns.ARTIST,
                                android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART,
                                android.provider.MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS
                        };
                        cursor = (Cursor) context.getContentResolver().query(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, where, null, null);
                        if (cursor == null || cursor.getCount() == 0) {
                            database.removeRecent((String) tempItem.get("TYPE"), (String) tempItem.get("ID"));
                            continue;
                        }
                    }


                    // Video-backed albums are dropped from the recents when video files are hidden
                    // in the settings.
                    if(containerMidia&&!settings.isShowVideoFiles()){
                        database.removeRecent((String) tempItem.get("TYPE"), (String) tempItem.get("ID"));
                        continue;
                    }


                    HashMap item = new HashMap();
                    item.put( ItemField.ID,                                     (String) tempItem.get("ID"));
                    item.put( ItemField.TYPE,                                   (String) tempItem.get("TYPE"));

                    if(containerMidia == false) {
                        cursor.moveToFirst();
                        item.put(ItemField.TITULO,            AppUtils.albumNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM)), context));
                        item.put(ItemField.SECUNDARIO1,       AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ARTIST)), context));
                        item.put(ItemField.SECUNDARIO2,       "");
                        item.put(ItemField.ARTWORK_MEDIALIB,               cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART)));
                        item.put(ItemField.CAMINHO_MUSICA,    "");
                        item.put(ItemField.ALBUM_ID_FOR_MUSICA,   "");
                    }else{
                        // The title of a video album is its id without the "v", which is the album
                        // name.
                        item.put(ItemField.TITULO,                                AppUtils.albumNameOrDefault(strID.substring(1, strID.length()), context));
                        item.put(ItemField.SECUNDARIO1,        "");
                        item.put(ItemField.SECUNDARIO2,        "");
                        item.put(ItemField.ARTWORK_MEDIALIB,        "");
                        item.put(ItemField.CAMINHO_MUSICA,        "");
                        item.put(ItemField.ALBUM_ID_FOR_MUSICA,        "");
                    }

                    items.add(item);
                } else if (((String) tempItem.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()))) {

                    if (containerMidia == false) {
                        String where = android.provider.MediaStore.Audio.Artists._ID + " = " + strID;
                        String[] proj = { android.provider.MediaStore.Audio.Artists._ID,
                                android.provider.MediaStore.Audio.ArtistColumns.ARTIST,
                                android.provider.MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS};
                        // Artists follow the album rules: plain ids are checked in the artists
                        // table, and "v" ids use the name after the prefix.
                        cursor = (Cursor) context.getContentResolver().query(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, proj, where, null, null);
                        if (cursor == null || cursor.getCount() == 0) {
                            database.removeRecent((String) tempItem.get("TYPE"), (String) tempItem.get("ID"));
                            continue;
                        }
                    }


                    if(containerMidia&&!settings.isShowVideoFiles()){
                        database.removeRecent((String) tempItem.get("TYPE"), (String) tempItem.get("ID"));
                        continue;
                    }



                    HashMap item = new HashMap();
                    item.put(ItemField.ID,               (String) tempItem.get("ID"));
                    item.put(ItemField.TYPE,            (String) tempItem.get("TYPE"));

                    if(containerMidia == false) {
                        cursor.moveToFirst();
                        item.put(ItemField.TITULO,        AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.ArtistColumns.ARTIST)), context));
                        item.put(ItemField.SECUNDARIO1,    "");
                        item.put(ItemField.SECUNDARIO2,    "");
                        item.put(ItemField.ARTWORK_MEDIALIB,    "");
                        item.put(ItemField.CAMINHO_MUSICA,    "");
                        item.put(ItemField.ALBUM_ID_FOR_MUSICA,    "");
                    }else{
                        item.put(ItemField.TITULO,        AppUtils.artistNameOrDefault(strID.substring(1, strID.length()), context));
                        item.put(ItemField.SECUNDARIO1,    "");
                        item.put(ItemField.SECUNDARIO2,    "");
                        item.put(ItemField.ARTWORK_MEDIALIB,    "");
                        item.put(ItemField.CAMINHO_MUSICA,    "");
                        item.put(ItemField.ALBUM_ID_FOR_MUSICA,    "");
                    }

                    items.add(item);
                } else if (((String) tempItem.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()))) {
                    HashMap item = new HashMap();
                    item.put( ItemField.ID,                                 (String) tempItem.get("ID"));
                    item.put( ItemField.TYPE,                              (String) tempItem.get("TYPE"));
                    // Folders are not checked against MediaStore. The title is the folder name of
                    // the stored path, and the secondary line is its parent path.
                    item.put( ItemField.TITULO,                                   PathUtils.getFolderName(strID));
                    item.put( ItemField.SECUNDARIO1,                              PathUtils.getFolderPath(strID));
                    item.put( ItemField.SECUNDARIO2,                              "");
                    item.put( ItemField.ARTWORK_MEDIALIB,                                  "");
                    item.put( ItemField.CAMINHO_MUSICA,                                    "");
                    item.put(ItemField.ALBUM_ID_FOR_MUSICA,        "");

                    items.add(item);
                } else if (((String) tempItem.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()))) {
                    HashMap item = new HashMap();
                    item.put( ItemField.ID,                                                (String) tempItem.get("ID"));
                    item.put( ItemField.TYPE,                                             (String) tempItem.get("TYPE"));
                    item.put( ItemField.SECUNDARIO1,                                        "");
                    item.put( ItemField.SECUNDARIO2,                                        "");
                    item.put( ItemField.ARTWORK_MEDIALIB,                                        "");
                    item.put( ItemField.CAMINHO_MUSICA,                                        "");
                    item.put(ItemField.ALBUM_ID_FOR_MUSICA,        "");


                    // Video genres keep the name after "v" as their title, unless video files are
                    // hidden, in which case they are dropped from the recents.
                    if(containerMidia) {
                        if (!settings.isShowVideoFiles()) {
                            database.removeRecent((String) tempItem.get("TYPE"), (String) tempItem.get("ID"));
                            continue;
                        }
                        item.put(ItemField.TITULO, AppUtils.genreNameOrDefault(strID.substring(1, strID.length()), context));
                        items.add(item);
                        continue;
                    }

                    String[] listOfAttributes = new String[]{MediaStore.Audio.Genres.NAME};
                    boolean consultaFalhou = false;
                    try {
                        // Plain genre ids are checked in the genres table. If the query throws, it
                        // is tried once more with the column written as audio_genres._id.
                        String where = android.provider.MediaStore.Audio.Genres._ID + " = " + strID;
                        cursor = (Cursor) context.getContentResolver().query(android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, listOfAttributes, where, null, null);
                    } catch (Exception ee) {
                        try {
                            //tenta de novo com a coluna qualificada pela tabela
                            String where = "audio_genres._id = " + strID;
                            cursor = (Cursor) context.getContentResolver().query(android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, listOfAttributes, where, null, null);
                        } catch (Exception ee2) {
                            consultaFalhou = true;
                        }
                    }

                    // No row, or both queries failing, drops the genre from the recents.
                    if (cursor == null || cursor.getCount() == 0 || consultaFalhou) {
                        database.removeRecent((String) tempItem.get("TYPE"), (String) tempItem.get("ID"));
                        continue;
                    }

                    cursor.moveToFirst();
                    item.put(ItemField.TITULO,  AppUtils.genreNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.GenresColumns.NAME)), context));
                    items.add(item);
                } else if (((String) tempItem.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()))) {

                    boolean deveRemover = false;
                    String[] listOfAttributes = null;

                    // Songs are checked with the same duration and exclusion filters used for
                    // playback, so a song too short to play is dropped too.
                    if (containerMidia == false) {
                        listOfAttributes = new String[]{
                                android.provider.MediaStore.Audio.AudioColumns.TITLE,
                                android.provider.MediaStore.Audio.AudioColumns.ARTIST,
                                android.provider.MediaStore.Audio.AudioColumns.DURATION,
                                android.provider.MediaStore.Audio.AudioColumns.ALBUM,
                                android.provider.MediaStore.Audio.AudioColumns.DATA,
                                android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID,
                                android.provider.MediaStore.Audio.AudioColumns.ARTIST_ID
                        };

                        String minSecsToPlay = settings.getMinSecsMusic(context);
                        String where = android.provider.MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.AudioColumns.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Audio.Media._ID + " = " + strID+AppUtils.buildExcludeFilter(context,false);
                        cursor = (Cursor) context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, listOfAttributes, where, null, null);
                    } else {
                        listOfAttributes = new String[]{
                                android.provider.MediaStore.Video.Media.TITLE,
                                android.provider.MediaStore.Video.Media.ARTIST,
                                android.provider.MediaStore.Video.Media.DURATION,
                                android.provider.MediaStore.Video.Media.DATA,
                                android.provider.MediaStore.Video.Media.ALBUM
                        };

                        String minSecsToPlay = settings.getMinSecsMusic(context);
                        String where = android.provider.MediaStore.Video.Media.DURATION + " >= " + minSecsToPlay + " and " + android.provider.MediaStore.Video.Media._ID + " = " + strID.substring(1, strID.length())+AppUtils.buildExcludeFilter(context,true);
                        cursor = (Cursor) context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, listOfAttributes, where, null, null);

                    }

                    // A missing song, or a video while video files are hidden, is removed. An
                    // exception while reading the row is only logged, and the entry is neither
                    // shown nor removed.
                    try {
                        if (cursor == null || cursor.getCount() == 0) {
                            deveRemover = true;
                        } else if (containerMidia&&!settings.isShowVideoFiles()) {
                            deveRemover = true;
                        } else {
                            HashMap item = new HashMap();
                            item.put(ItemField.ID,                         (String) tempItem.get("ID"));
                            item.put(ItemField.TYPE,                        (String) tempItem.get("TYPE"));

                            if(containerMidia == false) {
                                cursor.moveToFirst();

                                item.put(ItemField.TITULO,                AppUtils.titleOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.TITLE))                                               , context));
                                item.put(ItemField.SECUNDARIO1,            AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ARTIST))                                               , context));
                                item.put(ItemField.SECUNDARIO2,           cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DURATION))                                             );
                                item.put(ItemField.ARTWORK_MEDIALIB, "" );
                                item.put(ItemField.CAMINHO_MUSICA,          cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATA))                                           );
                                item.put(ItemField.ALBUM_ID_FOR_MUSICA,     cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID))                                    );
                                item.put(ItemField.ALBUM_NAME_FOR_MUSIC,       AppUtils.albumNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM))                                      , context));
                                item.put(ItemField.ARTIST_NAME_FOR_MUSIC,       AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ARTIST))                                      , context));
                                item.put(ItemField.ARTIST_ID_FOR_MUSIC,     cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ARTIST_ID))                                    );
                            }else{
                                cursor.moveToFirst();
                                item.put(ItemField.TITULO,                AppUtils.titleOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.TITLE))                                                           , context));
                                item.put(ItemField.SECUNDARIO1,            AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ARTIST))                                                            , context));
                                item.put(ItemField.SECUNDARIO2,           cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DURATION))                                                        );
                                item.put(ItemField.ARTWORK_MEDIALIB, "" );
                                item.put(ItemField.CAMINHO_MUSICA,                   cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA))                                         );
                                // For video songs the album and artist id fields hold the names.
                                // The open album and open artist menu entries then prefix these
                                // with "v", which the "v" lookups match by name.
                                item.put(ItemField.ALBUM_ID_FOR_MUSICA,     cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ALBUM))                                    );
                                item.put(ItemField.ALBUM_NAME_FOR_MUSIC,     AppUtils.albumNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ALBUM))                                    , context));
                                item.put(ItemField.ARTIST_NAME_FOR_MUSIC,     AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ARTIST))                                    , context));
                                item.put(ItemField.ARTIST_ID_FOR_MUSIC,     cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ARTIST))                                    );

                            }
                            items.add(item);
                        }
                    }catch (Exception ee) {
                        app.helpers.AppUtils.logError(true,ee,context);
                        deveRemover = false;
                    }


                    if(deveRemover==false){
                    }else{
                        database.removeRecent((String) tempItem.get("TYPE"),(String) tempItem.get("ID"));
                    }
                }else if (((String) tempItem.get("TYPE")).equals(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()))) {
                    boolean deveRemover = false;
                    // Playlists are checked through the database. No playlist or a QTDE_MUS of 0
                    // drops it from the recents, and otherwise the secondary line shows the song
                    // count.
                    ArrayList temp =  database.getPlaylists( false, false, false, (String) tempItem.get("ID"));
                    if(temp==null || temp.size()==0 || Integer.parseInt(((String)((HashMap) temp.get(0)).get("QTDE_MUS")))==0){
                        deveRemover = true;
                    }else{
                        HashMap item = new HashMap();
                        item.put(ItemField.ID,                (String) tempItem.get("ID"));
                        item.put(ItemField.TYPE,             (String) tempItem.get("TYPE"));
                        item.put(ItemField.TITULO,              (String) ((HashMap)temp.get(0)).get("NAME"));
                        item.put(ItemField.SECUNDARIO1,   (String) ((HashMap)temp.get(0)).get("QTDE_MUS")+" "+context.getString(R.string.musicas));
                        item.put(ItemField.SECUNDARIO2,   "");
                        item.put(ItemField.ARTWORK_MEDIALIB,   "");
                        item.put(ItemField.CAMINHO_MUSICA,   "");
                        item.put(ItemField.ALBUM_ID_FOR_MUSICA,   "");
                        items.add(item);
                    }

                    if(deveRemover==false){
                    }else{
                        database.removeRecent((String) tempItem.get("TYPE"),(String) tempItem.get("ID"));
                    }
                }
            }catch(Exception ee) {
                app.helpers.AppUtils.logError(true,ee,context);
            } finally {
                if (cursor != null) cursor.close();
            }
        }




        //passa por todas as definicoes de sorting para recents ordenar de acordo com a definicao, tirando, é claro, quando tiver no modo recents
        if (items.size() > 0 &&  !AppUtils.getSortColumn(database, 24).equals(AppUtils.SortField.Recentes.name())) {
            // Unless the sort setting read for 24 is Recentes, items are grouped by kind in this
            // order: albums, artists, folders, genres, playlists, songs. Order inside each group
            // stays the same. Example: [song A, album B, song C] becomes [album B, song A, song
            // C].
            ArrayList A_Z_AlbunsAux = new ArrayList();
            ArrayList A_Z_ArtistasAux = new ArrayList();
            ArrayList A_Z_PastasAux = new ArrayList();
            ArrayList A_Z_GenerosAux = new ArrayList();
            ArrayList A_Z_PlaylistsAux = new ArrayList();
            ArrayList A_Z_MusicasAux = new ArrayList();


            for (int o = 0; o < items.size(); o++) {
                if (((String) ((HashMap) items.get(o)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()))) {
                    A_Z_AlbunsAux.add(((HashMap) items.get(o)).clone());
                }
                if (((String) ((HashMap) items.get(o)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()))) {
                    A_Z_ArtistasAux.add(((HashMap) items.get(o)).clone());
                }
                if (((String) ((HashMap) items.get(o)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()))) {
                    A_Z_PastasAux.add(((HashMap) items.get(o)).clone());
                }
                if (((String) ((HashMap) items.get(o)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()))) {
                    A_Z_GenerosAux.add(((HashMap) items.get(o)).clone());
                }
                if (((String) ((HashMap) items.get(o)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()))) {
                    A_Z_PlaylistsAux.add(((HashMap) items.get(o)).clone());
                }
                if (((String) ((HashMap) items.get(o)).get(ItemField.TYPE)).equals(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()))) {
                    A_Z_MusicasAux.add(((HashMap) items.get(o)).clone());
                }

            }


            // items is refilled with the cloned maps, so any other lists holding the old maps are
            // no longer linked to items.
            items.clear();
            items.addAll(A_Z_AlbunsAux);
            items.addAll(A_Z_ArtistasAux);
            items.addAll(A_Z_PastasAux);
            items.addAll(A_Z_GenerosAux);
            items.addAll(A_Z_PlaylistsAux);
            items.addAll(A_Z_MusicasAux);
        }

    }




    //============####################### ============
    //============#### Listeners  #### ============
    //============####################### ============

    public void onDeleteResult(ArrayList idArray, boolean excludeData) {
        // Only the first id is checked. The API 30 delete path puts a single id in the list.
        Long id= (Long) idArray.get(0);
        if(excludeData){
            MediaCacheUpdater.removeSongs(context, idArray);
            Toaster.success(context, R.string.msg_done, Toast.LENGTH_SHORT).show();
            if(deleteTargetHolder==null){
                return;
            }else {
                // The holder may have been recycled to another row since the delete started. The
                // row is removed only if it still shows the deleted id, and otherwise only the
                // success toast appears.
                if (!deleteTargetHolder.getId().equals(String.valueOf(id))) {
                    return;
                }
            }
            removeItem(deleteTargetHolder.getAdapterPosition(), deleteTargetHolder.getKind(), deleteTargetHolder.getItemPosition());
        }else{
            // A failed delete leaves the list unchanged and shows an error.
            Toaster.makeText(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Applies an image picked outside the popup callback to the holder stored by the image menu.
     * With no stored holder it shows a message, unless the activity is finishing.
     */
    public void updateHolderImage(String imagePath) {
        if(imageTargetHolder==null){
            if(fragment!=null && !fragment.isFinishing()){
                Toaster.makeText(fragment, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // salvarEdit true confirms the edit at once instead of waiting for the thumbnail load.
        imageTargetHolder.applyNewImage(imagePath,true);
    }

    /**
     * tagEditor is set only by the edit menu item, so this must not be called before a tag edit has
     * been opened.
     */
    public void dismissFileMenu() {
        tagEditor.save();
    }

    /**
     * In the empty state there is nothing to play. Otherwise every recent and then all device
     * songs are queued through performAction.
     */
    public void playAll() {
        if (noResults) {
            return;
        }
        performAction(PlayAction.PlayAllButton, null, null, null);
    }




    //===================================================================================================================
    //============    PRINCIPAL
    //===================================================================================================================



    //====           SCANERAR MIDIA
    MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Passed to the tag editor. A scan that reports no path is logged as an error, and
            // otherwise nothing happens.
            if (path == null || path.equals("")) {
                Exception e = new Exception("Null Metadata Scan");
                app.helpers.AppUtils.logError(true, e, context);
            }
        }
    };
    //====           FIM SCANERAR MIDIA



    //===================================================================================================================
    //============    FIM PRINCIPAL
    //===================================================================================================================




    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each bar action resolves selectedItems through performAction, which finishes the
            // action mode once the ids have been handed over.
            if (item.getItemId() == R.id.menu_options_multi_select_action_bar_play) {
                performAction(PlayAction.PlaySelectedItens, null, null, null);
                return true;
            } else if (item.getItemId() == R.id.menu_options_multi_select_action_bar_addqueue) {
                performAction(PlayAction.AddSelectedItensToQueue, null, null, null);
                return true;
            }else if (item.getItemId() == R.id.menu_options_multi_select_action_bar_addplaylist) {
                performAction(PlayAction.AddSelectedItensToPlaylist, null, null, null);
                return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_options_multi_select_action_bar, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the action mode and the selection, then refreshing the visible rows, turns
            // every checkbox back into the options dots.
            actionMode       = null;
            inSelectionMode  = false;
            selectedItems    = new ArrayList<HashMap<String,String>>();

            libraryFragment.refreshVisibleItems();


            try {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                // The play-all button comes back only when the preference shows it on every
                // screen.
                if (libraryFragment.playAllButton!=null && AppPreferences.getInstance(context).isPlayButtonAllScreen()){
                    libraryFragment.playAllButton.show();
                }

            } catch (Exception e) {
                app.helpers.AppUtils.logError(true,e,context);

            }
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Delete and shuffle are hidden in this multi-select bar. The other actions are always shown.
            menu.findItem(R.id.menu_options_multi_select_action_bar_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_shuffle).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addqueue).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addplaylist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }
    };

}
