/*
 * Searches the device's MediaStore for a text and shows the matches as one list of albums,
 * artists, folders and songs, each group led by a header row, with ad slots placed by AppUtils
 * helpers. The constructor runs every query up front and stores each row as a HashMap whose TYPE
 * marks a header (T1 to T4) or a song, album, artist or folder (C1 to C4). onBindViewHolder maps
 * adapter positions back to row indexes and fills a SearchViewHolder, whose click and menu
 * handlers play, queue, open, edit, delete or re-image the item. Album, artist and folder actions
 * become song id lists through the getSongIdsIn queries, and video items carry a "v" prefix
 * throughout.
 */
package search;

import app.billing.AppPreferences;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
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
import app.folder.PathUtils;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Multimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import toast.Toaster;
import ringtone.RingtoneSetter;
import org.greenrobot.eventbus.EventBus;

/**
 * Raw-typed adapter because it serves two holder kinds: ItemViewHolder for ad slots and
 * SearchViewHolder for result rows. Both come from getItemViewType, so the ad helpers in AppUtils
 * and this class must agree on which positions are ads. The section order built by the constructor
 * is albums, artists, folders, then songs, and rows keeps that order for the adapter's whole life
 * apart from removeItem.
 */
public class SearchAdapter extends RecyclerView.Adapter {

    private ImageLoader imageLoader;
    private Context context;
    private TagEditorDialog metadataEditor;

    private FragmentActivity fragment;
    /**
     * Public and handed to every AppUtils ad helper together with minColumns and maxColumns.
     * Nothing in this class assigns it, so whatever the caller puts here decides where ad slots
     * fall and how adapter positions map back to rows.
     */
    public ArrayList adPositions;

    /**
     * Pixel size read once from a dimension resource; it is passed to every image load and also
     * sent as the WidthImage extra to the detail screens, so both sides size covers the same way.
     */
    private int imageWidth;
    private AppPreferences settings;
    private MusicDatabase database;

    /**
     * Adapter item total: rows plus the ad slots counted at the end of the constructor. It stays 0
     * when the query is empty or finds nothing, and removeItem lowers it by one per removed row
     * without recounting ads.
     */
    private Integer count = 0;
    /**
     * Maps each matching audio folder path to the album ids of its files; the linked multimap
     * keeps insertion order and drops repeated path and album pairs. It is filled only during the
     * folder search and is passed to loadFolderArt for folders that have no stored art.
     */
    private Multimap<String, String> pathAlbumMap;
    /**
     * Every row shown, in display order, as HashMap<String, String>; header rows hold only TYPE.
     * Row indexes differ from adapter positions whenever ad slots precede a row.
     */
    private ArrayList rows;
    /**
     * Song ids in the same order as the C1 rows: audio ids first, then video ids with a "v"
     * prefix. performAction copies it as the play list and finds the clicked song's index in it.
     */
    private ArrayList songIds;

    /**
     * Both bounds go unchanged into every AppUtils ad helper (counting, type lookup, index
     * mapping, filling), so changing either one moves the ad slots and the position mapping
     * together.
     */
    private static int minColumns = 5;
    private static int maxColumns = 8;

    // Holder whose image is being edited; used by updateImage.
    private SearchViewHolder pendingHolder;

    /**
     * Builds the whole result list synchronously on the calling thread: every MediaStore query
     * below runs inside the constructor. load is the search text. A null load throws on trim,
     * which is swallowed, and then fails the null check, so the adapter ends up with no rows and
     * count 0, the same as for an empty or blank text.
     */
    public SearchAdapter(Context context, FragmentActivity fragment, String load) {

        this.context = context;
        this.fragment = fragment;
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        imageWidth = (int) context.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);

        settings = AppPreferences.getInstance(context);
        database = MusicDatabase.getInstance(context.getApplicationContext());

        rows = new ArrayList<HashMap<String, String>>();
        ArrayList Contadores = new ArrayList<HashMap<String, String>>(); // albums
        ArrayList Contadores2 = new ArrayList<HashMap<String, String>>(); // artists
        ArrayList TitulosConteudo = new ArrayList<HashMap<String, String>>(); // tracks
        ArrayList TitulosConteudo4 = new ArrayList<HashMap<String, String>>(); // folders
        songIds = new ArrayList();

        // The minimum-duration setting comes back as a String and is pasted straight into every
        // where clause as "DURATION >= value", so it must be a plain number for the SQL to parse.
        String minimoSegundosMusicas = settings.getMinSecsMusic(context);

        try {
            load = load.trim();
        } catch (Exception ignored) {
        }

        // Everything below depends on a non-blank term; a blank search leaves rows empty and count
        // at 0.
        if (load != null && !load.equals("")) {

            //region ALBUNS

            //Varrendo todos os albuns
            String[] albunsColumns = {
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums._ID};

            Cursor albumCursor;
            // Case-insensitive containment: both columns are upper-cased in SQL and the argument
            // is upper-cased with Locale.US and wrapped in %, so the term "beat" becomes "%BEAT%"
            // and matches an album "Upbeat" or an artist "The Beatles". The term is bound as an
            // argument, not pasted into the clause.
            String albumWhereClause = " (UPPER(" + MediaStore.Audio.Albums.ALBUM + ") like ? OR UPPER(" + MediaStore.Audio.Albums.ARTIST + ") like ?)";
            String[] albumArguments = new String[]{
                    "%" + load.trim().toUpperCase(Locale.US) + "%",
                    "%" + load.trim().toUpperCase(Locale.US) + "%"};

            String classificacao = MediaStore.Audio.Albums.ALBUM + " ASC";

            albumCursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albunsColumns,
                    albumWhereClause, albumArguments, classificacao);

