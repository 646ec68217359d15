/*
 * Builds the album grid for the album tab, or for one artist or one genre when their ids are
 * passed in, where ids starting with "v" stand for groupings of video files. The constructor
 * queries MediaStore once, turns each audio album or video group into a HashMap row in albumItems,
 * sorts the rows and fixes albumCount. bindAlbum fills an AlbumViewHolder card from one of those
 * rows. Tapping a card opens the track list. A long press starts a contextual action bar that
 * gathers cards in selectedItems. Each play, queue or playlist request, from the bar, a card's
 * menu or runAction, goes through performAction, which resolves track ids on a background thread
 * and hands them to the player, the queue or the playlist picker on the UI thread.
 */
package com.lorverix.musicplayer.tabAlbuns;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import app.billing.AppPreferences;
import toast.Toaster;
import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.PlaylistPickerDialog;

/**
 * Implements SectionProvider so the fast scroller can show the first letter of the album at a
 * position. The number of cards comes from albumCount, which the constructor sets once; nothing
 * here recounts albumItems later.
 */
public class AlbumsAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.SectionProvider {

    /**
     * One HashMap per card with string keys album, _id, artist, album_art and ART_URL_FOR_VIDEO,
     * plus numsongs_by_artist in artist views or numsongs otherwise. Audio rows use the MediaStore
     * album id as _id. Video rows use "v" plus the album name, and their count lives in
     * albumSongCounts when a genre is shown.
     */
    private ArrayList albumItems;
    private FragmentActivity activity;
    private Context context;
    /**
     * Null outside an artist view. An id starting with "v" marks a video artist: the rest of the
     * string is the artist name, matched against COALESCE(artist,'') in the video queries, so the
     * text after "v" must equal the stored artist exactly.
     */
    private String artistId = null;
    private String artistName = null;
    private String artistArtUrl;
    /**
     * Null outside a genre view. A value starting with "v" switches the genre view to video
     * groupings. Any other value is parsed as a long and used as a MediaStore genre id.
     */
    private String genreId = null;
    private String genreName = null;
    private AlbumsFragment fragment;
    private MusicDatabase database;
    private ImageLoader imageLoader;
    /**
     * Returned by getItemCount. The constructor sets it to albumItems.size() after loading, or to
     * 0 when the genre has no matching songs or loading throws inside its try blocks.
     */
    private Integer albumCount;
    /**
     * Created only in genre views. Maps an album id, or "v" plus the album name for videos, to the
     * number of the genre's items in that album as a string. bindAlbum reads the count from here
     * instead of from the row.
     */
    private HashMap albumSongCounts;
    /**
     * Cover size in pixels from the albums-and-artists dimension resource. It is also passed to
     * the track list screen and to the image loader when a cover is replaced.
     */
    private int imageWidth;
    private AppPreferences settings;
    /**
     * Filled on long press with the host activity's play-all button, so onDestroyActionMode can
     * show it again when the bar closes.
     */
    private View tabBarView;
    private View headerView;
    /**
     * Holder whose edit-image menu entry was chosen last. setAlbumImage sends a picked image path
     * to this card and shows an error toast when it is still null.
     */
    private AlbumViewHolder currentHolder;
    private boolean selectionMode = false;
    /**
     * One HashMap per selected card, keyed by ItemKey names. The adapter position is stored as a
     * string, and toggleSelection and updateSelectionIcon look entries up by that position, not by
     * album id.
     */
    private ArrayList selectedItems = new ArrayList();
    /**
     * Non-null while the contextual bar is open. A long press creates a new bar only when this is
     * null, and onDestroyActionMode resets it.
     */
    ActionMode actionMode;

    /**
     * Stamped by performAction when an action starts and reset to 0 when its task finishes. Card
     * taps and new actions that come within 2000 ms of the stamp are ignored, so a second tap
     * during a slow lookup does not start the same work twice.
     */
    public long lastClickTime;

    /**
     * Callback of the multi-select bar. Each handled button calls performAction with a null album
     * id and artwork, so the action works on the selected cards rather than on one card.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

            // Respond to clicks on the actions in the CAB
            if (item.getItemId() == R.id.menu_options_multi_select_action_bar_play)
            {
                // Returning true tells the framework the click was handled. Unknown items fall
                // through to false below.
                performAction(AlbumAction.PlaySelectedItens, null, null);
                return true;
            }
            else if (item.getItemId() == R.id.menu_options_multi_select_action_bar_shuffle)
            {
                performAction(AlbumAction.PlaySelectedItensWithShuffle, null, null);
                return true;

            }
            else if (item.getItemId() == R.id.menu_options_multi_select_action_bar_addqueue)
            {
                performAction(AlbumAction.AddSelectedItensToQueue, null, null);
                return true;

            }
            else if (item.getItemId() == R.id.menu_options_multi_select_action_bar_addplaylist)
            {
                performAction(AlbumAction.AddSelectedItensToPlaylist, null, null);
                return true;

            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.menu_options_multi_select_action_bar, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes, by back, by a button, or by performAction calling
            // finish. It leaves selection mode with a fresh empty list and asks the fragment to
            // refresh and become visible again, undoing what the first long press did. It then
            // shows the hidden tab-bar and header views again.
            actionMode = null;
            selectionMode = false;
            selectedItems = new ArrayList();
            fragment.refreshVisibleItems();
            fragment.onVisible(true);
            if (tabBarView != null) {
                tabBarView.setVisibility(View.VISIBLE);
            }
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }

            try
            {
                // The floating play-all button returns only when the all-screens play button
                // preference is on. A failure here is logged and does not stop the teardown.
                if(fragment.playAllButton != null && AppPreferences.getInstance(context).isPlayButtonAllScreen())
                {
                    fragment.playAllButton.show();
                }
            }
            catch (Exception excptPlayAllButton)
            {
                app.helpers.AppUtils.logError(true, excptPlayAllButton, context);
            }

        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Delete is hidden, so the bar never offers it for albums. Play, add-to-queue and
            // add-to-playlist are pinned to the bar instead of the overflow menu.
            menu.findItem(R.id.menu_options_multi_select_action_bar_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setVisible(false);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addqueue).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_addplaylist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;

        }
    }
            ;

    /**
     * Key names for the maps in selectedItems. They are always stored and read through name().
     */
    private enum ItemKey
    {
        PositionInAdapter,
        IDItem,
        ArtWorkUrl
    }

    /**
     * Returns media ids of tracks, not of albums. For audio it asks MediaStore for every music
     * track longer than the minimum duration whose album appears in albumItems. The result is
     * narrowed to the artist when one is set, or read from the genre's member table when a genre
     * is set. In video views it returns "v"-prefixed video ids for the artist, or for all videos
     * that pass the filters. It returns null when the list is empty or no query was made.
     * performAction uses it for play-all inside artist and genre views.
     */
    private ArrayList getAlbumIds(String genreId, String artistId)
    {

        ArrayList albumIds = new ArrayList();

        if (albumItems == null || albumItems.size() == 0) { return null; }

        String[] projection = new String[]{MediaStore.Audio.Media._ID};

        String sourceExternalUri = "external";

        ArrayList albums = new ArrayList();
        Cursor cursor = null;

        String[] selectionArgs;
        String selection;
        boolean isVideo = false;

        // A "v" prefix on either id selects the video path. For example, artistId "vSomeArtist"
        // makes isVideo true, while a numeric id keeps the audio path.
        if ((artistId != null &&  artistId.startsWith("v")) || (genreId != null &&  genreId.startsWith("v")) ) { isVideo = true;}

        String minSecsMusicActive = settings.getMinSecsMusic(context);
        selection = null;
        selectionArgs = null;

        if(isVideo == false)//Musicas
        {
            // Collects every row's _id into the IN (...) clause. For example, rows with ids 3 and
            // 8 give album_id in (3,8).
            for (int n = 0; n <= albumItems.size()-1; n++)
            {
                albumIds.add((String) ((HashMap) albumItems.get(n)).get("_id"));
            }

            if (artistId != null) {
                selection = "is_music AND duration >= " + minSecsMusicActive + " and "
                        + MediaStore.Audio.Media.ARTIST_ID + " = ? "
                        + " and " + MediaStore.Audio.Media.ALBUM_ID + " in (" + TextUtils.join(",", albumIds) + ")"
                        + AppUtils.buildExcludeFilter(context, false);
                // The artist id goes in as a bound argument for the single ? placeholder. The
                // album list and the duration are built into the selection text itself.
                selectionArgs = new String[]{artistId};
            }
            else
            {
                selection = "is_music AND duration >= " + minSecsMusicActive + " and "
                        + MediaStore.Audio.Media.ALBUM_ID + " in (" + TextUtils.join(",", albumIds) + ")"
                        + AppUtils.buildExcludeFilter(context, false);
            }


            // With a genre, the query runs against that genre's member table, so only tracks that
            // are both in the genre and in the listed albums come back. Rows are ordered by album
            // id and then by file name, and performAction keeps that order in the queue it builds.
            if (genreId != null) {

                cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri(sourceExternalUri, Long.parseLong(genreId)), projection, selection, selectionArgs,
                        MediaStore.Audio.Media.ALBUM_ID + " ," + MediaStore.Audio.Media.DISPLAY_NAME + " ASC");


            } else {
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs,
                        MediaStore.Audio.Media.ALBUM_ID + " ," + MediaStore.Audio.Media.DISPLAY_NAME + " ASC");
            }
        }
        else//Videos
        {

            if (artistId != null)
            {
                selection = "duration >= " + minSecsMusicActive + " and COALESCE(artist,'') = ?"
                        + AppUtils.buildExcludeFilter(context, true);
                // Drops the leading "v" so the rest of the string is compared with the video
                // artist column. COALESCE turns a missing artist into an empty string before the
                // comparison.
                selectionArgs = new String[]{artistId.substring(1, artistId.length())} ;
            }
            else
            {
                selection = "duration >= " + minSecsMusicActive
                        + AppUtils.buildExcludeFilter(context, true);
            }

            // With video files hidden, no query runs and cursor stays null, so the method returns
            // null below.
            if (settings.isShowVideoFiles()) {
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID}, selection, selectionArgs,

                        MediaStore.Video.Media.ALBUM + "," +MediaStore.Video.Media.DISPLAY_NAME+ " ASC");
            }

        }

        if(cursor == null) {return null;}

        // Video ids get a "v" prefix so that later code, and getSongIdsForAlbum, can tell them
        // apart from audio ids.
        for (int n = 0; n <= cursor.getCount()-1; n++) {
            cursor.moveToPosition(n);

            if(isVideo == false){
                albums.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
            }
            else {
                albums.add("v" + cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
            }

        }
        cursor.close();

        return albums;


    }

    /**
     * Loads everything up front, on the calling thread. It picks one of three sources (a genre, an
     * artist, or the whole library), collects audio albums and video groups into albumItems, then
     * sorts them and sets albumCount. Both cursors are closed in the finally block. The genre path
     * may return early with albumCount at 0 before that try block is reached.
     */
    public AlbumsAdapter(AlbumsFragment fragment, Context context, FragmentActivity activity, String idArtista, String nomeArtista, String idGenero, String nomeGenero, String artUrl){

        AppUtils.setScreenName("Albuns Frag");

        this.fragment = fragment;
        this.context = context;
        this.activity = activity;
        this.artistId = idArtista;
        this.artistName = nomeArtista;
        this.genreId = idGenero;
        this.genreName = nomeGenero;
        this.settings = AppPreferences.getInstance(context);
        this.artistArtUrl = artUrl;
        this.database = MusicDatabase.getInstance(this.context.getApplicationContext());
        this.imageLoader = ImageLoader.getInstance(context.getApplicationContext());

        String minSecsMusicActive = settings.getMinSecsMusic(context);

        Cursor cursorMusicas;
        Cursor cursorVideos;

        if(genreId !=null)
        {
            String selection;

            try {

                // Created before the audio and video branches split, so both genre paths can
                // record counts in it.
                albumSongCounts = new HashMap<>();

                // Genre audio path. It first reads the album id of each of the genre's songs to
                // count songs per album, then fetches those albums' rows by id.
                if(genreId.startsWith("v") == false )//Musicas
                {

                    Set<String> listAlbuns = new HashSet<>();

                    // Sorting by album name and then album id keeps the rows of one album next to
                    // each other. The run-counting loop below depends on this: if one album's rows
                    // were not adjacent, it would be counted in separate runs and the later run
                    // would overwrite the earlier count.
                    Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId)),
                            new String[]{MediaStore.Audio.Media.ALBUM_ID},
                            "is_music AND duration >= "+ minSecsMusicActive + AppUtils.buildExcludeFilter(context, false),
                            null,
                            MediaStore.Audio.Media.ALBUM + " ASC, " + MediaStore.Audio.Media.ALBUM_ID + " ASC");


                    //Crio map com cada album e a quantidade de musicas


                    if (cursor != null && cursor.getCount() == 0) {
                        cursor.close();
                        albumCount = 0;
                        return;
                    }
                    // A null cursor does not reach the empty check above. It throws here instead,
                    // and the catch below sets albumCount to 0.
                    cursor.moveToFirst();
                    // The genre cursor is grouped by consecutive runs of the same album id. An id
                    // of 7, 7, 9 gives {7: "2", 9: "1"}. If the genre has no rows, the cursor is
                    // closed, albumCount is set to 0, and the list shows nothing.
                    String prevAlbumId = cursor.getString(0);
                    int count = 0;

                    for (int pos = 0; pos <= cursor.getCount() - 1; ++pos)
                    {
                        cursor.moveToPosition(pos);
                        if (!prevAlbumId.equals(cursor.getString(0)))
                        {
                            albumSongCounts.put(prevAlbumId, String.valueOf(count));

                            listAlbuns.add(prevAlbumId);

                            prevAlbumId = cursor.getString(0);
                            count = 0;
                        }
                        count++;
                    }

                    // The last run never meets a change of id inside the loop, so it is stored
                    // after the loop ends.
                    albumSongCounts.put(prevAlbumId, String.valueOf(count));
                    listAlbuns.add(prevAlbumId);

                    cursor.close();

                    String[] projection = new String[]{MediaStore.Audio.Albums._ID,
                            MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST,
                            MediaStore.Audio.Albums.ALBUM_ART,
                            MediaStore.Audio.Albums.NUMBER_OF_SONGS
                    };

                    // Fetches the albums found above by id. The counts shown on the cards come
                    // from albumSongCounts, not from NUMBER_OF_SONGS, so they cover only the
                    // genre's songs.
                    selection = MediaStore.Audio.Albums._ID + " in (" + TextUtils.join(",", listAlbuns) + ")";

                    cursorMusicas = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Audio.Albums.ALBUM);
                    cursorVideos = null;
                }
                else//Videos
                {
                    // Genre video path. Videos are read with only the duration and exclude
                    // filters, ordered by album so the grouping loop further down can count each
                    // album in one pass.
                    String[] projection2 = new String[]{
                            MediaStore.Video.Media.ALBUM,
                            MediaStore.Video.Media.ARTIST,
                            MediaStore.Video.Media.DATA,
                    };
                    selection = "duration >= " + minSecsMusicActive + AppUtils.buildExcludeFilter(context, true);
                    if (settings.isShowVideoFiles()) {
                        cursorVideos = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                projection2,
                                selection ,
                                null,
                                MediaStore.Video.Media.ALBUM + " ASC");
                    } else {
                        cursorVideos = null;
                    }

                    cursorMusicas = null;
                }
            }
            catch (Exception e)
            {
                albumCount = 0;
                return;
            }
        }
        else if (artistId != null)
        {
            // Artist audio path. It reads the artist's own album table, which supplies
            // NUMBER_OF_SONGS_FOR_ARTIST for the per-artist count shown on each card.
            if(artistId.startsWith("v") == false )//Musicas
            {
                String projection[];
                // From API 29 the album id is projected as ALBUM_ID. The row loop below chooses
                // the same column under the same condition, so the two checks must change
                // together.
                if (Build.VERSION.SDK_INT >= 29) {
                    projection = new String[]{MediaStore.Audio.Albums.ALBUM_ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST};
                }
                else
                {
                    projection = new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST};
                }
                cursorMusicas = context.getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artistId)),
                        projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
                cursorVideos = null;
            }
            else//Videos
            {
                String selection = "duration >= " + minSecsMusicActive  + " and COALESCE(artist,'') = ?"
                        + AppUtils.buildExcludeFilter(context, true);
                // The same "v"-stripping as in getAlbumIds, so both methods match the same videos
                // for an artist.
                String[] selectionArgs = new String[]{artistId.substring(1, artistId.length())} ;

                if (settings.isShowVideoFiles()) {
                    cursorVideos = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Media.ALBUM,
                                    MediaStore.Video.Media.ARTIST,
                                    MediaStore.Video.Media.DATA
                            }, selection, selectionArgs, MediaStore.Video.Media.ALBUM + " ASC");
                } else {
                    cursorVideos = null;
                }

                cursorMusicas = null;
            }
        }
        else
        {
            // Library path: every audio album, plus every video that passes the duration and
            // exclude filters when video files are shown.
            String projection1[] = {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS};

            cursorMusicas = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    projection1, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");

            String[] projection2 = new String[]{
                    MediaStore.Video.Media.ALBUM,
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.DATA,
            };
            String selection2 = "duration >= "+minSecsMusicActive
                    + AppUtils.buildExcludeFilter(context, true);

            if(settings.isShowVideoFiles()) {
                cursorVideos = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection2,
                        selection2,
                        null,
                        MediaStore.Video.Media.ALBUM + " ASC");
            } else{
                cursorVideos = null;
            }
        }

        //Recupero os albuns
        try {
            // Rebuilt from scratch here. If this try fails partway, albumItems may hold some rows,
            // but the catch sets albumCount to 0, so no card is shown.
            albumItems = new ArrayList();

            if(cursorMusicas != null)
            {
                int posicao = 0;

                while (posicao <= cursorMusicas.getCount()-1) {
                    cursorMusicas.moveToPosition(posicao);

                    int idColumn;

                    // Must match the projection chosen above, because ALBUM_ID is only projected
                    // in the API 29+ artist query.
                    if(Build.VERSION.SDK_INT >= 29 && artistId != null){
                        idColumn = cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID);
                    } else{
                        idColumn = cursorMusicas.getColumnIndex(MediaStore.Audio.Albums._ID);
                    }

                    // From API 30 on, albums without an id are skipped
                    if (cursorMusicas.getString(idColumn) != null || Build.VERSION.SDK_INT < 30)
                    {
                        // Names pass through albumNameOrDefault and artistNameOrDefault.
                        // ART_URL_FOR_VIDEO is empty for audio rows, whose artwork comes from
                        // album_art instead.
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("album", AppUtils.albumNameOrDefault(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.ALBUM)), context));
                        temp.put("_id", cursorMusicas.getString(idColumn));
                        temp.put("artist", AppUtils.artistNameOrDefault(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.ARTIST)), context));
                        temp.put("album_art", cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)));
                        temp.put("ART_URL_FOR_VIDEO", "");
                        if(artistId != null)
                            temp.put("numsongs_by_artist", cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST)));
                        else
                            temp.put("numsongs", cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));

                        albumItems.add(temp);
                    }

                    posicao = posicao + 1;
                }

            }

            // Videos are grouped by album; each group is added when the album changes or the cursor ends
            if (cursorVideos != null && cursorVideos.getCount() > 0) {

                String last = "";
                String lastPath = "";
                String prevAlbumId = "";
                String prevArtistId = "";

                int numsongs = 0;

                HashMap<String, String> temp;

                // Runs one step past the last row (testes == getCount) to flush the final group.
                // On that step the cursor stays on the last row, and endOfResultSet forces the
                // else branch. Trace for albums A, A, B: steps 0 and 1 count A up to 2; step 2
                // emits A with 2 and starts B at 1; step 3 emits B with 1.
                for (int testes = 0; testes <= cursorVideos.getCount(); testes++)
                {
                    Boolean endOfResultSet = testes == cursorVideos.getCount();

                    if(!endOfResultSet)
                    {
                        cursorVideos.moveToPosition(testes);
                    }

                    String album = cursorVideos.getString(cursorVideos.getColumnIndex(MediaStore.Video.Media.ALBUM));

                    // A video with no album becomes "", so all such videos fall into one group,
                    // and its name is resolved by albumNameOrDefault.
                    if(album == null){album = "";}

                    String artist = cursorVideos.getString(cursorVideos.getColumnIndex(MediaStore.Video.Media.ARTIST));

                    if (testes == 0)
                    {
                        last = album;
                    }

                    if (album.equals(last) && !endOfResultSet)
                    {
                        numsongs++;

                    }
                    else
                    {

                        // The emitted row describes the previous group. prevAlbumId holds the
                        // album name, so the id becomes "v" plus that name. lastPath is the file
                        // of the group's last video, which bindAlbum passes to the artwork loader.
                        temp = new HashMap<String, String>();
                        temp.put("album", AppUtils.albumNameOrDefault(prevAlbumId, context));
                        temp.put("_id", "v" + prevAlbumId);
                        temp.put("artist", AppUtils.artistNameOrDefault(prevArtistId, context));
                        temp.put("album_art", "");
                        temp.put("ART_URL_FOR_VIDEO", lastPath);

                        // The count goes where bindAlbum looks for it: numsongs_by_artist in
                        // artist views, albumSongCounts in genre views, and numsongs otherwise.
                        if(artistId != null) {
                            temp.put("numsongs_by_artist", String.valueOf(numsongs));
                        }
                        else if (genreId !=null)
                        {
                            albumSongCounts.put("v"+prevAlbumId,String.valueOf(numsongs));
                        }
                        else
                        {
                            temp.put("numsongs", String.valueOf(numsongs));
                        }

                        albumItems.add(temp);
                        last = album;
                        numsongs = 1;

                    }

                    // Updated after the emit check, so at the time of an emit these still describe
                    // the last row of the group being closed.
                    lastPath = cursorVideos.getString(cursorVideos.getColumnIndex(MediaStore.Video.Media.DATA));
                    prevArtistId = artist;
                    prevAlbumId = album;

                }
            }

            try {
                // Sorts with a comparator over the column returned by AppUtils.getSortColumn, then
                // reverses the list when the InverseForAlbun setting reads true. Boolean.valueOf
                // turns a missing setting into false. A failed sort is only logged, and the
                // unsorted list is kept.
                Collections.sort(albumItems, new AppUtils.SortComparator(AppUtils.getSortColumn(database, 2), false));

                Boolean reverse = Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForAlbun));

                if (reverse)
                {
                    albumItems = AppUtils.reverseList(albumItems);
                }
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }

            // Set only after sorting, so getItemCount and the rows agree from the first bind.
            albumCount = albumItems.size();
            imageWidth = (int) this.context.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);

        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
            albumCount = 0;
        } finally {
            // Closing in finally covers both the normal path and the exception path.
            if (cursorMusicas != null) {
                cursorMusicas.close();
            }

            if (cursorVideos != null) {
                cursorVideos.close();
            }
        }

    }

    /**
     * Turns one card id into the ids of its playable items. Audio ids select music tracks by
     * album_id, plus artist_id in artist views. "v" ids select videos whose album name, and in
     * artist views whose artist name, equal the text after "v", and those ids come back
     * "v"-prefixed. It runs on performAction's background thread, which is why the toast is posted
     * to the UI thread. It returns an empty list, never null, for a missing id, no rows, hidden
     * videos or any exception.
     */
    private ArrayList getSongIdsForAlbum(String IdAlbum)
    {

        if(IdAlbum == null || IdAlbum.equals("")) {
            try {
                // Records the current card count as a crash key before the empty-id error is
                // logged. A failure to set the key is ignored.
                FirebaseCrashlytics.getInstance().setCustomKey("qtdeItens",String.valueOf(albumCount));
            } catch (Exception e) {
                // the custom key is only extra crash information
            }

            app.helpers.AppUtils.logError(true, new Exception("Null id Album") , context);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toaster.error(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
                }
            });
            return new ArrayList<String>();
        }

        try {
            String[] projection = {
                    MediaStore.Audio.Media._ID
            };

            String[] selectionArgs;
            String selection;

            Cursor cursor;

            String minSecsMusicActive = settings.getMinSecsMusic(context);

            Boolean isVideo = IdAlbum.startsWith("v");

            if(!isVideo)
            {

                selectionArgs = new String[]{IdAlbum};
                selection = "is_music AND duration >= " + minSecsMusicActive + " and album_id = ?";


                if (artistId != null) {
                    // The argument order must follow the ? placeholders: album id first, then
                    // artist id.
                    selectionArgs = new String[]{IdAlbum, artistId};
                    selection += " and artist_id = ?";
                }
                selection += AppUtils.buildExcludeFilter(context, false);

                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");


            }
            else
            {

                selection = "duration >= " + minSecsMusicActive + " and COALESCE(album,'') = ?";
                selectionArgs = new String[]{IdAlbum.substring(1, IdAlbum.length()) };

                if (artistId != null) {
                    selectionArgs = new String[]{IdAlbum.substring(1, IdAlbum.length()),
                            artistId.substring(1, artistId.length())};
                    selection += " and COALESCE(artist,'') = ?";
                }
                // The exclude filter is appended last, after any artist clause, in both branches.
                selection += AppUtils.buildExcludeFilter(context, true);

                if (settings.isShowVideoFiles()) {
                    cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Video.Media.DISPLAY_NAME + " ASC");
                } else {
                    cursor = null;
                }

            }


            // An empty result closes the cursor and returns an empty list. Callers then add
            // nothing, or show the no-playlist toast.
            if(cursor == null || cursor.getCount() == 0)
            {
                if (cursor != null) {
                    cursor.close();
                }
                return new ArrayList<String>();
            }
            else
            {
                ArrayList albums = new ArrayList();
                try {
                    for (int n = 0; n < cursor.getCount(); ++n) {

                        cursor.moveToPosition(n);
                        if(isVideo == false)
                        {albums.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));}
                        else
                        {albums.add("v"+cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));}
                    }
                } finally {
                    cursor.close();
                }
                return albums;
            }


        } catch (Exception e) {

            app.helpers.AppUtils.logError(true, e, context);

            return new ArrayList<String>();
        }
    }

    @Override
    public int getItemCount() {
        // Unboxes albumCount, which the constructor sets on each exit path shown in its try and
        // catch blocks.
        return albumCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
        bindAlbum(holder, i);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a root view. Any parent it reports is removed before it is
        // wrapped in a holder, since RecyclerView attaches the view itself.
        View albumRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tab_albuns, null);

        try {
            ViewGroup parent2 = (ViewGroup) albumRow.getParent();
            if (parent2 != null) {
                parent2.removeView(albumRow);
            }
        } catch (Exception e) {
        }

        return new AlbumViewHolder(albumRow);
    }

    /*
     ***********************************************************************************************
     * VIEW HOLDER ALBUNS FRAGMENT
     ***********************************************************************************************
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView coverImage;
        private final TextView titleView;
        private final TextView artistView;
        private final TextView songCountView;
        private final ImageView optionsIcon;
        private final CarvalhoCardView cardView;
        /**
         * Set on each bind by bindAlbum, so the click, long-press and menu handlers act on the row
         * currently shown rather than on the row the holder first showed.
         */
        private String albumId;
        private View itemView;
        /**
         * Set when a replaced image starts loading and cleared by the first onDone, so the result
         * is handled once per change.
         */
        private Boolean imageChanged = false;

        public AlbumViewHolder(View view) {
            super(view);

            itemView = view;

            // Taps within 2000 ms of a started action are dropped. In selection mode a tap toggles
            // this card. Otherwise it opens the track list for this album, passing the cover's tag
            // as the image path and the artist or genre context, so the next screen knows where it
            // was opened from.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    long now = System.currentTimeMillis();
                    if (now - lastClickTime <= 2000)
                    {
                        return;
                    }


                    if(selectionMode)
                    {
                        // String.valueOf turns a missing tag into the text "null", which is what
                        // gets stored as the artwork then.
                        toggleSelection(getAlbumId(), String.valueOf(getCoverImage().getTag()));
                    }
                    else
                    {
                        Intent nextScreen = new Intent(activity, tabMusicasAsActivity.class);

                        nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.idAlbum.name(), getAlbumId());
                        nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.WidthImage.name(), imageWidth);

                        nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), String.valueOf(getCoverImage().getTag()));
                        nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.AlbumName) + ": " +getTitleView().getText());
                        nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getArtistView().getText());


                        if (artistId != null) {
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.IdArtista.name(), artistId);
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.NomeArtista.name(), artistName);
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), getTitleView().getText());
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Artists.name());
                        } else if (genreId != null) {
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.IdGenero.name(), genreId);
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.NomeGenero.name(), genreName);
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), getTitleView().getText());
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Generos.name());
                        } else {
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Albuns.name());
                            nextScreen.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), getTitleView().getText());
                        }

                        // The card and the cover are shared elements, paired with transition names
                        // from string resources. The target layout must use the same names for the
                        // transition to run.
                        Pair<View, String> pair1 = Pair.create((View) getCardView(), context.getString(R.string.link_toMusics)); //The CardView
                        Pair<View, String> pair4 = Pair.create((View) getCoverImage(), context.getString(R.string.link_toMusics2));


                        ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation(activity, pair1, pair4);

                        context.startActivity(nextScreen, options.toBundle());

                    }

                }
            });


            // Always enters selection mode, but only the first long press creates the bar, clears
            // the selection and tells the fragment. Later long presses only toggle their own card.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectionMode = true;
                    if (actionMode == null) {
                        selectedItems = new ArrayList();
                        actionMode = activity.startActionMode(actionModeCallback);

                        fragment.refreshVisibleItems();

                        fragment.onVisible(false);


                    }

                    try {
                        // Works only when the fragment sits in tabAlbunsAsActivity. Elsewhere the
                        // cast throws, the exception is ignored and the button stays as it is.
                        tabBarView = ((tabAlbunsAsActivity) fragment.getActivity()).btnPlayAll;
                        tabBarView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }

                    try
                    {
                        if(fragment.playAllButton != null)
                        {
                            fragment.playAllButton.hide();
                        }
                    }
                    catch (Exception excptPlayAllButton)
                    {
                        app.helpers.AppUtils.logError(true, excptPlayAllButton, context);
                    }


                    toggleSelection(getAlbumId(), String.valueOf(getCoverImage().getTag()));
                    return true;


                }
            });

            coverImage = (SimpleDraweeView)view.findViewById(
                    R.id.fragment_albuns_card_view_img_album);

            cardView = (CarvalhoCardView) view.findViewById(
                    R.id.fragment_albuns_card_view_card_view);

            // A non-zero AppUtils.adCountA is used as a colour resource id for the card
            // background, with the card made fully opaque.
            if(AppUtils.adCountA != 0)
            {
                cardView.setAlpha(1.0f);
                cardView.setBackgroundColor(activity.getResources().getColor(AppUtils.adCountA));
            }

            titleView = (TextView)view.findViewById(
                    R.id.fragment_albuns_card_view_album_name);

            artistView = (TextView)view.findViewById(
                    R.id.fragment_albuns_card_view_album_autor);

            songCountView = (TextView)view.findViewById(
                    R.id.fragment_albuns_card_view_album_qtdemusicas);

            albumId = null;

            optionsIcon = (ImageView)view.findViewById(
                    R.id.fragment_albuns_card_view_options_icon);

            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In selection mode the dots icon shows a checkbox, so tapping it toggles the
                    // card like a tap on the card does.
                    if(selectionMode)
                    {
                        toggleSelection(getAlbumId(), String.valueOf(getCoverImage().getTag()));
                    }
                    else
                    {
                        PopupMenu popup = new PopupMenu(context, v);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Guards against a menu click arriving when the adapter has no
                                // context. The click is treated as handled and nothing runs.
                                if (context == null) {
                                    return true;
                                }

                                switch (item.getItemId()) {
                                    case R.id.menu_options_file_play:
                                        getOuter().performAction(AlbumAction.PlayItemDontShowFullPlayer, getAlbumId(), String.valueOf(getCoverImage().getTag()));
                                        return true;
                                    case R.id.menu_options_file_add_playlist:
                                        getOuter().performAction(AlbumAction.AddToPlaylist, getAlbumId(), String.valueOf(getCoverImage().getTag()));
                                        return true;
                                    case R.id.menu_options_file_add_fila:
                                        getOuter().performAction(AlbumAction.AddToQueue, getAlbumId(), String.valueOf(getCoverImage().getTag()));
                                        return true;
                                    case R.id.menu_options_file_edit_img:

                                        // Stored so setAlbumImage can send a picked image back to
                                        // this card. The picker's callback below also calls
                                        // replaceCoverImage directly.
                                        currentHolder = AlbumViewHolder.this;
                                        new ImagePickerDialog().showFromAlbums(fragment,
                                                    getTitleView().getText().toString(),
                                                    getArtistView().getText().toString(),
                                                    null,
                                                    new ImagePickerDialog.PathCallback() {
                                                        @Override
                                                        public void onPathSelected(String path) {
                                                            replaceCoverImage(path);
                                                        }
                                                    }
                                            );
                                        return true;
                                    default:
                                        return false;
                                }

                            }

                        });

                        popup.inflate(R.menu.menu_options_file);

                        // The shared file menu has the edit-image entry, which is made visible for
                        // album cards here.
                        popup.getMenu().findItem(R.id.menu_options_file_edit_img).setVisible(true);

                        app.helpers.AppUtils.forceShowMenuIcons(popup);

                        // Tints every menu icon with the accent colour. SRC_IN keeps each icon's
                        // shape and replaces its colour.
                        for (int i = 0; i < popup.getMenu().size(); i++)
                        {
                            if (popup.getMenu().getItem(i).getIcon() != null) {
                                popup.getMenu().getItem(i).getIcon().setColorFilter(activity.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                            }
                        }
                        try {
                            popup.show();//showing popup menu
                        } catch (Exception exception) {
                        }
                    }


                }
            });


        }

        /**
         * A stored entry with this card's adapter position is removed; otherwise a map with the
         * album id, the position and the artwork tag is added. The bar title shows the new count,
         * for example "3". It relies on actionMode having been started by the long press that
         * turned selection mode on.
         */
        private void toggleSelection(String idItem, String artWorkUrl)
        {
            int index = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), ItemKey.PositionInAdapter.name());

            if (index != -1) {
                selectedItems.remove(index);
            } else {
                HashMap hm = new HashMap<>();
                hm.put(ItemKey.IDItem.name(), idItem);
                hm.put(ItemKey.PositionInAdapter.name(), String.valueOf(getAdapterPosition()));
                hm.put(ItemKey.ArtWorkUrl.name(), artWorkUrl);
                selectedItems.add(hm);
            }

            actionMode.setTitle(String.valueOf(selectedItems.size()));

            updateSelectionIcon();

        }

        /**
         * Moves the chosen image to a file named ALB_HD_ plus the album id in the app's external
         * files directory, deleting any older file of that name first, then loads it into the
         * cover. The cover's tag becomes the new path only when loading succeeds. On failure the
         * renamed file is deleted and the tag is cleared, so the track list is not handed a path
         * that failed to load.
         */
        private void replaceCoverImage(String imgURL)
        {
            try {

                File from = new File(imgURL);//pega o caminho do arquivo

                File to = new File(context.getExternalFilesDir(null), "ALB_HD_" + getAlbumId());

                if (to.exists()) {
                    to.delete();//deleta a imagem original
                }
                if (from.renameTo(to))//renomeia o arquivo da imagem selecionada
                {//Sucesso
                    final String finalRenamedPath = to.getPath();
                    imageChanged = true;

                    imageLoader.trimMemory(ImageLoader.ImageEvent.ChangeImage);

                    imageLoader.loadFileSquare(finalRenamedPath, imageWidth, getCoverImage(), 50, -1, R.drawable.cd72dp, new ImageLoader.ImageCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {

                        }

                        @Override
                        public void onSuccessWithPath(Bitmap bitmap, String path) {

                        }

                        @Override
                        public void onDone(Boolean success) {
                            // Runs the success or failure handling once per replaced image. Any
                            // later onDone for the same change returns early.
                            if (!imageChanged) return;
                            imageChanged = false;

                            if (success) {
                                getCoverImage().setTag(finalRenamedPath);
                                Toaster.success(context, context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_SHORT).show();
                                // Success also gives the ad helper a chance to run, with
                                // OutraAcaoComAds as the action.
                                AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.OutraAcaoComAds);
                            } else {
                                File failedFile = new File(finalRenamedPath);
                                if (failedFile.exists()) failedFile.delete();
                                getCoverImage().setTag("");
                                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgURL);
                                FirebaseCrashlytics.getInstance().setCustomKey("getIdAlbum()", getAlbumId());
                                app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                            }
                        }
                    }, true);




                } else {//Erro
                    Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();

                    FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgURL);
                    FirebaseCrashlytics.getInstance().setCustomKey("getIdAlbum()", getAlbumId());
                    app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);

                }

                // After a successful rename the source path no longer exists, so this only removes
                // the picked file when the rename failed.
                from.delete();//deleta a imagem que não foi utilizada


            } catch (Exception ed) {

                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgURL);
                FirebaseCrashlytics.getInstance().setCustomKey("getIdAlbum()", getAlbumId());

                app.helpers.AppUtils.logError(true, ed, context);

                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();

            }


        }

        public CarvalhoCardView getCardView() {
            return cardView;
        }

        public String getAlbumId() {
            return albumId;
        }
        public TextView getSongCountView() {
            return songCountView;
        }
        public TextView getArtistView() {
            return artistView;
        }
        public SimpleDraweeView getCoverImage() {
            return coverImage;
        }
        public TextView getTitleView() {
            return titleView;
        }
        public void setAlbumId(String idAlbum) { this.albumId = idAlbum; }

        /**
         * Chooses among three looks: a checked box for a selected card in selection mode, an empty
         * box for an unselected one, and the tinted dots icon outside selection mode. The view's
         * selected state follows the checked state.
         */
        public void updateSelectionIcon()
        {
            int index = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), ItemKey.PositionInAdapter.name());

            Drawable icon;
            boolean itemIsSelected = (index != -1);

            if(itemIsSelected && selectionMode)
            {
                icon = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_31dp);
                optionsIcon.setImageDrawable(icon);

                itemView.setSelected(true);
            }
            else if (!itemIsSelected && selectionMode)
            {
                icon = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_31dp);
                optionsIcon.setImageDrawable(icon);
                itemView.setSelected(false);
            }
            else
            {
                icon = ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow);
                optionsIcon.setImageDrawable(icon);
                // Outside selection mode the dots icon is tinted with AppUtils.adCountB.
                optionsIcon.setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));

                itemView.setSelected(false);
            }


        }

        /**
         * Used inside anonymous listeners, where this refers to the listener, to reach the
         * adapter's performAction.
         */
        final AlbumsAdapter getOuter() {
            return AlbumsAdapter.this;
        }

    }

    /*
    **********************************************************************************************
    * DAQUI PRA BAIXO SÃO OS MÉTODOS DO ADAPTER
    **********************************************************************************************
    */

    //Método q vincula os componentes a ação
    public void bindAlbum (AlbumViewHolder holder, int i) {

        // The cover is dimmed to 0.8 alpha and first given an empty path with the cd72dp drawable.
        // The real artwork request comes at the end of this method.
        holder.getCoverImage().setAlpha(0.8f);

        imageLoader.loadFileSquare(
                "",
                imageWidth,
                holder.getCoverImage(),
                0,
                R.drawable.cd72dp,
                -1,
                null,
                false);

        String nameAlbum = (String)((HashMap)albumItems.get(i)).get("album");

        holder.getTitleView().setText(nameAlbum);
        holder.getTitleView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
        holder.getTitleView().setAlpha(AppUtils.alphaHigh);


        // In an artist view every card has the same artist, so the artist line is hidden.
        if(artistId != null)
        {
            holder.getArtistView().setVisibility(View.GONE);
        }
        else
        {
            String artistName = AppUtils.artistNameOrDefault((String)((HashMap)albumItems.get(i)).get("artist"),context);
            holder.getArtistView().setText(artistName);
            holder.getArtistView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder.getArtistView().setAlpha(AppUtils.alphaFactor);
            holder.getArtistView().setVisibility(View.VISIBLE);
        }

        String albumId = (String)((HashMap)albumItems.get(i)).get("_id");

        // Stored on the holder so the handlers set up in its constructor always use the id of the
        // row now bound.
        holder.setAlbumId(albumId);

        String numsongs;

        // The count is read from the same place the constructor wrote it. A genre view reads
        // albumSongCounts by id even though its audio rows also carry numsongs.
        if(artistId != null)
        {
            numsongs = (String)((HashMap)albumItems.get(i)).get("numsongs_by_artist");
        }
        else if (genreId !=null)
        {
            numsongs = (String)albumSongCounts.get(albumId);
        }
        else
        {
            numsongs = (String)((HashMap)albumItems.get(i)).get("numsongs");
        }

        // For example, a count of "12" followed by the translated songs word.
        String numMusicas = numsongs  + " " + context.getResources().getString(R.string.musicas);

        holder.getSongCountView().setText(numMusicas);
        holder.getSongCountView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
        holder.getSongCountView().setAlpha(AppUtils.alphaFactor);

        // Redrawn on each bind, because a reused holder may move between selected and unselected
        // positions.
        holder.updateSelectionIcon();

        try {
            final String VIDEO_ART_URL = (String) ((HashMap) albumItems.get(i)).get("ART_URL_FOR_VIDEO");
            final String albumArtPath = (String) ((HashMap) albumItems.get(i)).get("album_art");

            // Artwork is loaded asynchronously through the fragment's image cache. It receives the
            // album name and id, the video file path (empty for audio) and album_art (empty for
            // video), with cd72dp as the fallback drawable.
            fragment.getImageCache().loadImageAsync(ArtworkLoader.ArtworkType.imgAlbum, holder.getCoverImage(),
                    nameAlbum,
                    albumId, VIDEO_ART_URL, albumArtPath, null, R.drawable.cd72dp);

        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
        }

    }

    /**
     * Called with a picked image from outside the holder. Without a stored holder it shows an
     * error toast, unless the activity is missing or finishing.
     */
    public void setAlbumImage(String imgURL) {

        if(currentHolder == null)
        {
            if(activity != null && !activity.isFinishing())
            {
                Toaster.error(activity, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            currentHolder.replaceCoverImage(imgURL);
        }

    }

    /**
     * Entry point for the fragment's buttons, such as PlayAllButton. With no album id, actions
     * work on the selection or on the whole view.
     */
    public void runAction(AlbumAction action){
        performAction(action, null, null);
    }

    /**
     * Returns the upper-cased first letter of the album name at the position. For example, "abbey
     * road" gives "A", and an empty name gives "". Locale.US keeps the upper-casing independent of
     * the device language.
     */
    @Override
    public String getSectionName(int position) {
        try{
            String artistName = AppUtils.albumNameOrDefault((String)((HashMap)albumItems.get(position)).get("album"), context);

            if(artistName != null && !artistName.equals(""))
            {
                return artistName.substring(0,1).toUpperCase(Locale.US);
            }
            else {return "";}
        }
        catch (Exception e){
            app.helpers.AppUtils.logError(true, e, context);
            return "";
        }
    }

    public void clearAlbums(){
        // After this, performAction's library play-all skips its album loop, because it checks
        // albumItems for null.
        albumItems = null;
    }

    /**
     * PlayItem and PlayItemDontShowFullPlayer both play one album; the second starts the music
     * service without opening the full-screen player. The Selected variants act on selectedItems,
     * and the PlayAllButton variants act on the whole view.
     */
    public enum AlbumAction{
        PlayItem, PlayItemDontShowFullPlayer, PlaySelectedItens, PlaySelectedItensWithShuffle, AddToQueue, AddSelectedItensToQueue, AddToPlaylist, AddSelectedItensToPlaylist, PlayAllButton, PlayAllButtonWithShuffle
    }

    /**
     * Shared runner for every action. It drops calls within 2000 ms of the previous start, shows
     * the progress bar in the plain album tab, and then collects track ids on a background thread.
     * Each branch also records a recent entry for the album, artist or genre it played or queued.
     * The result is dispatched on the UI thread, and the contextual bar is closed afterwards.
     */
    private void performAction(final AlbumAction requestedAction ,final String idAlbum, final String artWorkUrl) {

        long now = System.currentTimeMillis();
        if (now - lastClickTime <= 2000)
        {
            return;
        }

        try {
            // The progress bar appears only in the plain album tab and never when the device runs
            // API level 24. A missing view is logged and the action goes on.
            if(artistId == null && genreId == null && activity != null && Build.VERSION.SDK_INT != 24)
            {
                View progressBar = activity.findViewById(R.id.activity_main_layout_principal_progressBar_scan);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            app.helpers.AppUtils.logError(true,e, context);
        }

        lastClickTime = System.currentTimeMillis();

        // Copied before the background thread starts, because onDestroyActionMode replaces
        // selectedItems on the UI thread while the task may still be reading it.
        final ArrayList selectedSnapshot = new ArrayList(selectedItems);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                ArrayList<String> idMusicas = new ArrayList<String>();
                if(requestedAction.equals(AlbumAction.PlaySelectedItens) || requestedAction.equals(AlbumAction.PlaySelectedItensWithShuffle)
                        || requestedAction.equals(AlbumAction.AddSelectedItensToQueue) || requestedAction.equals(AlbumAction.AddSelectedItensToPlaylist))
                {

                    // Selected albums are resolved one by one, and their track lists are appended
                    // in selection order.
                    ArrayList<String> albuns = AppUtils.extractColumn(selectedSnapshot, ItemKey.IDItem.name());

                    if (albuns != null && albuns.size() > 0) {
                        for (int i = 0; i < albuns.size(); i++) {
                            idMusicas.addAll(getSongIdsForAlbum(albuns.get(i)));
                            if (requestedAction.equals(AlbumAction.PlaySelectedItens) || requestedAction.equals(AlbumAction.PlaySelectedItensWithShuffle)
                                    || requestedAction.equals(AlbumAction.AddSelectedItensToQueue)) {
                                // Reads selectedSnapshot by the same index i as albuns. This relies
                                // on extractColumn returning one id per selected item in the same
                                // order.
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), (String) ((HashMap) selectedSnapshot.get(i)).get(ItemKey.IDItem.name()), (String) ((HashMap) selectedSnapshot.get(i)).get(ItemKey.ArtWorkUrl.name())); // Registrando na estatistica
                            }
                        }
                    }
                }
                else if(requestedAction.equals(AlbumAction.PlayAllButton) || requestedAction.equals(AlbumAction.PlayAllButtonWithShuffle))
                {
                    // In the plain album tab, play-all appends the tracks of each row in list
                    // order, so the sorted and possibly reversed list sets the play order.
                    if (genreId == null && artistId == null)//Executar tudo na tab de albuns
                    {
                        if(albumItems != null)
                        {
                            try {
                                for (int i = 0; i < albumItems.size(); i++) {
                                    idMusicas.addAll(getSongIdsForAlbum((String) ((HashMap) albumItems.get(i)).get("_id")));
                                }
                            }
                            catch (Exception e){
                                app.helpers.AppUtils.logError(true,e, context);
                            }
                        }
                    }
                    else//dentro de um artista ou  genero, joga a playlist toda
                    {
                        // Inside an artist or genre view, one query fetches all tracks at once.
                        // The recent entry goes to the artist, with its artwork, or to the genre.
                        idMusicas = getAlbumIds(genreId, artistId);
                        if (genreId == null && artistId != null)
                        {
                            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()), artistId, artistArtUrl);  // Registrando na estatistica
                        }
                        else if (genreId != null)
                        {
                            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()), genreId,null);  // Registrando na estatistica
                        }
                    }
                }
                else
                {
                    // Single-album actions get their id from the card's menu. Adding to a playlist
                    // records no recent entry.
                    idMusicas = getSongIdsForAlbum(idAlbum);

                    if(requestedAction.equals(AlbumAction.PlayItem) || requestedAction.equals(AlbumAction.PlayItemDontShowFullPlayer) || requestedAction.equals(AlbumAction.AddToQueue)) {
                        database.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), idAlbum, artWorkUrl);
                    }
                }

                // A null result (from getAlbumIds) and an empty one both lead to the no-playlist
                // toast.
                if (idMusicas != null && idMusicas.size() != 0) {

                    final ArrayList<String> listaIds = idMusicas;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            // Both playlist actions open the picker with the collected ids and
                            // then close the bar.
                            if(requestedAction.equals(AlbumAction.AddSelectedItensToPlaylist) || requestedAction.equals(AlbumAction.AddToPlaylist))
                            {
                                new PlaylistPickerDialog(context, listaIds, null);
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }

                            // Queue actions post a PlaybackCommand on the EventBus, carrying the
                            // ids and start position 0, without starting playback.
                            if(requestedAction.equals(AlbumAction.AddToQueue) || requestedAction.equals(AlbumAction.AddSelectedItensToQueue))
                            {
                                Bundle args = new Bundle();
                                args.putStringArrayList("lista_ids", listaIds);
                                args.putInt("position_clicked", 0);
                                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, args));

                            } else if (requestedAction.equals(AlbumAction.PlayItemDontShowFullPlayer)) {
                                Bundle args = new Bundle();
                                args.putStringArrayList("lista_ids", listaIds);
                                args.putInt("position_clicked", 0);
                                args.putString("_CallScreen_", "Albuns ponto 1");
                                // Starts the service with the new list as a fresh playlist,
                                // without opening the player screen.
                                AppUtils.startMusicService(context, args, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist , activity.getClass().getName(), AppUtils.SetAction.Add);
                                AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.NovaPlaylist);
                            } else if (requestedAction.equals(AlbumAction.PlayItem) || requestedAction.equals(AlbumAction.PlaySelectedItens) || requestedAction.equals(AlbumAction.PlaySelectedItensWithShuffle) || requestedAction.equals(AlbumAction.PlayAllButton) || requestedAction.equals(AlbumAction.PlayAllButtonWithShuffle)) {
                                Intent nextScreen = new Intent(context, FullScreenPlayerActivity.class);
                                nextScreen.putExtra("lista_ids", listaIds);

                                if(requestedAction.equals(AlbumAction.PlayAllButton) || requestedAction.equals(AlbumAction.PlayAllButtonWithShuffle)) {
                                    nextScreen.putExtra("_CallScreen_", "Albuns ponto 3");
                                }
                                else {
                                    nextScreen.putExtra("_CallScreen_", "Albuns ponto 2");
                                }

                                nextScreen.putExtra("position_clicked", 0);

                                // Shuffle starts from the middle of the list and asks the player
                                // to turn shuffle on. For example, 9 ids give a start position of
                                // 9 / 2 = 4.
                                if(requestedAction.equals(AlbumAction.PlayAllButtonWithShuffle) || requestedAction.equals(AlbumAction.PlaySelectedItensWithShuffle))
                                {
                                    nextScreen.putExtra("position_clicked", listaIds.size() / 2);
                                    nextScreen.putExtra("LigarShuffleNovaLista", true);
                                }

                                context.startActivity(nextScreen);
                                AppUtils.showAdIfAllowed(activity, -1, AppUtils.AdAction.NovaPlaylist);
                            }


                            // Runs after any successful dispatch; for playlist actions the bar was
                            // already asked to finish above.
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }

                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toaster.error(context, R.string.msg_no_playlist, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clears the stamp, so new taps are accepted as soon as the work ends, even within
                // the two seconds.
                lastClickTime = 0L;
                try {
                    if (artistId == null && genreId == null && activity != null) {
                        activity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    app.helpers.AppUtils.logError(true, e, context);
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
    }

}