            if (albumCursor != null) {

                // The cursor is read by absolute position from 0 to getCount() - 1; an empty
                // cursor runs zero iterations.
                for (int i2 = 0; i2 <= albumCursor.getCount() - 1; i2++) {

                    albumCursor.moveToPosition(i2);

                    // On Android R and later an album row with a null _ID is skipped; on older
                    // versions every row is kept whatever its _ID.
                    if (albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID)) != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                        HashMap<String, String> temp = new HashMap<String, String>();

                        // Album row layout: TITULO1 album name, TITULO2 artist name (both replaced
                        // by defaults when missing), TITULO3 the MediaStore song count,
                        // ARTLIBRARY_ALBUM the stored art path and ID the numeric album id.
                        // onBindViewHolder reads C2 rows with exactly this layout.
                        temp.put("TITULO1", AppUtils.albumNameOrDefault(albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)), context));
                        temp.put("TITULO2", AppUtils.artistNameOrDefault(albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)), context));
                        temp.put("TITULO3", albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
                        temp.put("ARTLIBRARY_ALBUM", albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)));
                        temp.put("ID", albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
                        temp.put("TYPE", "C2");

                        Contadores.add(temp);
                    }

                }
            }

            if (albumCursor != null)
                albumCursor.close();

            //Varrendo todos os albuns em Videos
            String[] videoColumns = {
                    MediaStore.Video.Media.ALBUM,
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.DATA,
            };

            // Video albums have no MediaStore album table, so they are built from individual video
            // rows. The where clause keeps videos no shorter than the minimum duration whose album
            // or artist contains the term, plus the exclude filter for video paths.
            String whereStringsVideo2 = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + " AND" +
                    " (UPPER(" + MediaStore.Video.Media.ALBUM + ") like ? OR UPPER(" + MediaStore.Video.Media.ARTIST + ") like ?)" + AppUtils.buildExcludeFilter(context, true);

            String[] whereArgumentsValuesVideo2 = new String[]{
                    "%" + load.trim().toUpperCase(Locale.US) + "%",
                    "%" + load.trim().toUpperCase(Locale.US) + "%"};

            String classificacao2 = MediaStore.Video.Media.ALBUM + " ASC";

            Cursor videoAlbumCursor;
            if (settings.isShowVideoFiles()) {
                videoAlbumCursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns,
                        whereStringsVideo2, whereArgumentsValuesVideo2, classificacao2);
            } else {
                videoAlbumCursor = null;
            }

            // Groups consecutive rows with the same album name, which works because the cursor is
            // sorted by album. The loop runs one extra pass at i == getCount() to emit the last
            // group; on that pass the cursor is not moved, so it re-reads the last row and
            // finalizarCiclo forces the else branch. Example with albums A, A, B: pass 0 counts
            // A=1, pass 1 counts A=2, pass 2 sees B and emits (A, 2), pass 3 emits (B, 1). Null
            // names become "" so they group together.
            if (videoAlbumCursor != null && videoAlbumCursor.getCount() > 0) {
                String compararAlbumAtual = "";
                String compararAlbumAntesAtual = "";
                int nMusicAlbum = 0;
                int i = 0;
                String caminhoVideoImg = "";
                String compararAlbumArtista = ""; //para mostrar o nome do artista

                while (i <= videoAlbumCursor.getCount()) {
                    // Pick up each song
                    Boolean finalizarCiclo = i == videoAlbumCursor.getCount() ? true : false;

                    if (!finalizarCiclo)
                        videoAlbumCursor.moveToPosition(i);

                    String nomeAlbumAtual = videoAlbumCursor.getString(videoAlbumCursor.getColumnIndex(MediaStore.Video.Media.ALBUM));
                    if (nomeAlbumAtual == null)
                        nomeAlbumAtual = "";

                    //Salva o nome do artista da musica atual
                    String nomeArtistaAtual = videoAlbumCursor.getString(videoAlbumCursor.getColumnIndex(MediaStore.Video.Media.ARTIST));

                    if (i == 0) {
                        compararAlbumAtual = nomeAlbumAtual;
                    }

                    if (nomeAlbumAtual.equals(compararAlbumAtual) && finalizarCiclo == false) {
                        nMusicAlbum = nMusicAlbum + 1;//Se o proximo for igual ao atual aumenta o numero de musicas do album
                    } else {
                        // Each emitted group describes the previous album: its name, the artist
                        // and file path of its last video (the path serves as the cover source)
                        // and its count. The ID is "v" plus the album name, which
                        // getSongIdsInAlbum strips and matches against COALESCE(album, ''), so an
                        // empty album name still resolves.
                        HashMap<String, String> temp = new HashMap<String, String>();

                        temp.put("TITULO1", AppUtils.albumNameOrDefault(compararAlbumAntesAtual, context));
                        temp.put("TITULO2", AppUtils.artistNameOrDefault(compararAlbumArtista, context));
                        temp.put("TITULO3", String.valueOf(nMusicAlbum));
                        temp.put("ARTLIBRARY_ALBUM", caminhoVideoImg);
                        temp.put("ID", "v" + compararAlbumAntesAtual);
                        temp.put("TYPE", "C2");

                        Contadores.add(temp);

                        compararAlbumAtual = nomeAlbumAtual;
                        nMusicAlbum = 1;
                    }

                    //Salva o ultimo nome do album (ainda nao preenchido com o numero de musicas)
                    compararAlbumAntesAtual = nomeAlbumAtual;

                    //Salva o caminho da imagem da capa
                    caminhoVideoImg = videoAlbumCursor.getString(videoAlbumCursor.getColumnIndex(MediaStore.Video.Media.DATA));

                    compararAlbumArtista = nomeArtistaAtual;

                    i = i + 1;
                }
            }

            // Sorting happens only when video albums were added, merging them by TITULO1 into the
            // audio albums; otherwise the query's ALBUM ASC order stands. A sort failure is logged
            // and the list is used as is.
            try {
                if (videoAlbumCursor != null && videoAlbumCursor.getCount() > 0) {
                    Collections.sort(Contadores, new AppUtils.SortComparator("TITULO1", false));
                }
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
            if (videoAlbumCursor != null)
                videoAlbumCursor.close();


            //Passos para mostrar primeiro os albuns
            if (Contadores.size() > 0) {
                HashMap<String, String> temp2 = new HashMap<String, String>();
                temp2.put("TYPE", "T2");
                rows.add(temp2);
                rows.addAll(Contadores);
            }

            //endregion ALBUNS

            //region ARTISTAS

            String[] artistasColumns = {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS};

            Cursor artistCursor = null;

            //Varrendo todos os artistas
            if (!load.equals("")) {

                String artistasWhereClause = " (UPPER(" + MediaStore.Audio.Artists.ARTIST + ") like ?)";

                String[] artistasArguments = new String[]{
                        "%" + load.trim().toUpperCase(Locale.US) + "%"};

                String classificacao5 = MediaStore.Audio.Artists.ARTIST + " ASC";

                artistCursor = context.getContentResolver().query(
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistasColumns,
                        artistasWhereClause, artistasArguments, classificacao5);

            }
            if (artistCursor != null) {
                for (int i2 = 0; i2 <= artistCursor.getCount() - 1; i2++) {

                    artistCursor.moveToPosition(i2);

                    //Acessa todas as musicas deste artista para garantir que tem musicas filtradas corretamente
                    ArrayList songsInArtist = getSongIdsInArtist(artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                    if (songsInArtist.size() > 0) {

                        HashMap<String, String> temp = new HashMap<String, String>();

                        // Artist row layout differs from albums: TITULO2 is the song count,
                        // TITULO3 is empty and ARTLIBRARY_ALBUM is null, which onBindViewHolder
                        // hands to findArtistArt as the fallback source.
                        temp.put("TITULO1", AppUtils.artistNameOrDefault(artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)), context));
                        temp.put("TITULO2", String.valueOf(songsInArtist.size()));
                        temp.put("TITULO3", "");
                        temp.put("ARTLIBRARY_ALBUM", null);
                        temp.put("ID", artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                        temp.put("TYPE", "C3");

                        Contadores2.add(temp);
                    }

                }

            }

            if (artistCursor != null)
                artistCursor.close();

            //Varrendo todos os artistas em Videos
            String[] videoColumns3 = {
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.DATA,
            };

            // Same grouping as the video albums, keyed on artist and sorted by artist. Each
            // emitted row has ID "v" plus the artist name, which getSongIdsInArtist strips and
            // compares with COALESCE(artist, ''), and its art source is the path of the group's
            // last video.
            String whereStringsVideo3 = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + " AND " +
                    " (UPPER(" + MediaStore.Video.Media.ARTIST + ") like ?)" + AppUtils.buildExcludeFilter(context, true);

            String[] whereArgumentsValuesVideo3 = new String[]{
                    "%" + load.trim().toUpperCase(Locale.US) + "%"};

            String classificacao4 = MediaStore.Audio.Media.ARTIST + " ASC";

            Cursor videoArtistCursor;
            if (settings.isShowVideoFiles()) {
                videoArtistCursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns3,
                        whereStringsVideo3, whereArgumentsValuesVideo3, classificacao4);
            } else {
                videoArtistCursor = null;
            }

            if (videoArtistCursor != null && videoArtistCursor.getCount() > 0) {
                String compararArtistaAtual = "";
                String compararArtistaAntesAtual = "";
                int nMusicArtist = 0;
                int i = 0;
                String caminhoVideoImg = "";

                while (i <= videoArtistCursor.getCount()) {
                    // Pick up each song
                    Boolean finalizarCiclo = i == videoArtistCursor.getCount() ? true : false;

                    if (!finalizarCiclo)
                        videoArtistCursor.moveToPosition(i);

                    String nomeArtistaAtual = videoArtistCursor.getString(videoArtistCursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
                    if (nomeArtistaAtual == null)
                        nomeArtistaAtual = "";

                    if (i == 0) {
                        compararArtistaAtual = nomeArtistaAtual;
                    }

                    if (nomeArtistaAtual.equals(compararArtistaAtual) && finalizarCiclo == false) {
                        nMusicArtist = nMusicArtist + 1;//Se o proximo for igual ao atual aumenta o numero de musicas do artista
                    } else {
                        HashMap<String, String> temp = new HashMap<String, String>();

                        temp.put("TITULO1", AppUtils.artistNameOrDefault(compararArtistaAntesAtual, context));
                        temp.put("TITULO2", String.valueOf(nMusicArtist));
                        temp.put("TITULO3", "");
                        temp.put("ARTLIBRARY_ALBUM", caminhoVideoImg);
                        temp.put("ID", "v" + compararArtistaAntesAtual);
                        temp.put("TYPE", "C3");

                        Contadores2.add(temp);

                        compararArtistaAtual = nomeArtistaAtual;
                        nMusicArtist = 1;
                    }

                    //Salva o ultimo nome do artista (ainda nao preenchido com o numero de musicas)
                    compararArtistaAntesAtual = nomeArtistaAtual;

                    //Salva o caminho da imagem da capa
                    caminhoVideoImg = videoArtistCursor.getString(videoArtistCursor.getColumnIndex(MediaStore.Video.Media.DATA));

                    i = i + 1;
                }

            }

            // As with albums, a sort merges video artists into the audio ones only when video rows
            // exist; failures are logged and leave the order unchanged.
            try {
                if (videoArtistCursor != null && videoArtistCursor.getCount() > 0) {
                    Collections.sort(Contadores2, new AppUtils.SortComparator("TITULO1", false));
                }
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
            if (videoArtistCursor != null)
                videoArtistCursor.close();

            //Passos para mostrar primeiro os artistas
            if (Contadores2.size() > 0) {
                HashMap<String, String> temp3 = new HashMap<String, String>();
                temp3.put("TYPE", "T3");
                rows.add(temp3);
                rows.addAll(Contadores2);
            }


            //endregion ARTISTAS

            //region MUSICAS

            //Query da Musica
            String[] musicColumns = {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID,};

            // IS_MUSIC is used as a bare boolean test, so only rows flagged as music with non-zero
            // value pass, then the duration floor and the exclude filter for audio paths.
            String whereStrings = MediaStore.Audio.Media.IS_MUSIC + " AND " +
                    MediaStore.Audio.Media.DURATION + " >= " + minimoSegundosMusicas + AppUtils.buildExcludeFilter(context, false);

            Cursor cursor = null;

            //Varrendo todas as musicas
            if (!load.equals("")) {

                // Songs match on title or artist, not album; album hits appear in the album
                // section instead.
                whereStrings = whereStrings + " AND (UPPER(" + MediaStore.Audio.Media.TITLE + ") like ? OR UPPER(" + MediaStore.Audio.Media.ARTIST + ") like ?)";

                String[] whereArgumentsValues = new String[]{
                        "%" + load.trim().toUpperCase(Locale.US) + "%",
                        "%" + load.trim().toUpperCase(Locale.US) + "%"};

                String classificacao2b = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";

                cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicColumns,
                        whereStrings, whereArgumentsValues, classificacao2b);
            }
            if (cursor != null) {
                for (int i4 = 0; i4 <= cursor.getCount() - 1; i4++) {

                    cursor.moveToPosition(i4);
                    HashMap<String, String> temp = new HashMap<String, String>();

                    // Song row layout: TITULO1 title, TITULO2 artist, TITULO3 raw duration value
                    // formatted at bind time, CAMINHO_MUSICA the file path, plus album and artist
                    // ids and names used by the open-album and open-artist menu items.
                    temp.put("TITULO1", AppUtils.titleOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), context));
                    temp.put("TITULO2", AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), context));
                    temp.put("TITULO3", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    temp.put("CAMINHO_MUSICA", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                    temp.put("ID", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    temp.put("ALBUM_ID", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                    temp.put("ALBUM_NAME", AppUtils.albumNameOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), context));
                    temp.put("ARTIST_ID", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                    temp.put("ARTIST_NAME", AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), context));
                    temp.put("TYPE", "C1");

                    TitulosConteudo.add(temp);

                    //Popula com a lista da musica
                    songIds.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                }

            }

            //Fechar a consulta
            if (cursor != null)
                cursor.close();

            //Varrendo todas as musicas em Videos
            String[] videoColumns2 = {
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.ALBUM,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA
            };

            // Video songs are queried only when videos are enabled in settings; the clause has the
            // same duration and exclude rules as the video album search.
            String whereStringsVideo = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + AppUtils.buildExcludeFilter(context, true);
            Cursor cursor2;

            if (!load.equals("")) {

                whereStringsVideo = whereStringsVideo + " AND (UPPER(" + MediaStore.Video.Media.TITLE + ") like ? OR UPPER(" + MediaStore.Video.Media.ARTIST + ") like ?)";

                String[] whereArgumentsValuesVideo = new String[]{
                        "%" + load.trim().toUpperCase(Locale.US) + "%",
                        "%" + load.trim().toUpperCase(Locale.US) + "%"};

                String classificacao3 = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

                if (settings.isShowVideoFiles()) {
                    cursor2 = context.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns2,
                            whereStringsVideo, whereArgumentsValuesVideo, classificacao3);
                } else {
                    cursor2 = null;
                }
            } else {
                cursor2 = null;
            }

            if (cursor2 != null) {
                for (int i3 = 0; i3 <= cursor2.getCount() - 1; i3++) {

                    cursor2.moveToPosition(i3);
                    HashMap<String, String> temp = new HashMap<String, String>();

                    temp.put("TITULO1", AppUtils.titleOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.TITLE)), context));
                    temp.put("TITULO2", AppUtils.artistNameOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ARTIST)), context));
                    temp.put("TITULO3", cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.DURATION)));
                    temp.put("CAMINHO_MUSICA", cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.DATA)));
                    // Video ids get the "v" prefix so they cannot collide with audio ids. ALBUM_ID
                    // and ARTIST_ID hold the album and artist names, not numbers; the open-album
                    // and open-artist handlers prepend "v" to them to form the same ids the video
                    // album and artist rows use.
                    temp.put("ID", "v" + cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media._ID)));
                    temp.put("ALBUM_ID", cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ALBUM)));
                    temp.put("ALBUM_NAME", AppUtils.albumNameOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ALBUM)), context));
                    temp.put("ARTIST_ID", cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ARTIST)));
                    temp.put("ARTIST_NAME", AppUtils.artistNameOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ARTIST)), context));
                    temp.put("TYPE", "C1");

                    TitulosConteudo.add(temp);

                    //Popula com a lista da musica
                    songIds.add("v" + cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media._ID)));
                }
            }

            //Fechar a consulta
            if (cursor2 != null)
                cursor2.close();

            //endregion MUSICAS

            //region PASTAS

            pathAlbumMap = LinkedHashMultimap.create();
            // TreeSet both sorts folder paths and removes duplicates, so a folder with many
            // matching files yields one entry.
            Set<String> titulosFolders = new TreeSet<String>();

            //Query das pastas das musicas
            String[] musicFolderColumns = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID,};

            String whereStringsFolders = MediaStore.Audio.Media.IS_MUSIC + " AND " +
                    MediaStore.Audio.Media.DURATION + " >= " + minimoSegundosMusicas + AppUtils.buildExcludeFilter(context, false);

            Cursor folderCursor = null;

            //Varrendo todas as pastas
            if (!load.equals("")) {

                // The query matches the term anywhere in the full file path, so a hit can come
                // from the file name or any parent directory. The name check further down keeps
                // only folders whose own name contains the term: for "rock", /music/rock/a.mp3
                // keeps folder "rock", while /music/jazz/rock.mp3 is found but folder "jazz" is
                // dropped.
                whereStringsFolders = whereStringsFolders + " AND (UPPER(" + MediaStore.Audio.Media.DATA + ") like ?)";

                String[] whereArgumentsValuesFolders = new String[]{
                        "%" + load.trim().toUpperCase(Locale.US) + "%"};

                folderCursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicFolderColumns,
                        whereStringsFolders, whereArgumentsValuesFolders, null);
            }
            if (folderCursor != null) {
                for (int i5 = 0; i5 <= folderCursor.getCount() - 1; i5++) {

                    folderCursor.moveToPosition(i5);

                    // Only audio folders feed pathAlbumMap, because the video query does not fetch
                    // an album id; video folders only add their path to titulosFolders.
                    String folderPath = PathUtils.getFolderPath(folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                    //Popula com o caminho da pasta
                    pathAlbumMap.put(folderPath, folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                    titulosFolders.add(folderPath);
                }
            }

            if (folderCursor != null)
                folderCursor.close();

            //Video
            String[] musicFolderColumns2 = {
                    MediaStore.Video.Media.DATA,
            };

            String whereStringsFolders2 = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + AppUtils.buildExcludeFilter(context, true);

            Cursor videoFolderCursor = null;

            //Varrendo todas as pastas de videos
            if (!load.equals("")) {

                whereStringsFolders2 = whereStringsFolders2 + " AND (UPPER(" + MediaStore.Video.Media.DATA + ") like ?)";

                String[] whereArgumentsValuesFolders2 = new String[]{
                        "%" + load.trim().toUpperCase(Locale.US) + "%"};

                if (settings.isShowVideoFiles()) {
                    videoFolderCursor = context.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, musicFolderColumns2,
                            whereStringsFolders2, whereArgumentsValuesFolders2, null);
                } else {
                    videoFolderCursor = null;
                }
            }
            if (videoFolderCursor != null) {
                for (int i5 = 0; i5 <= videoFolderCursor.getCount() - 1; i5++) {

                    videoFolderCursor.moveToPosition(i5);

                    String folderPath = PathUtils.getFolderPath(videoFolderCursor.getString(videoFolderCursor.getColumnIndex(MediaStore.Video.Media.DATA)));

                    //Popula com o caminho da pasta
                    titulosFolders.add(folderPath);
                }
            }

            if (videoFolderCursor != null)
                videoFolderCursor.close();

            //Passos para mostrar Pastas
            if (titulosFolders.size() > 0) {
                ArrayList dadosFolders = new ArrayList<String>(titulosFolders);
                for (int i6 = 0; i6 < dadosFolders.size(); i6++) {

                    String tituloFolder = PathUtils.getFolderName((String) dadosFolders.get(i6));

                    // Folders whose name comes back null or empty are skipped rather than shown as
                    // blank rows.
                    if (tituloFolder == null || tituloFolder.equals(""))
                        continue;

                    // Same upper-case Locale.US comparison as the SQL LIKE, but applied to the
                    // folder's own name.
                    if (tituloFolder.trim().toUpperCase(Locale.US).contains(load.trim().toUpperCase(Locale.US))) {
                        HashMap<String, String> temp = new HashMap<String, String>();

                        // Folder row layout: TITULO1 folder name, TITULO2 a display form of the
                        // path, TITULO3 empty, and ID the full folder path, which
                        // getSongIdsInFolder and the folder click use to list its files.
                        temp.put("TITULO1", tituloFolder);
                        temp.put("TITULO2", PathUtils.getDisplayPath(PathUtils.getFolderPath((String) dadosFolders.get(i6))));
                        temp.put("TITULO3", "");
                        temp.put("ID", (String) dadosFolders.get(i6));
                        temp.put("TYPE", "C4");

                        TitulosConteudo4.add(temp);
                    }
                }

                // The T4 header is added only when a folder survives the name filter, even if the
                // path query found files.
                if (TitulosConteudo4.size() > 0) {
                    HashMap<String, String> temp3 = new HashMap<String, String>();
                    temp3.put("TYPE", "T4");
                    rows.add(temp3);

                    Collections.sort(TitulosConteudo4, new AppUtils.SortComparator("TITULO1", false));
                    rows.addAll(TitulosConteudo4);
                }
            }

            //endregion PASTAS

            //Inclui a palavra Musicas
            if (TitulosConteudo.size() > 0) {
                HashMap<String, String> temp2 = new HashMap<String, String>();
                temp2.put("TYPE", "T1");
                rows.add(temp2);
                rows.addAll(TitulosConteudo);
            }

            //calculate size including the ad positions
            if (rows == null || rows.size() == 0) return;
            count = rows.size();
            // countIntervalItems gives the number of ad slots that fit among count rows; adding it
            // makes count the adapter total. For example, 20 rows with 2 slots gives 22 items.
            int iLength = AppUtils.countIntervalItems(adPositions, count, minColumns, maxColumns);
            count = count + iLength;

        }

    }


    /**
     * Lists the ids of audio files, then of "v"-prefixed videos, that sit directly in the given
     * folder path. The LIKE "path%" prefix also matches subfolders and sibling folders sharing the
     * prefix, so each result's folder path is compared for equality: for /m/rock it keeps
     * /m/rock/a.mp3 but drops /m/rock/live/b.mp3 and /m/rockabilly/c.mp3. Both cursors are opened
     * before either is read and both are closed.
     */
    private ArrayList getSongIdsInFolder(String pasta) {

        String foldername = pasta;
        String[] cursor_cols;
        String whereStrings;

        Cursor cursor;
        Cursor cursor2;

        String minimoSegundosMusicas = settings.getMinSecsMusic(context);

        cursor_cols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
        };

        // Only pick out music files
        whereStrings = MediaStore.Audio.Media.IS_MUSIC + " AND " +
                MediaStore.Audio.Media.DURATION + " >= " + minimoSegundosMusicas + " and " +
                MediaStore.Audio.Media.DATA + " like ?" + AppUtils.buildExcludeFilter(context, false);

        // Set the cursor parameters.
        String[] whereStringsValues = new String[]{
                foldername + "%"};

        // query all song files on the device
        String classificacao = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
        cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                whereStrings, whereStringsValues, classificacao);

        cursor_cols = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
        };

        // Video files in the folder
        whereStrings = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + " and " +
                MediaStore.Video.Media.DATA + " like ?" + AppUtils.buildExcludeFilter(context, true);

        // Set the cursor parameters.
        String[] whereStringsValues2 = new String[]{
                foldername + "%"};

        // query all video files on the device
        String classificacao2 = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

        if (settings.isShowVideoFiles()) {
            cursor2 = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                    whereStrings, whereStringsValues2, classificacao2);
        } else {
            cursor2 = null;
        }

        ArrayList<String> songIdsList = new ArrayList<String>();

        if (cursor != null && cursor.getCount() > 0) {

            for (int iTemp = 0; iTemp < cursor.getCount(); iTemp++) {
                cursor.moveToPosition(iTemp);

                //double check
                String pastaTemp = PathUtils.getFolderPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                if (pastaTemp.equals(foldername)) {
                    songIdsList.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                }
            }
        }

        if (cursor != null)
            cursor.close();

        if (cursor2 != null && cursor2.getCount() > 0) {

            for (int iTemp = 0; iTemp < cursor2.getCount(); iTemp++) {
                cursor2.moveToPosition(iTemp);

                //double check
                String pastaTemp = PathUtils.getFolderPath(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.DATA)));
                if (pastaTemp.equals(foldername)) {
                    songIdsList.add("v" + cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media._ID)));
                }
            }

        }

        if (cursor2 != null)
            cursor2.close();

        return songIdsList;
    }

    /**
     * Returns the song ids of one album. An id starting with "v" is a video album named by the
     * rest of the id and is matched with COALESCE(album, '') so an unnamed group matches videos
     * whose album is null; other ids are numeric audio album ids. An empty list comes back when
     * videos are disabled, the query fails or nothing matches.
     */
    private ArrayList getSongIdsInAlbum(String albumId) {

        String[] cursor_cols = new String[]{
                MediaStore.Audio.Media._ID
        };
        String whereStrings;
        Cursor cursor;
        String minimoSegundosMusicas = settings.getMinSecsMusic(context);

        // Set the cursor parameters.
        String[] whereStringsValues = new String[]{
                albumId,
        };

        Boolean isVideo = false;
        if (albumId != null && albumId.startsWith("v"))
            isVideo = true;
        if (!isVideo) {
            whereStrings = MediaStore.Audio.Media.IS_MUSIC + " AND " +
                    MediaStore.Audio.Media.DURATION + " >= " + minimoSegundosMusicas + " and " +
                    MediaStore.Audio.Media.ALBUM_ID + " = ?" + AppUtils.buildExcludeFilter(context, false);

            // query all song files on the device
            String classificacao = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                    whereStrings, whereStringsValues, classificacao);
        } else {
            whereStrings = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + " and " +
                    "COALESCE(" + MediaStore.Video.Media.ALBUM + ",'') = ?" + AppUtils.buildExcludeFilter(context, true);
            String[] whereStringsValues2 = new String[]{
                    albumId.substring(1, albumId.length())
            };
            String classificacao2 = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

            if (settings.isShowVideoFiles()) {
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                        whereStrings, whereStringsValues2, classificacao2);
            } else {
                cursor = null;
            }
        }
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return new ArrayList<String>();
        }

        ArrayList songIdsList = new ArrayList<String>();

        for (int iTemp = 0; iTemp < cursor.getCount(); iTemp++) {
            cursor.moveToPosition(iTemp);
            if (!isVideo)
                songIdsList.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
            else
                songIdsList.add("v" + cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
        }

        cursor.close();

        return songIdsList;
    }

    /**
     * Returns the song ids of one artist, audio or "v"-prefixed video, sorted by album then file
     * name. A null or empty id is logged, shows an error toast and returns an empty list. Audio
     * ids must parse as a long because they build the Artists.Albums content URI.
     */
    private ArrayList getSongIdsInArtist(String artistId) {

        Cursor cursor;

        if (artistId == null || artistId.equals("")) {
            app.helpers.AppUtils.logError(true, new Exception("Null id Artist"), context);
            Toaster.error(context, R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
            return new ArrayList<String>();
        }

        String minimoSegundosMusicas = settings.getMinSecsMusic(context);


        Boolean isVideoArtist = false;
        if (artistId != null && artistId.startsWith("v"))
            isVideoArtist = true;
        if (!isVideoArtist) {
            String[] albumsArtistColumns;

            // The album id column of the artist-albums table is read as ALBUM_ID on Android Q and
            // later and as _ID before that; both the projection and the read below must use the
            // same choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                albumsArtistColumns = new String[]{
                        MediaStore.Audio.Albums.ALBUM_ID
                };
            else
                albumsArtistColumns = new String[]{
                        MediaStore.Audio.Albums._ID
                };

            String classificacaoALB = MediaStore.Audio.Albums.ALBUM + " ASC";
            Cursor cur2 = context.getContentResolver().query(
                    MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artistId)), albumsArtistColumns, null,
                    null, classificacaoALB);

            // This local list holds album ids and shadows the songIds field, so the field is
            // untouched. Its entries are joined into the IN list below, restricting songs to
            // albums MediaStore links to this artist.
            ArrayList songIds = new ArrayList<String>();

            if (cur2 == null) {
                return new ArrayList<String>();
            } else {

                for (int iTemp2 = 0; iTemp2 <= cur2.getCount() - 1; iTemp2++) {

                    //Carrega o album do artista
                    cur2.moveToPosition(iTemp2);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        songIds.add(cur2.getString(cur2.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID)));
                    else
                        songIds.add(cur2.getString(cur2.getColumnIndex(MediaStore.Audio.Albums._ID)));
                }

                cur2.close();
            }

            String[] cursor_cols = {MediaStore.Audio.Media._ID};

            // Set the cursor parameters.
            String[] whereStringsValues = new String[]{
                    artistId
            };

            // Only pick out music files
            String whereStrings = MediaStore.Audio.Media.IS_MUSIC + " AND " +
                    MediaStore.Audio.Media.DURATION + " >= " + minimoSegundosMusicas + " and " +
                    MediaStore.Audio.Media.ARTIST_ID + " = ?" + " and " +
                    MediaStore.Audio.Media.ALBUM_ID + " in (" + TextUtils.join(",", songIds) + ")" + AppUtils.buildExcludeFilter(context, false);

            // query all song files on the device
            String classificacao = MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                    whereStrings, whereStringsValues, classificacao);
        } else {
            String[] cursor_cols = {MediaStore.Video.Media._ID};
            String[] whereStringsValues2 = new String[]{
                    artistId.substring(1, artistId.length())
            };
            // Video artists are matched by name after stripping the "v" prefix; COALESCE makes the
            // unnamed group match videos with no artist.
            String whereStrings = MediaStore.Video.Media.DURATION + " >= " + minimoSegundosMusicas + " and " +
                    "COALESCE(" + MediaStore.Video.Media.ARTIST + ",'') = ?" + AppUtils.buildExcludeFilter(context, true);
            String classificacao2 = MediaStore.Video.Media.ALBUM + "," + MediaStore.Video.Media.DISPLAY_NAME + " ASC";
            if (settings.isShowVideoFiles()) {
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                        whereStrings, whereStringsValues2, classificacao2);
            } else {
                cursor = null;
            }
        }

        ArrayList songIdsList = new ArrayList<String>();

        //Verificar se cursor é null
        if (cursor == null) {
            return new ArrayList<String>();
        }

        for (int iTemp = 0; iTemp <= cursor.getCount() - 1; iTemp++) {

            //Carrega a musica selecionada
            cursor.moveToPosition(iTemp);
            if (!isVideoArtist)
                songIdsList.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
            else
                songIdsList.add("v" + cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
        }

        cursor.close();

        return songIdsList;
    }

    //region ADAPTER STUFF

    @Override
    public int getItemViewType(int position) {
        // A return value of 1 marks an ad slot; onCreateViewHolder and onBindViewHolder both test
        // for 1, so any other value means a result row.
        int iTemp = AppUtils.isAdPosition(adPositions, position, minColumns, maxColumns);
        return iTemp;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int positionReal = viewType;

        // viewType is whatever getItemViewType returned; 1 inflates the ad layout, anything else
        // the search row layout.
        if (positionReal == 1) {
            //region ADS

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_line_native_ads, null);

            try {
                ViewGroup parent1 = (ViewGroup) view.getParent();
                if (parent1 != null) {
                    parent1.removeView(view);
                }
            } catch (Exception ignored) {
            }

            return new ItemViewHolder(view);
            //endregion ADS
        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_line_model, null);
            try {
                ViewGroup parent2 = (ViewGroup) view.getParent();
                if (parent2 != null) {
                    parent2.removeView(view);
                }
            } catch (Exception ignored) {
            }
            SearchViewHolder holder = new SearchViewHolder(view);

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Ad slots are filled by AppUtils.fillAdView; a failure is logged so one bad ad does not
        // stop binding.
        if (getItemViewType(position) == 1) {

            //region ADS
            try {
                AppUtils.fillAdView(context, adPositions, (ItemViewHolder) holder, position, minColumns, maxColumns);
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
            //endregion ADS

        } else {
            // Converts the adapter position into an index in rows by discounting ad slots before
            // it; every rows lookup must go through this.
            int positionReal = AppUtils.adjustIndexForAds(adPositions, minColumns, position, maxColumns);

            HashMap<String, String> temp = (HashMap<String, String>) rows.get(positionReal);

            SearchViewHolder holder2 = (SearchViewHolder) holder;

            // Holders are recycled, so state a previous header or folder row left behind is undone
            // here: the "Gone" tag marks a hidden container, and the song-only fields are cleared
            // so a reused holder cannot carry stale album or artist data into the menu handlers.
            if (holder2.getContainerView().getTag() != null) {
                holder2.getContainerView().setVisibility(View.VISIBLE);
                holder2.getSectionTitleView().setVisibility(View.GONE);
                holder2.getContainerView().setTag(null);
            }
            holder2.setAlbumId("");
            holder2.setAlbumName("");
            holder2.setArtistId("");
            holder2.setArtistName("");
            holder2.setItemType(null);

            if (holder2.getDurationView().getTag() != null) {
                holder2.getDurationView().setVisibility(View.VISIBLE);
                holder2.getDurationView().setTag(null);
            }

            // Folder rows allow two lines for the path, so every bind restores single-line text
            // first.
            holder2.getArtistView().setSingleLine(true);
            holder2.getArtistView().setMaxLines(1);

            String tipo = temp.get("TYPE");

            // A row without TYPE leaves the holder with a null item type, which makes its click
            // and menu handlers do nothing.
            if (tipo == null) {
                return;
            }


            // Header rows hide the whole item container and show only the section title tinted
            // with the accent color; the "Gone" tag tells the next bind to restore the container.
            // Returning early leaves itemType null, so headers ignore clicks.
            if (tipo.equals("T1")) {
                holder2.getContainerView().setVisibility(View.GONE);
                holder2.getContainerView().setTag("Gone");
                holder2.getSectionTitleView().setVisibility(View.VISIBLE);
                holder2.getSectionTitleView().setBackgroundTintList(ColorStateList.valueOf(fragment.getResources().getColor(AppUtils.accentColor)));
                holder2.getSectionTitleView().setText(R.string.tabMusicasName);
                return;
            }

            if (tipo.equals("T2")) {
                holder2.getContainerView().setVisibility(View.GONE);
                holder2.getContainerView().setTag("Gone");
                holder2.getSectionTitleView().setVisibility(View.VISIBLE);
                holder2.getSectionTitleView().setBackgroundTintList(ColorStateList.valueOf(fragment.getResources().getColor(AppUtils.accentColor)));
                holder2.getSectionTitleView().setText(R.string.tabAlbunsName);
                return;
            }

            if (tipo.equals("T3")) {
                holder2.getContainerView().setVisibility(View.GONE);
                holder2.getContainerView().setTag("Gone");
                holder2.getSectionTitleView().setVisibility(View.VISIBLE);
                holder2.getSectionTitleView().setBackgroundTintList(ColorStateList.valueOf(fragment.getResources().getColor(AppUtils.accentColor)));
                holder2.getSectionTitleView().setText(R.string.tabArtistasName);
                return;
            }

            if (tipo.equals("T4")) {
                holder2.getContainerView().setVisibility(View.GONE);
                holder2.getContainerView().setTag("Gone");
                holder2.getSectionTitleView().setVisibility(View.VISIBLE);
                holder2.getSectionTitleView().setBackgroundTintList(ColorStateList.valueOf(fragment.getResources().getColor(AppUtils.accentColor)));
                holder2.getSectionTitleView().setText(R.string.tabPastasName);
                return;
            }

            // --- campos por tipo (TITULO1/TITULO2/TITULO3 são reusados com
            // significados distintos dependendo do tipo da linha) ---
            String titulo = "";
            String artista = "";
            String duration = "";
            String id = "";
            String artPath = "";
            int iconeTipo = -1;

            if (tipo.equals("C1")) {
                titulo = temp.get("TITULO1");
                artista = AppUtils.artistNameOrDefault(temp.get("TITULO2"), context);

                duration = temp.get("TITULO3");
                // TITULO3 holds milliseconds as text; when it does not parse, for example when it
                // is null, the raw value is shown unchanged.
                try {
                    duration = TimeFormatter.formatMillis(Long.parseLong(duration));
                } catch (Exception ignored) {
                }

                id = temp.get("ID");

                // Only song rows set the song path and album and artist fields; the open-album,
                // open-artist, share and edit handlers read them.
                holder2.setSongPath(temp.get("CAMINHO_MUSICA"));
                holder2.setAlbumId(temp.get("ALBUM_ID"));
                holder2.setAlbumName(temp.get("ALBUM_NAME"));
                holder2.setArtistId(temp.get("ARTIST_ID"));
                holder2.setArtistName(temp.get("ARTIST_NAME"));

                iconeTipo = R.drawable.music72dp;
            } else if (tipo.equals("C2")) {
                titulo = AppUtils.albumNameOrDefault(temp.get("TITULO1"), context);
                artista = AppUtils.artistNameOrDefault(temp.get("TITULO2"), context);

                // The count text is the stored number plus a localized word, e.g. "12" becomes
                // "12" followed by the songs string.
                duration = temp.get("TITULO3") + " " + context.getResources().getString(R.string.musicas);
                id = temp.get("ID");
                // These art lookups cast fragment to SearchActivity, so the adapter works only
                // inside that activity.
                artPath = ((SearchActivity) fragment).getImageCache().findAlbumArt(temp.get("ID"), temp.get("ARTLIBRARY_ALBUM"));

                iconeTipo = R.drawable.cd72dp;
            } else if (tipo.equals("C3")) {
                titulo = AppUtils.artistNameOrDefault(temp.get("TITULO1"), context);
                id = temp.get("ID");

                artista = temp.get("TITULO2") + " " + context.getResources().getString(R.string.musicas);
                duration = temp.get("TITULO3");

                artPath = ((SearchActivity) fragment).getImageCache().findArtistArt(temp.get("ID"), titulo, temp.get("ARTLIBRARY_ALBUM"));

                iconeTipo = R.drawable.artist72dp;
            } else if (tipo.equals("C4")) {
                titulo = temp.get("TITULO1");

                id = temp.get("ID");

                artista = temp.get("TITULO2");
                duration = temp.get("TITULO3");

                holder2.getArtistView().setSingleLine(false);
                holder2.getArtistView().setMaxLines(2);
                // Folder rows hide the duration view and tag it, so the next bind of a recycled
                // holder shows it again.
                holder2.getDurationView().setVisibility(View.GONE);
                holder2.getDurationView().setTag("Gone");

                // Folder art comes first from the app database keyed by folder name and path; when
                // none is found the batch folder loader is used after binding.
                artPath = ArtworkLoader.findAlbumArtFromDatabase(context, titulo, id, database);

                iconeTipo = R.drawable.folder72dp;
            }

            //----------------------------
            if (tipo.equals("C1")) {
                ((SearchActivity) fragment).getBatchMusic().loadSongArt(
                        temp.get("CAMINHO_MUSICA"), temp.get("ALBUM_ID"), temp.get("ID"),
                        holder2.getCoverView(), positionReal, imageWidth, getItemCount());
            } else {
                imageLoader.loadFileSquare(artPath, imageWidth, holder2.getCoverView(), 0, iconeTipo, -1, null, false);
            }
            //----------

            holder2.getTitleView().setText(titulo);
            holder2.getTitleView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder2.getTitleView().setAlpha(AppUtils.alphaHigh);

            holder2.getArtistView().setText(artista);
            holder2.getArtistView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder2.getArtistView().setAlpha(AppUtils.alphaFactor);

            holder2.getDurationView().setText(duration);
            holder2.getDurationView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder2.getDurationView().setAlpha(AppUtils.alphaFactor);

            holder2.getOptionsIcon().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow));
            holder2.getOptionsIcon().setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));

            //Popula o id da Musica ou do Album ou do Artista ou da Pasta
            holder2.setContentId(id);

            //Popula o tipo do item
            holder2.setItemType(tipo);
            holder2.setArtPath(artPath);

            //Popula a posicao da linha
            holder2.setRowPosition(positionReal);

            // Only folders with no database art fall back to loadFolderArt, which receives
            // pathAlbumMap so it can use the album ids gathered for that folder.
            if (tipo.equals("C4") && (artPath == null || artPath.equals("")))
                ((SearchActivity) fragment).getFolderBatch().loadFolderArt(((SearchActivity) fragment).getImageCache(), holder2.getCoverView(), positionReal, titulo, id, pathAlbumMap);
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }

    /**
     * Removes one row and lowers count by one; the ad slot total from the constructor is not
     * recomputed. position indexes rows; the notify calls get the matching adapter position.
     */
    public void removeItem(int position) {
        // The adapter position is looked up before rows and count change, because
        // adapterPositionOf scans positions below count; for instance, with one ad slot before it,
        // row 5 sits at adapter position 6.
        int adapterPosition = adapterPositionOf(position);
        rows.remove(position);
        count = count - 1;
        notifyItemRemoved(adapterPosition);
        // Rebinding the following items makes each holder store its new, shifted rowPosition.
        notifyItemRangeChanged(adapterPosition, count);
    }

    /**
     * Linear scan over adapter positions, skipping ad slots, for the first one whose mapped row
     * index equals rowIndex; if none matches, rowIndex itself is returned.
     */
    private int adapterPositionOf(int rowIndex) {
        for (int p = 0; p < count; p++) {
            if (getItemViewType(p) != 1 && AppUtils.adjustIndexForAds(adPositions, minColumns, p, maxColumns) == rowIndex)
                return p;
        }
        return rowIndex;
    }

    /**
     * Receives the outcome of a delete; ids is a list of Long and only its first entry is used to
     * find the row. The match compares that id's string form with the ID of C1 rows, so
     * "v"-prefixed video rows never match. On success the media cache drops the ids, a toast
     * shows, and the row is removed; if no row matches, the miss is logged.
     */
    public void onFileDeleted(ArrayList ids, boolean bSuccess) {

        Long id = (Long) ids.get(0);

        //Se deu certo a exclusao
        if (bSuccess) {
            MediaCacheUpdater.removeSongs(context, ids);

            int iPosicaoMusica = -1;
            for (int iTemp = 0; iTemp < rows.size(); iTemp++) {
                // Every row in rows, headers included, has a TYPE, so the string compare is
                // reached for each row; ID is read only for song rows.
                if (((String) ((HashMap<String, String>) rows.get(iTemp)).get("TYPE")).equals("C1")) {
                    if (((String) ((HashMap<String, String>) rows.get(iTemp)).get("ID")).equals(String.valueOf(id))) {
                        iPosicaoMusica = iTemp;
                        break;
                    }
                }
            }

            Toaster.success(context, R.string.msg_done, Toast.LENGTH_SHORT).show();

            if (iPosicaoMusica == -1) {
                app.helpers.AppUtils.logError(true, new Exception("-1 id, how?"), null);
                return;
            }

            removeItem(iPosicaoMusica);
        } else {
            Toaster.error(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();
        }

    }

    //endregion ADAPTER STUFF

    public void updateImage(String imgCaminhoCompleto) {

        // Without a waiting holder the new image has nowhere to go; the error toast is shown only
        // while the activity is alive.
        if (pendingHolder == null) {
            if (fragment != null && !fragment.isFinishing())
                Toaster.error(fragment, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
            return;
        }

        pendingHolder.applyNewImage(imgCaminhoCompleto);
    }

    /**
     * Saves the tag editor opened most recently from the edit menu; metadataEditor is assigned
     * only there.
     */
    public void closeMetadataEditor() {
        metadataEditor.save();
    }

    /**
     * PlayShowFullPlayer opens the full-screen player, PlayDontShowFullPlayer starts playback
     * through the music service, and AddToQueue posts a queue command on the EventBus.
     */
    private enum PlayAction {PlayShowFullPlayer, PlayDontShowFullPlayer, AddToQueue}


    /**
     * Inner class so its handlers can reach the adapter's context, settings, database, songIds and
     * id queries. Its per-row fields are set on each bind and drive every click and menu action.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView artistView;
        private TextView durationView;
        private TextView sectionTitleView;
        private CarvalhoCardView cardView;
        private SimpleDraweeView coverView;
        private RelativeLayout containerView;
        private SimpleDraweeView optionsIcon;

        private String contentId;
        private String itemType;
        private int rowPosition;
        private String artPath;
        private String songPath; //path do conteudo apenas se for uma musica...
        private String albumId;
        private String artistId;
        private String artistName;
        private String albumName;

        /**
         * Set just before a replacement image loads and cleared on the first onDone, so a repeated
         * callback cannot save metadata or delete the file twice.
         */
        private Boolean imageLoading = false;


        public SearchViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Header rows and rows without TYPE have a null item type, so tapping them
                    // does nothing.
                    if (getItemType() == null) {
                        return;
                    }

                    // A tap plays a song with the full player, or opens the album, artist or
                    // folder in its list screen with a shared-element transition on the card and
                    // cover.
                    if (getItemType().equals("C1")) {
                        performAction(PlayAction.PlayShowFullPlayer);
                    } else if (getItemType().equals("C2")) {
                        Intent intent;
                        // The transition names come from string resources that the target screen
                        // must use for the same views.
                        Pair<View, String> pacoteInfoCard = Pair.create((View) getCardView(), context.getString(R.string.link_toMusics));
                        Pair<View, String> pacoteInfoImg = Pair.create((View) getCoverView(), context.getString(R.string.link_toMusics2));

                        //Intent to tabMusicasAsActivity
                        intent = new Intent(fragment, tabMusicasAsActivity.class);
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.idAlbum.name(), getContentId());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), getArtPath());
                        // The title text already on screen is reused for the target screen's
                        // headings, so what the user tapped is what they see at the top.
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.AlbumName) + ": " + getTitleView().getText());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getArtistView().getText());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Albuns.name());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), getTitleView().getText());
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(fragment, pacoteInfoCard, pacoteInfoImg);
                        context.startActivity(intent, options.toBundle());
                    } else if (getItemType().equals("C3")) {
                        Intent intent;
                        Pair<View, String> pacoteInfoCard = Pair.create((View) getCardView(), context.getString(R.string.link_toAlbuns));
                        Pair<View, String> pacoteInfoImg = Pair.create((View) getCoverView(), context.getString(R.string.link_toAlbuns2));

                        //Intent to tabAlbunsAsActivity
                        intent = new Intent(fragment, tabAlbunsAsActivity.class);
                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(), context.getResources().getString(R.string.ArtistName) + ": " + getTitleView().getText());
                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(), getArtistView().getText());
                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                        // A null art path is sent as an empty string so the target screen always
                        // receives a String.
                        if (getArtPath() == null)
                            intent.putExtra(tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), "");
                        else
                            intent.putExtra(tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), getArtPath());
                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name(), getContentId());
                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name(), getTitleView().getText());
                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Artistas.name());
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(fragment, pacoteInfoCard, pacoteInfoImg);
                        context.startActivity(intent, options.toBundle());

                    } else if (getItemType().equals("C4")) {
                        Intent intent;

                        //Intent to tabMusicasAsActivity
                        intent = new Intent(fragment, tabMusicasAsActivity.class);
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Pastas.name());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getResources().getString(R.string.Folder) + ": " + getTitleView().getText().toString());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), "");
                        // A folder is passed by its full path (the row ID) and shown by its name.
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(), getContentId());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(), getTitleView().getText().toString());
                        intent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                        if (getArtPath() == null)
                            intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), "");
                        else
                            intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), getArtPath());
                        Pair<View, String> pacote1Info = Pair.create((View) getCardView(), context.getString(R.string.link_toMusics));
                        Pair<View, String> pacote2Info = Pair.create((View) getCoverView(), context.getString(R.string.link_toMusics2));
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(fragment, pacote1Info, pacote2Info);
                        context.startActivity(intent, options.toBundle());
                    }

                }
            });

            titleView = (TextView) v.findViewById(R.id.activity_search_line_model_nome_musica);
            artistView = (TextView) v.findViewById(R.id.activity_search_line_model_artista_musica);
            durationView = (TextView) v.findViewById(R.id.activity_search_line_model_duracao_musica);
            coverView = (SimpleDraweeView) v.findViewById(R.id.activity_search_line_model_img_musica);
            cardView = (CarvalhoCardView) v.findViewById(R.id.activity_search_line_model_card_view);
            // A non-zero AppUtils.adCountA is used as a color resource for the card background,
            // with full opacity.
            if (AppUtils.adCountA != 0) {
                cardView.setAlpha(1f);
                cardView.setBackgroundColor(fragment.getResources().getColor(AppUtils.adCountA));
            }
            containerView = (RelativeLayout) v.findViewById(R.id.activity_search_line_model_container_geral);
            sectionTitleView = (TextView) v.findViewById(R.id.activity_search_line_model_titulo_secao);
            optionsIcon = (SimpleDraweeView) v.findViewById(R.id.activity_search_line_model_options_icon);

            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getItemType() == null) {
                        return;
                    }

                    // The popup is built on every tap so the item list matches the row's current
                    // type.
                    PopupMenu popup = new PopupMenu(context, v);

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Without a context, don't perform the actions
                            if (context == null)
                                return true;

                            switch (item.getItemId()) {
                                case R.id.menu_options_file_play:
                                    // Play and add-to-queue dispatch by type: songs go through
                                    // performAction, albums, artists and folders first resolve
                                    // their song ids.
                                    if (getItemType().equals("C1")) {
                                        performAction(PlayAction.PlayDontShowFullPlayer);
                                    } else if (getItemType().equals("C2"))
                                        playAlbum(getContentId(), false, getArtPath());
                                    else if (getItemType().equals("C3"))
                                        playArtist(getContentId(), false, getArtPath());
                                    else if (getItemType().equals("C4"))
                                        playFolder(getContentId(), PlayAction.PlayDontShowFullPlayer);

                                    return true;
                                case R.id.menu_options_file_add_fila:
                                    if (getItemType().equals("C1")) {
                                        performAction(PlayAction.AddToQueue);
                                    } else if (getItemType().equals("C2"))
                                        playAlbum(getContentId(), true, getArtPath());
                                    else if (getItemType().equals("C3"))
                                        playArtist(getContentId(), true, getArtPath());
                                    else if (getItemType().equals("C4"))
                                        playFolder(getContentId(), PlayAction.AddToQueue);
                                    return true;
                                case R.id.menu_options_file_add_playlist:
                                    if (getItemType().equals("C1")) {
                                        // A single song is sent as a one-element list; other types
                                        // pass the full id list their query returns.
                                        ArrayList theItems = new ArrayList();
                                        theItems.add(getContentId());
                                        new PlaylistPickerDialog(context, theItems, null);
                                    } else if (getItemType().equals("C2"))
                                        new PlaylistPickerDialog(context, getSongIdsInAlbum(getContentId()), null);
                                    else if (getItemType().equals("C3"))
                                        new PlaylistPickerDialog(context, getSongIdsInArtist(getContentId()), null);
                                    else if (getItemType().equals("C4"))
                                        new PlaylistPickerDialog(context, getSongIdsInFolder(getContentId()), null);
                                    return true;
                                case R.id.menu_options_file_edit:
                                    //Open Editor
                                    if (MediaFileDeleter.isScopedVideoPath(getContentId())) {
                                        Toaster.error(fragment, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                        app.helpers.AppUtils.logError(true, new Exception("Use Video"), fragment);
                                    } else {
                                        metadataEditor = new TagEditorDialog(fragment, null, Long.parseLong(getContentId()), getSongPath(), rows, getAdapterPosition(), getAdapterPosition(), "TITULO1", "TITULO2", SearchAdapter.this, null, null, null, null);
                                    }
                                    return true;
                                case R.id.menu_options_file_set_as_ringtone:
                                    new RingtoneSetter(fragment, null, getSongPath(), RingtoneSetter.TYPE_RINGTONE, getTitleView().getText().toString());
                                    return true;
                                case R.id.menu_options_file_delete_from_device:
                                    // From Android R on, deletion goes by media id and gives no
                                    // callback; before R it goes by file path, and the callback
                                    // removes the row using the stored rowPosition.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        ArrayList lista = new ArrayList<>();
                                        if (MediaFileDeleter.isScopedVideoPath(getContentId())) {
                                            Toaster.error(context, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                            app.helpers.AppUtils.logError(true, new Exception("Use Video"), fragment);
                                        } else {
                                            lista.add(Long.parseLong(getContentId()));
                                            new MediaFileDeleter(context, fragment, null, null, false, false, null, lista);
                                        }
                                    } else {
                                        new MediaFileDeleter(context, fragment, getSongPath(), new DeleteCallback() {
                                            @Override
                                            public void onSkipped(String path) {
                                            }

                                            @Override
                                            public void onFailed(String path) {
                                            }

                                            @Override
                                            public void onDeleted(String path) {
                                                removeItem(getRowPosition());
                                            }

                                            @Override
                                            public void onConfirmed(boolean success) {
                                            }
                                        }, true, true, null, null);
                                    }
                                    return true;
                                case R.id.menu_options_file_edit_img:

                                    // The picker gets search hints from the row: the artist name
                                    // for artists, the album name for albums, the folder name for
                                    // folders, and for songs the title, artist and album.
                                    String theAlbum = "";
                                    String theArtist = "";
                                    String theFolder = null;

                                    if (getItemType().equals("C3"))
                                        theArtist = getTitleView().getText().toString();

                                    if (getItemType().equals("C2"))
                                        theAlbum = getTitleView().getText().toString();

                                    if (getItemType().equals("C4"))
                                        theFolder = getTitleView().getText().toString();

                                    if (getItemType().equals("C1")) {
                                        theFolder = getTitleView().getText().toString();
                                        theArtist = getArtistView().getText().toString();
                                        theAlbum = getAlbumName();
                                    }

                                    // Stored before the picker opens so an image that comes back
                                    // through updateImage reaches this holder; the callback below
                                    // applies a path directly as well.
                                    pendingHolder = SearchViewHolder.this;

                                    new ImagePickerDialog().show2(fragment, theAlbum, theArtist, theFolder,
                                            new ImagePickerDialog.PathCallback() {
                                                @Override
                                                public void onPathSelected(String path) {
                                                    applyNewImage(path);
                                                }
                                            });

                                    return true;
                                case R.id.menu_options_open_album_from_file:

                                    // Video songs use their own file as the cover source and "v"
                                    // plus the stored album name as id, matching the video album
                                    // rows; audio songs look up ALBUM_ART by numeric album id. A
                                    // lookup failure is only logged and the album screen still
                                    // opens.
                                    boolean isVideo = false;
                                    String albID = getAlbumId();
                                    if (getContentId() != null && getContentId().startsWith("v"))
                                        isVideo = true;
                                    String caminhoImg = "";
                                    try {
                                        if (isVideo) {
                                            caminhoImg = getSongPath();
                                            albID = "v" + getAlbumId();
                                        } else {
                                            String albumArtColumns[] = {
                                                    MediaStore.Audio.Albums.ALBUM_ART};
                                            String[] albumArgs = new String[]{getAlbumId()};

                                            Cursor cur2 = context.getContentResolver().query(
                                                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                                    albumArtColumns,
                                                    MediaStore.Audio.Albums._ID + " = ?",
                                                    albumArgs, null);

                                            if (cur2 != null && cur2.getCount() > 0) {
                                                cur2.moveToFirst();
                                                caminhoImg = cur2.getString(cur2.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                                            }

                                            if (cur2 != null)
                                                cur2.close();
                                        }

                                        caminhoImg = ((SearchActivity) fragment).getImageCache().findAlbumArt(albID, caminhoImg);

                                    } catch (Exception e) {
                                        app.helpers.AppUtils.logError(true, e, context);
                                    }

                                    Intent intent = new Intent(fragment, tabMusicasAsActivity.class);

                                    //Intent to tabMusicasAsActivity
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.idAlbum.name(), albID);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), caminhoImg);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.AlbumName) + ": " + getAlbumName());
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getArtistName());
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Albuns.name());
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), getAlbumName());

                                    context.startActivity(intent);

                                    return true;

                                case R.id.menu_options_open_artist_from_file:
                                    // caminhoImg and intent were declared in the earlier case and
                                    // are reused here, which works because all cases share one
                                    // block scope; each is assigned before use. Video artists get
                                    // the "v" prefix and use the song file as a fallback art
                                    // source.
                                    boolean isVideoArtist = false;
                                    String artID = getArtistId();
                                    if (getContentId() != null && getContentId().startsWith("v"))
                                        isVideoArtist = true;
                                    caminhoImg = "";
                                    try {
                                        if (isVideoArtist) {
                                            artID = "v" + artID;
                                            caminhoImg = ((SearchActivity) fragment).getImageCache().findArtistArt(artID, getArtistName(), getSongPath());
                                        } else {
                                            caminhoImg = ((SearchActivity) fragment).getImageCache().findArtistArt(artID, getArtistName(), null);
                                        }

                                    } catch (Exception e) {
                                        app.helpers.AppUtils.logError(true, e, context);
                                    }

                                    intent = new Intent(fragment, tabAlbunsAsActivity.class);

                                    //Intent to tabAlbunsAsActivity
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(), context.getResources().getString(R.string.ArtistName) + ": " + getArtistName());
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(), "");
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), caminhoImg);
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name(), artID);
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name(), getArtistName());
                                    intent.putExtra(tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Artistas.name());

                                    context.startActivity(intent);

                                    return true;
                                case R.id.menu_options_file_share:

                                    // The share action goes through the ad gate before the share
                                    // dialog opens.
                                    AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.OutraAcaoComAds);

                                    new SharePickerDialog(fragment, getSongPath(), getTitleView().getText().toString(),getArtistView().getText().toString());
                                    return true;
                                case R.id.menu_options_open_folder_from_file:

                                    // The song's folder is derived from its path, then its art is
                                    // looked up the same way folder rows look theirs up.
                                    String tempCaminhoMusica = getSongPath();
                                    String tempNome = PathUtils.getFolderPath(tempCaminhoMusica);
                                    String tempNomePasta = PathUtils.getFolderName(tempNome);
                                    String tempImg = ArtworkLoader.findAlbumArtFromDatabase(fragment, tempNomePasta, tempNome, database);

                                    //Intent to tabMusicasAsActivity
                                    intent = new Intent(fragment, tabMusicasAsActivity.class);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Pastas.name());
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getResources().getString(R.string.Folder) + ": " + tempNomePasta);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), "");
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(), tempNome);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(), tempNomePasta);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), imageWidth);
                                    intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), tempImg);
                                    context.startActivity(intent);
                                    return true;
                                case R.id.menu_options_file_video_player:

                                    // Offered for every type; it receives the stored album and
                                    // artist names, which are empty for non-song rows after a
                                    // bind.
                                    new LaunchOrDownloadDialog(fragment, getAlbumName(), getArtistName(), getTitleView().getText().toString());
                                    return true;
                                default:
                                    return false;
                            }

                        }
                    });

                    // Song-only actions are switched on only for C1 rows; the rest keep the
                    // visibility set in the menu resource.
                    popup.inflate(R.menu.menu_options_file);

                    //Ativar opcoes que so se aplicam a musicas
                    if (getItemType().equals("C1")) {
                        popup.getMenu().findItem(R.id.menu_options_file_edit).setVisible(true);
                        popup.getMenu().findItem(R.id.menu_options_file_set_as_ringtone).setVisible(true);
                        popup.getMenu().findItem(R.id.menu_options_file_delete_from_device).setVisible(true);
                        popup.getMenu().findItem(R.id.menu_options_open_album_from_file).setVisible(true);
                        popup.getMenu().findItem(R.id.menu_options_open_artist_from_file).setVisible(true);
                        popup.getMenu().findItem(R.id.menu_options_open_folder_from_file).setVisible(true);
                        popup.getMenu().findItem(R.id.menu_options_file_share).setVisible(true);
                    }

                    popup.getMenu().findItem(R.id.menu_options_file_video_player).setVisible(true);

                    //Ligar edit image se for Musica, Album, Artista ou Pasta
                    MenuItem imgItem = popup.getMenu().findItem(R.id.menu_options_file_edit_img);
                    // Edit image shows for the four content types only.
                    imgItem.setVisible(getItemType().equals("C1") || getItemType().equals("C2") || getItemType().equals("C3") || getItemType().equals("C4"));

                    app.helpers.AppUtils.forceShowMenuIcons(popup);

                    // Menu icons are shown and tinted with the accent color; items without icons
                    // are skipped.
                    for (int iTemp = 0; iTemp < popup.getMenu().size(); iTemp++) {
                        if (popup.getMenu().getItem(iTemp).getIcon() != null)
                            popup.getMenu().getItem(iTemp).getIcon().setColorFilter(fragment.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                    }

                    // Showing the popup can throw; the failure is swallowed so the tap simply does
                    // nothing.
                    try {
                        popup.show();
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        /**
         * Builds the id list and starts playback or queues. Queueing sends just this song; playing
         * sends a copy of songIds followed by every library song passing the usual filters, so the
         * search hits come first. The clicked index comes from songIds, which equals its index in
         * the combined list: with songIds [11, 42, v7] and a tap on 42, the list is [11, 42, v7,
         * library ids] and position is 1.
         */
        private void performAction(PlayAction action) {

            ArrayList musicaSelecionada = new ArrayList<String>();

            if (action.equals(PlayAction.AddToQueue)) {

                musicaSelecionada.add(getContentId());

            } else {//play
                //Popular com lista global (a copy: the library ids appended below must not grow songIds)
                musicaSelecionada = new ArrayList<String>(songIds);
            }

            // An empty play list, such as a search with no song hits, ends here without recording
            // a recent item.
            if (musicaSelecionada == null || musicaSelecionada.size() == 0)
                return;

            if (!action.equals(PlayAction.AddToQueue)) {
                //Acrescenta todas as musicas da biblioteca
                String[] cursor_cols = {MediaStore.Audio.Media._ID};
                String whereStrings = MediaStore.Audio.Media.IS_MUSIC + " AND " +
                        MediaStore.Audio.Media.DURATION + " >= " + settings.getMinSecsMusic(context) + AppUtils.buildExcludeFilter(context, false);
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                        whereStrings, null, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");

                //Popular com a lista principal de Musicas e se não deu erro
                if (cursor != null) {
                    for (int iTemp = 0; iTemp <= cursor.getCount() - 1; iTemp++) {
                        cursor.moveToPosition(iTemp);
                        musicaSelecionada.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    }
                    cursor.close();
                }
            }

            //Incluir na tabela de musicas / albums escolhidas
            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), getContentId(), null);

            if (action.equals(PlayAction.AddToQueue)) {

                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", musicaSelecionada);
                data.putInt("position_clicked", 0);

                EventBus.getDefault().post(new PlaybackCommand(
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, data));

            } else if (action.equals(PlayAction.PlayShowFullPlayer)) {
                Intent intent = new Intent(context, FullScreenPlayerActivity.class);
                intent.putExtra("lista_ids", musicaSelecionada);
                intent.putExtra("_CallScreen_", "Search ponto 2");
                Integer pos = songIds.lastIndexOf(getContentId());
                // A missing id would give -1; it is logged and playback starts at the first item
                // instead.
                if (pos == -1) {
                    app.helpers.AppUtils.logError(true, new Exception("Invalid Search position"), context);
                    pos = 0;
                }
                intent.putExtra("position_clicked", pos);
                context.startActivity(intent);

                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);


            } else if (action.equals(PlayAction.PlayDontShowFullPlayer)) {

                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", musicaSelecionada);
                Integer pos = songIds.lastIndexOf(getContentId());
                if (pos == -1) {
                    app.helpers.AppUtils.logError(true, new Exception("Invalid Search position"), context);
                    pos = 0;
                }
                data.putInt("position_clicked", pos);
                data.putString("_CallScreen_", "Search ponto 1");

                AppUtils.startMusicService(
                        context, data,
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,
                        fragment.getClass().getName(), AppUtils.SetAction.Add);

                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);

            }

        }

        /**
         * Resolves the album into song ids and either queues them or starts a new playlist at
         * index 0. Nothing is recorded or played when the album has no songs passing the filters.
         * ImageCacheId, the row's art path, is stored with the recent entry.
         */
        private void playAlbum(String albumId, Boolean AddtoQueue, String ImageCacheId) {

            ArrayList lista = getSongIdsInAlbum(albumId);

            if (lista == null || lista.size() == 0)
                return;

            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), albumId, ImageCacheId);

            if (AddtoQueue) {

                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", lista);
                data.putInt("position_clicked", 0);

                EventBus.getDefault().post(new PlaybackCommand(
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, data));
            } else {
                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", lista);
                data.putInt("position_clicked", 0);
                data.putString("_CallScreen_", "Search ponto 3");

                AppUtils.startMusicService(
                        context, data,
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,
                        fragment.getClass().getName(), AppUtils.SetAction.Add);
            }

        }

        /**
         * Same flow as playAlbum for an artist's songs, recorded under the Artist kind.
         */
        private void playArtist(String artistId, Boolean AddtoQueue, String ImageCacheId) {

            ArrayList lista = getSongIdsInArtist(artistId);

            if (lista == null || lista.size() == 0)
                return;

            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Artist.ordinal()), artistId, ImageCacheId);

            if (AddtoQueue) {
                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", lista);
                data.putInt("position_clicked", 0);
                EventBus.getDefault().post(new PlaybackCommand(
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, data));
            } else {

                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", lista);
                data.putInt("position_clicked", 0);
                data.putString("_CallScreen_", "Search ponto 4");

                AppUtils.startMusicService(
                        context, data,
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,
                        fragment.getClass().getName(), AppUtils.SetAction.Add);
            }

        }

        /**
         * Plays or queues the files directly inside the folder path. Only AddToQueue and
         * PlayDontShowFullPlayer lead to playback; any other action records the folder as recent
         * and stops.
         */
        private void playFolder(String pastaId, PlayAction action) {

            ArrayList lista = getSongIdsInFolder(pastaId);

            if (lista == null || lista.size() == 0) {
                return;
            }

            database.addRecent(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()), pastaId, null);

            if (action.equals(PlayAction.AddToQueue)) {
                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", lista);
                data.putInt("position_clicked", 0);

                EventBus.getDefault().post(new PlaybackCommand(
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, data));
            } else if (action.equals(PlayAction.PlayDontShowFullPlayer)) {

                Bundle data = new Bundle();
                data.putStringArrayList("lista_ids", lista);
                songIds.lastIndexOf(getContentId());
                data.putInt("position_clicked", 0);
                data.putString("_CallScreen_", "Search ponto 6");

                AppUtils.startMusicService(
                        context, data,
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,
                        fragment.getClass().getName(), AppUtils.SetAction.Add);

                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);

            }

        }

        /**
         * Runs after a new image has loaded: shows the success toast and, for songs, posts a
         * metadata update carrying the path and the title, artist and album on screen so other
         * parts of the player can refresh.
         */
        private void saveMetadata() {

            Toaster.success(context, context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_LONG, true).show();

            if (getItemType().equals("C1")) {
                Bundle data = new Bundle();
                data.putString("caminhoMusica", getSongPath());
                data.putString("nome", getTitleView().getText().toString());
                data.putString("artista", getArtistView().getText().toString());
                data.putString("album", getAlbumName());

                EventBus.getDefault().post(new PlaybackCommand(
                        BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, data));
            }

            AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.OutraAcaoComAds);

        }

        /**
         * Moves a picked image file to this item's art location and shows it. Songs use "MST_HD_"
         * plus the hash of the song path (a negative hash keeps its minus sign), artists "ART_HD_"
         * and albums "ALB_HD_" plus the content id, and folders a fresh cache path after their old
         * cached art is cleared. A type outside the four leaves destino null, and the resulting
         * exception goes to the catch block, which logs and shows an error.
         */
        private void applyNewImage(String imgCaminhoCompleto) {

            try {
                File origem = new File(imgCaminhoCompleto);
                File destino = null;

                if (getItemType().equals("C1")) {
                    ArtworkLoader.deleteCachedFor(context, getSongPath());
                    destino = new File(context.getExternalFilesDir(null), "MST_HD_" + getSongPath().hashCode());

                } else if (getItemType().equals("C3")) {
                    destino = new File(context.getExternalFilesDir(null), "ART_HD_" + getContentId());
                } else if (getItemType().equals("C2")) {
                    destino = new File(context.getExternalFilesDir(null), "ALB_HD_" + getContentId());
                } else if (getItemType().equals("C4")) {
                    ((SearchActivity) fragment).getImageCache().deleteCachedAlbumArt(getTitleView().getText().toString(), getContentId(), database);
                    destino = new File(((SearchActivity) fragment).getImageCache().newCachePath());
                }

                // An old file at the destination is deleted first so the rename does not run into
                // it.
                if (destino.exists()) {
                    destino.delete();
                }
                if (origem.renameTo(destino)) {

                    String imageLoadPath = destino.getPath();

                    // Folder art is tracked in the database, so the new path is stored there for
                    // later lookups.
                    if (getItemType().equals("C4"))
                        database.updateArtPath(getContentId(), destino.getPath());

                    imageLoading = true;
                    // The loader is told the image changed before loading the replacement, with
                    // the type icon given as placeholder.
                    imageLoader.trimMemory(ImageLoader.ImageEvent.ChangeImage);
                    int placeholderRes = 0;
                    if (getItemType().equals("C3")) placeholderRes = R.drawable.artist72dp;
                    else if (getItemType().equals("C2")) placeholderRes = R.drawable.cd72dp;
                    else if (getItemType().equals("C4")) placeholderRes = R.drawable.folder72dp;
                    else if (getItemType().equals("C1")) placeholderRes = R.drawable.music72dp;
                    imageLoader.loadFileSquare(imageLoadPath, imageWidth, getCoverView(), 50, -1, placeholderRes, new ImageLoader.ImageCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                        }

                        @Override
                        public void onSuccessWithPath(Bitmap bitmap, String imagePath) {
                        }

                        @Override
                        public void onDone(Boolean success) {
                            if (!imageLoading) return;

                            imageLoading = false;
                            // On success the art path is stored on the holder so later actions
                            // pass the new image; on failure the moved file is deleted and the art
                            // path is blanked.
                            if (success) {
                                saveMetadata();
                                setArtPath(imageLoadPath);
                            } else {
                                //Delete new temp file
                                File tempFileToDelete = new File(imageLoadPath);
                                if (tempFileToDelete.exists())
                                    tempFileToDelete.delete();
                                //set blank
                                setArtPath("");

                                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgCaminhoCompleto);
                                FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", getContentId());
                                app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                            }
                        }
                    }, true);
                } else {
                    Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgCaminhoCompleto);
                    FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", getContentId());
                    app.helpers.AppUtils.logError(true, new Exception("Can't rename file"), context);
                }
                // The source file is deleted whether or not the rename worked; after a successful
                // rename nothing remains at the old path.
                origem.delete();

            } catch (Exception e2) {
                // Any failure records the image path and content id as crash-report keys before
                // logging.
                FirebaseCrashlytics.getInstance().setCustomKey("imgURL", imgCaminhoCompleto);
                FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", getContentId());
                app.helpers.AppUtils.logError(true, e2, context);
                Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
            }

        }

        public String getArtPath() {
            return artPath;
        }

        public String getSongPath() {
            return songPath;
        }

        public void setAlbumId(String id) {
            albumId = id;
        }

        public void setAlbumName(String name) {
            albumName = name;
        }

        public void setArtistId(String id) {
            artistId = id;
        }

        public void setArtistName(String name) {
            artistName = name;
        }

        /**
         * Holds the row ID: a numeric audio id, a "v"-prefixed video id or name, or a full folder
         * path, depending on the item type.
         */
        public void setContentId(String str) {
            this.contentId = str;
        }

        /**
         * Index into rows, not the adapter position; it differs whenever ad slots come earlier.
         */
        public void setRowPosition(int pos) {
            this.rowPosition = pos;
        }

        /**
         * Null for header rows and before the first bind, which makes every click and menu handler
         * return at once.
         */
        public void setItemType(String type) {
            this.itemType = type;
        }

        public void setArtPath(String path) {
            this.artPath = path;
        }

        public void setSongPath(String path) {
            this.songPath = path;
        }

        public String getAlbumId() {
            return albumId;
        }

        public String getAlbumName() {
            return albumName;
        }

        public String getArtistId() {
            return artistId;
        }

        public String getArtistName() {
            return artistName;
        }

        public CarvalhoCardView getCardView() {
            return cardView;
        }

        public RelativeLayout getContainerView() {
            return containerView;
        }

        /**
         * Read by every action; its format depends on the item type, as set in onBindViewHolder.
         */
        public String getContentId() {
            return contentId;
        }

        public SimpleDraweeView getCoverView() {
            return coverView;
        }

        public ImageView getOptionsIcon() {
            return optionsIcon;
        }

        public int getRowPosition() {
            return rowPosition;
        }

        public TextView getSectionTitleView() {
            return sectionTitleView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getArtistView() {
            return artistView;
        }

        public TextView getDurationView() {
            return durationView;
        }

        /**
         * Compared against the row type codes T1 to T4 and C1 to C4 throughout the handlers.
         */
        public String getItemType() {
            return itemType;
        }


    }


}
