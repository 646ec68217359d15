/*
 * Static helpers and shared process-wide state for the music player: display-name fallbacks,
 * gating interstitial ads, toggling favorites, mapping sort preferences to MediaStore columns and
 * row comparators, index arithmetic for lists with ad rows mixed in, and routing playback commands
 * to the music service. initialize loads the database, RemoteConfig, billing and the notification
 * colour, and later calls such as showAdIfAllowed, canUseForegroundService and startMusicService
 * read the RemoteConfig flags. startMusicService and removeConnectedItem both change the shared
 * connectedItems set through setConnectedItem. startMusicService also records the last service
 * action and its time. setScreenName keeps the previous screen name so crash reports carry both
 * the current and the last screen.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.lorverix.musicplayer.listPlaying.ListPlayingActivity;
import com.lorverix.musicplayer.main.ActivityOpen_PD_Fragments;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.main.SplashActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.MusicService;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.service.PlaybackNotification;
import com.lorverix.musicplayer.service.PlaybackService;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.tabNewFiles.tabNewFilesAsActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yalantis.ucrop.UCrop;

import app.billing.AppPreferences;
import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.folder.PathUtils;
import app.helpers.CrashReporter;
import app.helpers.StringUtils;
import toast.Toaster;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotReadVideoException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;

/**
 * Declared abstract and holds only static members, so it is never instantiated and serves as a
 * namespace.
 */
public abstract class AppUtils {

    /**
     * These colour fields hold resource ids, not ARGB values; they must be resolved through
     * Resources or ContextCompat before use, as getTranslucentColor does.
     */
    public static int accentColor = R.color.colorAccent;

    public static int whiteColor = R.color.white_android;

    public static int accentLightColor = R.color.colorAccentClara;

    public static int transparentColor = R.color.transparent;

    public static int lightTextColor = R.color.white_android;

    public static int primaryColor = R.color.colorAccent;

    public static int selectedIndex;

    /**
     * Starts as White until other code changes it.
     */
    public static ThemeStyle theme = ThemeStyle.White;

    public static int adCountA = 0;
    public static int adCountB = 0;

    public static int listOffset = 0;
    public static float alphaHigh = 0.87f;
    /**
     * Read by getTranslucentColor; at 0.6 the alpha becomes (int)(255 * 0.6) = 153.
     */
    public static float alphaFactor = 0.6f;

    public static int placeholderImage = R.drawable.placeholder2;

    public static boolean isFlagSet = false;

    public static long timestamp = 0L;

    /**
     * Zero means "not loaded yet": initialize only reads the saved colour while this is 0.
     */
    public static int notificationColor;
    public static Boolean flagOne = false;
    public static Boolean flagTwo = false;
    public static Boolean flagThree = false;

    public static int mode = 1;

    public static String previousPath = null;
    public static String currentPath = null;

    public static String urlScheme = "ht";
    public static String encodedUrl1 = "=q&006=hib&008=wib&ph=ecruos&hcsi=mbt&phgmi=etis?hcraes/moc.elgoo";
    public static String encodedUrl2 = "=q?hcraes/segami/moc.gni";
    public static String encodedUrl3 = "=p?;segami/hcraes/moc.oohay.hcraes.segam";
    public static String encodedUrl4 = "=q&segami=ai&segami=xai?/moc.ogkcudkcu";
    //==============================
    static String lastScreenName = "";
    /**
     * Set to System.currentTimeMillis() by startMusicService each time it is called with a
     * non-null action.
     */
    public static long lastMusicActionTime = 0;
    /**
     * Holds the most recent non-null action passed to startMusicService; null until the first such
     * call.
     */
    public static BroadcastRegistry.IntentAction lastServiceAction = null;
    //==================================
    public static Set<String> connectedItems = new TreeSet<String>();

    /**
     * Returns the localized "unknown album" text when the name is null, exactly "<unknown>", or
     * blank or "0" after trimming; for example "  0 " counts as unknown, but " <unknown>" with a
     * leading space is returned unchanged because that check does not trim.
     */
    public static String albumNameOrDefault(String albumName, Context context) {
        if (albumName == null || albumName.equals("<unknown>") || albumName.trim().equals("") || albumName.trim().equals("0")) {
            return context.getResources().getString(R.string.album_desconhecido);
        } else {
            return albumName;
        }

    }

    /**
     * Applies the same four fallback tests as albumNameOrDefault, with the unknown-artist string.
     */
    public static String artistNameOrDefault(String artistName, Context context) {

        if (artistName == null || artistName.equals("<unknown>") || artistName.trim().equals("") || artistName.trim().equals("0")) {
            return context.getResources().getString(R.string.artista_desconhecido);
        } else {
            return artistName;
        }

    }

    /**
     * Same fallback tests as the album and artist variants, using the unknown-genre string.
     */
    public static String genreNameOrDefault(String genreName, Context context) {

        if (genreName == null || genreName.equals("<unknown>") || genreName.trim().equals("") || genreName.trim().equals("0")) {
            return context.getResources().getString(R.string.genre_desconhecido);
        } else {
            return genreName;
        }

    }

    /**
     * Same fallback tests again, returning the unknown-title string.
     */
    public static String titleOrDefault(String title, Context context) {

        if (title == null || title.equals("<unknown>") || title.trim().equals("") || title.trim().equals("0")) {
            return context.getResources().getString(R.string.title_desconhecido);
        } else {
            return title;
        }

    }

    /**
     * Shows the calling screen's interstitial when RemoteConfig.rule59 allows the action: rule59
     * == 0 allows every action, OutraAcaoComAds is always allowed, and NovaPlaylist is allowed
     * only when rule59 is 1. With rule59 = 2, NovaPlaylist and SoAbreFullPlayer show nothing.
     * adAction must be non-null whenever rule59 is not 0, because equals is called on it. The ad
     * itself is found through the field of the concrete activity type.
     */
    public static void showAdIfAllowed(Activity activity, int userClick, AdAction adAction) {
        // first general filter
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        // Worked case: rule59 = 1 with NovaPlaylist passes through the third test, while rule59 =
        // 1 with SoAbreFullPlayer fails all three tests and returns without showing anything.
        if (RemoteConfig.rule59 == 0
                || adAction.equals(AppUtils.AdAction.OutraAcaoComAds)
                || (adAction.equals(AppUtils.AdAction.NovaPlaylist) && RemoteConfig.rule59 == 1)) {
            try {
                // The controller field is null-checked for each screen so that a screen whose ad
                // controller was not created just skips the ad. tabMusicasAsActivity names its
                // field interstitialManager instead.
                if (activity instanceof Main) {
                    // ads available
                    if (((Main) activity).interstitialAdController != null) {
                        ((Main) activity).interstitialAdController.show(userClick, activity, false);
                    }
                } else if (activity instanceof ListPlayingActivity) {
                    if (((ListPlayingActivity) activity).interstitialAdController != null) {
                        ((ListPlayingActivity) activity).interstitialAdController.show(userClick, activity, false);
                    }
                } else if (activity instanceof SearchActivity) {
                    if (((SearchActivity) activity).interstitialAdController != null) {
                        ((SearchActivity) activity).interstitialAdController.show(userClick, activity, false);
                    }
                } else if (activity instanceof tabMusicasAsActivity) {
                    if (((tabMusicasAsActivity) activity).interstitialManager != null) {
                        ((tabMusicasAsActivity) activity).interstitialManager.show(userClick, activity, false);
                    }
                } else if (activity instanceof ActivityOpen_PD_Fragments) {
                    if (((ActivityOpen_PD_Fragments) activity).interstitialAdController != null) {
                        ((ActivityOpen_PD_Fragments) activity).interstitialAdController.show(userClick, activity, false);
                    }
                } else if (activity instanceof tabAlbunsAsActivity) {
                    // no ads shown from this screen
                } else if (activity instanceof tabNewFilesAsActivity) {
                    // no ads shown from this screen
                } else {
                    // unknown caller: report it
                    try {
                        // The custom key is set before logError so that the resulting report names
                        // the unexpected activity; a failure to set it is ignored so that the
                        // report is still sent.
                        FirebaseCrashlytics.getInstance().setCustomKey("activity", activity.toString());
                    } catch (Exception e) {
                    }
                    app.helpers.AppUtils.logError(true, new Exception("No parent found for ads"), activity);
                }
            } catch (Exception e) {
                // error to report
                app.helpers.AppUtils.logError(true, e, activity);
            }
        }
    }

    /**
     * Thin wrapper over setConnectedItem with SetAction.Remove; null or empty paths are ignored
     * there.
     */
    public static void removeConnectedItem(Context context, String pathFileInRoom) {
        setConnectedItem(context, pathFileInRoom, SetAction.Remove);
    }

    /**
     * Launches a UCrop screen for a local file path. The result is written to a single fixed file
     * in the app's external files directory, so each crop overwrites the last one. Both the aspect
     * ratio and the maximum size come from the screen's pixel size; a 1080x2400 display, for
     * example, gives a 1080:2400 crop capped at 1080x2400 pixels. UCrop delivers the result to the
     * activity's onActivityResult.
     */
    public static void startImageCrop(Activity activity, String fileToCrop) {
        UCrop.of(Uri.parse("file://" + fileToCrop), Uri.parse("file://" + new File(activity.getExternalFilesDir(null), "_TempImgHD2_")))
                // form, ratio based on phone resolution
                .withAspectRatio(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels)
                // maximum -> phone screen resolution
                .withMaxResultSize(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels)
                .start(activity);
    }

    public static void fillAdView(Context mContext, ArrayList adList, ItemViewHolder holder, int CURRENT_FILTER, int contador, int playlistsize) {

        // random ad
        int pixels20 = (int) mContext.getResources().getDimension(R.dimen.size_imageview_ads);

        // Picks one ad view at random. An empty adList makes nextInt(0) throw
        // IllegalArgumentException, so callers must pass at least one view.
        View item = (View) adList.get(new Random().nextInt(adList.size()));

        ViewGroup container = (ViewGroup) holder.itemView;

        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels20));

        // The recycled holder may still contain the ad it showed before, so it is emptied before
        // the new child is added.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // a view can only have one parent
        if (item.getParent() != null) {
            ((ViewGroup) item.getParent()).removeView(item);
        }

        // addView would throw IllegalStateException if item were still attached elsewhere, which
        // is why it is first detached from its previous parent.
        container.addView(item);

    }

    // returns 1 removed, 2 added, 3 remove failed, 4 add failed, 5 nothing done or error
    public static int toggleFavorite(String pathFile, MusicDatabase database, Context mContext) {

        try {

            if (pathFile != null && !pathFile.equals("")) {

                // Paths that start with the explorer-open extra key are refused with an
                // informational toast and count as "nothing done".
                if (pathFile.startsWith(BroadcastRegistry.ExtraKey.URL_File_Open_Explorer.toString())) {
                    Toaster.info(mContext, mContext.getString(R.string.dialog_Create_New_Playlist2), Toast.LENGTH_SHORT).show();
                    return 5;
                }

                // true - item is favorite
                if (database.isFavorite(pathFile, false)) {
                    // true - item was removed from favorites
                    if (database.removeFromPlaylist(pathFile, "-10", false)) {
                        Toaster.success(mContext, mContext.getString(R.string.msg_success_favorite_item_success_remove), Toast.LENGTH_SHORT, true).show();
                        // 1 - item removed from favorites
                        return 1;
                    } else {
                        Toaster.error(mContext, R.string.msg_success_favorite_item_error_remove, Toast.LENGTH_SHORT).show();
                        // 3 - an error occurred while trying to remove from favorites
                        return 3;
                    }
                } else {
                    // addTracksToPlaylist takes a list, so the single path is wrapped in one.
                    ArrayList<String> pathsStringArray = new ArrayList<String>();
                    pathsStringArray.add(pathFile);
                    // option chosen to add items to favorites
                    if (database.addTracksToPlaylist("-10", pathsStringArray)) {
                        Toaster.success(mContext, mContext.getString(R.string.msg_success_favorite_item_success_add), Toast.LENGTH_SHORT, true).show();
                        // 2 - item added to favorites
                        return 2;
                    } else {
                        Toaster.error(mContext, R.string.msg_success_favorite_item_error_add, Toast.LENGTH_SHORT).show();
                        // 4 - an error occurred while trying to save in favorites
                        return 4;
                    }
                }

            }

        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, mContext);
            Toaster.error(mContext, R.string.msg_success_favorite_item_error_add, Toast.LENGTH_SHORT).show();
        }
        return 5;
    }

    /**
     * Prepends padStr (n - length) times. For example, padLeft("42", "0", 5) gives "00042", and a
     * string already n or more characters long is returned unchanged. A multi-character padStr is
     * repeated as a whole on each step, and a null s counts as length 0, so concatenation produces
     * n copies followed by "null".
     */
    public static String padLeft(String s, String padStr, int n) {
        int len = s == null || s.equals("") ? 0 : s.length();
        String lpad = "";
        for (int i = 0; i < n - len; i++) {
            lpad = lpad + padStr;
        }
        return lpad + s;
    }

    // copy a file from one source to another
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // FileInputStream.read returns -1 at end of file, which ends the loop; with a
                // non-empty buffer it does not return 0 before then.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Startup sequence: crash reporting, the database singleton, a stored timestamp, an optional
     * validity-period check that sets app.helpers.AppUtils.enabled, a RemoteConfig refresh,
     * billing SKUs, preferences, and finally the notification colour. The timestamp setting holds
     * its digits in reverse order, so "321" is read back as 123. A missing or unparsable value
     * leaves 0, which makes the elapsed time equal to the whole current epoch time in
     * milliseconds.
     */
    public static void initialize(Context context, boolean checkPeriod) {
        CrashReporter.init(context.getApplicationContext(), false);
        MusicDatabase.getInstance(context);
        String storedValue = MusicDatabase.getInstance(context).getSetting(MusicDatabase.SettingKey.EqPresetBaseA1);
        Long storedTime = 0L;
        if (storedValue != null && !storedValue.equals("")) {
            String decoded = StringUtils.reverse(storedValue);
            try {
                storedTime = Long.valueOf(decoded);
            } catch (Exception e) {
            }
        }
        if (checkPeriod) {
            boolean wasActive = app.helpers.AppUtils.enabled;
            boolean active;
            // Math.abs treats a stored time in the future like one in the past, so a timestamp
            // ahead of the clock still counts as within the period if it is within validityPeriod
            // of now.
            if (Math.abs(System.currentTimeMillis() - storedTime.longValue()) <= RemoteConfig.validityPeriod) {
                active = true;
            } else {
                active = false;
            }
            app.helpers.AppUtils.enabled = active;
            // the period has just run out
            if (wasActive && !active) {
                RemoteConfig.update(context, true);
            } else {
                RemoteConfig.update(context, false);
            }
        } else {
            RemoteConfig.update(context, false);
        }
        BillingManager.initSkus();
        AppPreferences.getInstance(context);
        try {
            if (notificationColor == 0) {
                String savedColor = MusicDatabase.getInstance(context).getSetting(MusicDatabase.SettingKey.NotificationColorKey);
                // The colour is stored as the decimal string of an ARGB int; an empty or absent
                // setting falls back to colorPrimaryBlue. A value that does not parse as an int
                // reaches the catch, which logs it and uses the same default. A saved colour of 0
                // looks "unloaded", so it is read again on each call.
                notificationColor = Integer.parseInt(savedColor == null || savedColor.equals("")
                        ? String.valueOf(context.getResources().getColor(R.color.colorPrimaryBlue)) : savedColor);
            }
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
            notificationColor = context.getResources().getColor(R.color.colorPrimaryBlue);
        }
    }

    /**
     * Builds a display name. If music is empty, shorter than 3 characters or the unknown-album
     * text, it uses aGenerateKey, prefixed by the artist when the artist is known. Otherwise it
     * prefixes the artist unless music already contains it or the artist is unknown. For example,
     * music "Song" with artist "Band" gives "Band Song", and "Band - Song" stays as it is. An
     * empty artist is always "contained", so music is returned as it is. A null music reaches the
     * outer catch and returns "".
     */
    public static String formatTitleWithArtist(Activity mActivity, String music, String artist, String aGenerateKey) {
        String resultado;

        try {

            // if no usable name, use the generated key
            if (music.equals("") || music.equals(mActivity.getString(R.string.album_desconhecido)) || music.length() < 3) {

                if (artist.equals("") || artist.equals(mActivity.getString(R.string.artista_desconhecido))) {
                    // if there's no artist, returns the generated key
                    resultado = String.valueOf(aGenerateKey);
                } else {
                    resultado = artist + " " + aGenerateKey;
                }

            } else {
                // The inner catch covers a null artist in this branch, returning music unchanged
                // rather than "".
                try {
                    // checks that it already includes the artist's name
                    if (music.contains(artist.toString())) {
                        resultado = music;
                    } else if (artist.equals("") || artist.equals(mActivity.getString(R.string.artista_desconhecido))) {
                        resultado = music;
                    } else {
                        resultado = artist + " " + music;
                    }
                } catch (Exception e) {
                    resultado = music;
                }
            }

        } catch (Exception e) {
            resultado = "";
        }

        return resultado;
    }

    /**
     * Returns the value under column for each row as a String, in the same order. String.valueOf
     * turns a missing key into the text "null". Every element must be a HashMap; any other type
     * throws ClassCastException, which this method does not catch. A null or empty list, or a null
     * column, gives a new empty list.
     */
    @SuppressWarnings({"unchecked"})
    public static ArrayList extractColumn(ArrayList arryList, String column) {

        if (arryList == null || arryList.size() == 0) {
            return new ArrayList();
        }
        if (column == null) {
            return new ArrayList();
        }

        int tamanho = arryList.size();

        ArrayList keyList = new ArrayList();

        // cycle through the entire array to extract the column specified by the parameter
        for (int i = 0; i < tamanho; i++) {
            HashMap<Object, Object> row = (HashMap<Object, Object>) arryList.get(i);
            keyList.add(String.valueOf(row.get(column)));
        }

        return keyList;
    }

    /**
     * Builds "<external storage root>/<app name>/ringtones/", creates any missing directories and
     * returns the folder only if it then exists as a directory. The result of mkdirs is ignored
     * because exists and isDirectory are checked afterwards. Any exception is logged and gives
     * null, so callers must handle null.
     */
    public static File getRingtonesDir(Context context) {
        try {
            String sdRoot = Environment.getExternalStorageDirectory().getPath();
            if (!sdRoot.endsWith("/")) {
                sdRoot = sdRoot + "/";
            }
            // sdcard root path
            final String ringtonesDirPath = sdRoot + "/" + context.getString(R.string.app_name) + "/ringtones/";
            // create ringtones directory
            File ringtonesDir = new File(ringtonesDirPath);
            ringtonesDir.mkdirs();
            if (ringtonesDir.exists() && ringtonesDir.isDirectory()) {
                return ringtonesDir;
            } else {
                return null;
            }
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
            return null;
        }
    }

    /**
     * cor is a colour resource id; its alpha is replaced with 255 * alphaFactor, which is 153 at
     * the current factor, and the RGB part is kept.
     */
    public static int getTranslucentColor(Activity mActivity, int cor) {
        return ColorUtils.setAlphaComponent(mActivity.getResources().getColor(cor), (int) (255 * alphaFactor));
    }

    /**
     * Turns a screen filter code into a sort key. Codes 1–6 and 20–24 read the user's saved
     * SortField name, or a per-filter default when none is saved, and then map it to a MediaStore
     * column. Code 0 returns null and code 7 always sorts by DATE_ADDED. A saved name that matches
     * no branch leaves the result null. Only the exception fallback adds a direction (" ASC"); the
     * other results are bare keys.
     */
    public static String getSortColumn(MusicDatabase database, int CURRENT_FILTER) {

        String parametroAdicionarXWindow = null;

        if (CURRENT_FILTER == 0) {
            return null;
        }

        try {

            String tipoSortGerado = null;

            if (CURRENT_FILTER == 1) {
                // user saved sort option, default by file name
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForMusics);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    // Worked case: filter 1 with no saved order becomes NomeArq, which then maps
                    // to DISPLAY_NAME.
                    tipoSortGerado = SortField.NomeArq.name();
                }
            } else if (CURRENT_FILTER == 2) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForAlbun);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.Album.name();
                }
            } else if (CURRENT_FILTER == 3) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForArtist);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.Artista.name();
                }
            } else if (CURRENT_FILTER == 4) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForFolder);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.Titulo.name();
                }
            } else if (CURRENT_FILTER == 5) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForGenre);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.Titulo.name();
                }
            } else if (CURRENT_FILTER == 6) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForPlaylist);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.Titulo.name();
                }
            } else if (CURRENT_FILTER == 7) {
                return MediaStore.Audio.Media.DATE_ADDED;
            } else if (CURRENT_FILTER == 20) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.NomeArq.name();
                }
            } else if (CURRENT_FILTER == 21) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.NomeArq.name();
                }
            } else if (CURRENT_FILTER == 22) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.NomeArq.name();
                }
            } else if (CURRENT_FILTER == 23) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.NomeArq.name();
                }
            } else if (CURRENT_FILTER == 24) {
                tipoSortGerado = database.getSetting(MusicDatabase.SettingKey.OrderForRecents);
                if (tipoSortGerado == null || tipoSortGerado.equals("")) {
                    tipoSortGerado = SortField.Recentes.name();
                }
            }

            // an unknown filter leaves no sort type and ends in the fallback below
            if (tipoSortGerado.equals(SortField.NomeArq.name())) {
                parametroAdicionarXWindow = MediaStore.Audio.Media.DISPLAY_NAME;
            } else if (tipoSortGerado.equals(SortField.Titulo.name())) {
                // Titulo depends on the screen: folders sort by the virtual "PASTA" column, genres
                // by the genre name, playlists by "NAME", and every other filter by the track
                // title.
                if (CURRENT_FILTER == 4) {
                    // folder, virtual column
                    parametroAdicionarXWindow = "PASTA";
                } else if (CURRENT_FILTER == 5) {
                    parametroAdicionarXWindow = MediaStore.Audio.Genres.NAME;
                } else if (CURRENT_FILTER == 6) {
                    parametroAdicionarXWindow = "NAME";
                } else {
                    parametroAdicionarXWindow = MediaStore.Audio.Media.TITLE;
                }
            } else if (tipoSortGerado.equals(SortField.Numero.name())) {
                parametroAdicionarXWindow = MediaStore.Audio.Media.TRACK;
            } else if (tipoSortGerado.equals(SortField.Artista.name())) {
                parametroAdicionarXWindow = MediaStore.Audio.Media.ARTIST;
            } else if (tipoSortGerado.equals(SortField.Album.name())) {
                parametroAdicionarXWindow = MediaStore.Audio.Media.ALBUM;
            } else if (tipoSortGerado.equals(SortField.Data_Add.name())) {
                // sort by date added
                parametroAdicionarXWindow = MediaStore.Audio.Media.DATE_ADDED;
            } else if (tipoSortGerado.equals(SortField.Ano.name())) {
                // sort by year
                parametroAdicionarXWindow = MediaStore.Audio.Media.YEAR;
            } else if (tipoSortGerado.equals(SortField.Recentes.name()) || tipoSortGerado.equals(SortField.TiposRecentes.name())) {
                // Recentes and TiposRecentes are returned as enum names rather than column names,
                // so the caller must recognise them and sort itself.
                parametroAdicionarXWindow = tipoSortGerado;
            }

        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, null);
            // A filter code outside the listed ones, such as 8, leaves tipoSortGerado null; the
            // equals call then throws and lands here, giving DISPLAY_NAME ASC.
            if (CURRENT_FILTER == 24) {
                // default for recents
                parametroAdicionarXWindow = SortField.Recentes.name();
            } else {
                // default for the rest - filename
                parametroAdicionarXWindow = MediaStore.Audio.Media.DISPLAY_NAME + " " + "ASC";
            }
        }

        return parametroAdicionarXWindow;

    }

    /**
     * Builds a SQL fragment that is appended to a MediaStore selection, with one " AND
     * lower(_data) NOT LIKE '%folder%'" clause per excluded folder. For example, the folder "a'b"
     * gives " AND lower(_data) NOT LIKE '%a''b%'", because single quotes are doubled. No excluded
     * folders, a null waitForExpired (unboxing throws) or any other exception gives "".
     */
    public static String buildExcludeFilter(Context context, Boolean waitForExpired) {

        try {
            ArrayList<String> foldersToExclude = AppPreferences.getInstance(context).getExcludeFolders(context);
            StringBuilder stringBuilder = new StringBuilder();
            String columnName = MediaStore.Files.FileColumns.DATA;
            if (!waitForExpired) {
                stringBuilder.append("");
                stringBuilder.append(" AND lower(" + columnName + ")");
            } else {
                stringBuilder.append("");
                stringBuilder.append(" AND lower(" + columnName + ")");
            }
            String result = "";
            for (int i = 0; i < foldersToExclude.size(); i++) {
                // one NOT LIKE clause per excluded folder, quotes escaped for SQL
                result += stringBuilder.toString() + " NOT LIKE '%" + String.valueOf(foldersToExclude.get(i)).replace("'", "''") + "%'";
            }

            return result;
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
            return "";
        }
    }

    /**
     * On API 33 and up it checks READ_MEDIA_AUDIO; on older versions it checks
     * WRITE_EXTERNAL_STORAGE. -1 is PackageManager.PERMISSION_DENIED. When abrirJanela is true, it
     * also opens SplashActivity; NEW_TASK lets this work from a non-Activity context, and
     * SINGLE_TOP avoids stacking a second copy if the splash is already on top. It returns false
     * whether or not the screen is opened.
     */
    public static boolean checkStoragePermission(Context context, boolean abrirJanela) {

        int permission = Build.VERSION.SDK_INT >= 33 ? ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_MEDIA_AUDIO) : ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // if there's no permission open SplashActivity
        if (permission == -1) {
            if (abrirJanela) {
                Intent intentInicio = new Intent(context, SplashActivity.class);
                intentInicio.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentInicio);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both conditions are needed: startForegroundService exists only from API 26 (O), and
     * RemoteConfig.rule53 == 0 turns the feature off.
     */
    public static boolean canUseForegroundService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && RemoteConfig.rule53 != 0;
    }

    /**
     * Returns false when there is no active network; a network that exists but is still connecting
     * also returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns false for errors that should not be reported, mainly tag-reading and file-system
     * failures, and true otherwise. A null message is never reported. Classes are matched by exact
     * class name, so subclasses only match through the message tests or the cause tests. For
     * example, an IOException with the message "Permission denied" returns false, and new
     * RuntimeException("boom") with no cause returns true. Any IOException cause, including
     * FileNotFoundException, suppresses reporting.
     */
    public static boolean isReportableError(Throwable throwable) {

        // null input throws
        if (throwable == null) {
            throw new NullPointerException();
        }

        if (throwable.getMessage() == null) {
            return false;
        }

        if (throwable.getClass().getName().equals(CannotReadException.class.getName())
                || throwable.getClass().getName().equals(InvalidAudioFrameException.class.getName())
                || throwable.getClass().getName().equals(FileNotFoundException.class.getName())
                || throwable.getClass().getName().equals(IllegalArgumentException.class.getName())
                || throwable.getClass().getName().equals(NegativeArraySizeException.class.getName())
                || throwable.getMessage().contains("No Reader associated with this")
                || throwable.getMessage().contains("null tag")
                || throwable.getMessage().contains("Flac Header not found, not a flac file")
                || throwable.getMessage().contains("Bad position")
                || throwable.getMessage().contains("This file does not appear to be an Mp4 file")
                || throwable.getMessage().contains("Failed to allocate")
                || throwable.getMessage().contains("No such file or directory")
                || throwable.getMessage().contains("Read-only file system")
                || throwable.getMessage().contains("Device or resource busy")
                || throwable.getMessage().contains("Transport endpoint is not connected")
                || throwable.getMessage().contains("divide by zero")
                || throwable.getMessage().contains("Permission denied")
                || throwable.getMessage().contains("read failed: EIO (I/O error))")
                || throwable.getMessage().contains("I/O error")
                || throwable.getMessage().contains("This file does not appear to be an Mp4 Audio file")
                || throwable.getMessage().contains("This file appears to be an Mp4 Video file")
                || throwable.getMessage().contains("Wav Format Header not valid")
                || throwable.getMessage().contains("Unable to read file because it is too small to be valid audio file")
                || throwable.getMessage().contains("Wav RIFF Header not valid")
                || throwable.getMessage().contains("No audio header")
                || throwable.getMessage().contains("OggS Header could not be found, not an ogg stream")
                || throwable.getMessage().contains("Unable to determine start of audio in file")
                || throwable.getMessage().contains("GUID is not supported by this reader")
                || throwable.getMessage().contains("Wav Format Header not valid")
                || throwable.getMessage().contains("Could not find the Ogg Setup block")
                || throwable.getMessage().contains("Length of Base64 encoded")
                || throwable.getMessage().contains("Unable to find next atom because identifier is invalid")
                || throwable.getMessage().contains("Cannot find comment block")
                || (throwable.getCause() instanceof IOException || throwable.getCause() instanceof CannotReadVideoException || throwable.getCause() instanceof InvalidAudioFrameException || throwable.getCause() instanceof NegativeArraySizeException)
                || (throwable.getMessage().contains("Unable to find:"))
                || (throwable.getClass().getName().equals(FileNotFoundException.class.getName()))
                || ((throwable.getClass().getName().equals(FileNotFoundException.class.getName())) && throwable.getMessage().contains("(Too many open files)"))
        ) {
            return false;
        }

        return true;

    }

    /**
     * Adds or removes one item from connectedItems and writes the same log entry for either
     * action. A null or empty item, or a null action, does nothing.
     */
    private static void setConnectedItem(Context context, String item, AppUtils.SetAction accao) {
        if (item != null && !item.equals("")) {
            if (accao != null) {
                if (accao.equals(AppUtils.SetAction.Add)) {
                    app.helpers.AppUtils.appendLog(context, "RD_1012", AppUtils.class.getName(), null, "conected", "", null, item, "");
                    connectedItems.add(item);
                } else if (accao.equals(AppUtils.SetAction.Remove)) {
                    app.helpers.AppUtils.appendLog(context, "RD_1012", AppUtils.class.getName(), null, "conected", "", null, item, "");
                    connectedItems.remove(item);
                }
            }
        }
    }

    /**
     * Opens the license and terms screen with fixed flags in its extras; the keys are read by
     * SelfAds_License.
     */
    public static void openLicense(Context context) {

        Intent applicationTermsAsActivity = new Intent(context, SelfAds_License.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_V", false);
        bundle.putBoolean("CALL_F_MAIN", true);
        bundle.putBoolean("SHOW_B_NEW", false);
        bundle.putBoolean("SHOW_V_NEW", false);
        applicationTermsAsActivity.putExtras(bundle);

        context.startActivity(applicationTermsAsActivity);

    }

    /**
     * Counts interval boundaries from indexStart up to and including indexAtual, as (indexAtual -
     * indexStart) / intervalo + 1. For example, start 2, interval 5 and current 13 give 11 / 5 + 1
     * = 3. An intervalo of 0 throws ArithmeticException, and a current index before the start or
     * an empty list gives 0.
     */
    public static int countIntervalItems(ArrayList arraylist, int indexAtual, int indexStart, int intervalo) {

        if (arraylist == null || arraylist.size() <= 0 || indexAtual < indexStart) {
            return 0;
        }

        return ((indexAtual - indexStart) / intervalo) + 1;

    }

    /**
     * NFD splits accented letters into a base letter followed by a combining mark; the mark stays
     * in the string. Sorting still benefits: "Édith" starts with 'E' after decomposition and so
     * sorts before "Zoe", whereas U+00C9 would sort after 'Z'. Null input gives "".
     */
    public static String normalizeText(String stringToRemoveAccents) {

        if (stringToRemoveAccents == null) {
            return "";
        }

        String stringReturn;

        try {
            stringReturn = Normalizer.normalize(stringToRemoveAccents, Normalizer.Form.NFD);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, null);
            // fall back to the original text
            stringReturn = stringToRemoveAccents;
        }

        return stringReturn;

    }

    /**
     * Converts a list position that includes ad rows into a data index by subtracting the ads
     * before it. For example, intervalo 5, menorIndice 5 and indexAtual 17 give 17 - ((12 / 6) +
     * 1) = 14. Positions up to intervalo, or an empty list, are returned unchanged, and
     * menorIndice -1 would divide by zero.
     */
    public static int adjustIndexForAds(ArrayList arraylist, int intervalo, int indexAtual, int menorIndice) {

        int contador;

        if (arraylist == null || arraylist.size() <= 0 || indexAtual <= intervalo) {
            contador = indexAtual;
        } else {
            // subtract the ad positions before this index
            contador = indexAtual - (((indexAtual - intervalo) / (menorIndice + 1)) + 1);
        }

        return contador;

    }

    /**
     * Returns 1 when indexAtual is an ad slot and 0 otherwise. Slots are indexStart and every
     * intervalo + 1 positions after it, so start 3 with interval 5 gives slots 3, 9 and 15. The
     * argument check runs before the empty-list check, so bad arguments throw even for an empty
     * list. Index 0 is an ad only when indexStart is 0, because the equality test comes first.
     */
    public static int isAdPosition(ArrayList arraylist, int indexAtual, int indexStart, int intervalo) {

        // intervalo must not be smaller than the starting index
        if (indexStart > intervalo) {
            throw new UnsupportedOperationException("Invalid value for intervalo or indexInicio");
        }

        if (arraylist == null || arraylist.size() == 0) {
            // 0 -> list must not be null or empty
            return 0;
        }

        if (indexAtual == indexStart) {
            return 1;
        } else if (indexAtual == 0) {
            return 0;
        } else if (indexAtual < indexStart) {
            return 0;
        } else {
            if (((indexAtual - indexStart) % (intervalo + 1) == 0)) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Returns a new list with the same element references in reverse order; a null or empty list
     * is returned as the same instance. The HashMap cast is unchecked, so elements of other types
     * pass through here without error.
     */
    public static ArrayList reverseList(ArrayList arraylist) {

        if (arraylist == null || arraylist.size() == 0) {
            return arraylist;
        }

        // copy in reverse order
        ArrayList<HashMap<String, String>> userList = new ArrayList<HashMap<String, String>>();
        for (int i = 1; i <= arraylist.size(); i++) {
            userList.add((HashMap<String, String>) arraylist.get(arraylist.size() - i));
        }

        arraylist = userList;

        return arraylist;

    }

    /**
     * Stores the current and previous screen names as Crashlytics custom keys, writing "null name"
     * for null. On the first call the previous name is "". lastScreenName is updated outside the
     * try, so it moves forward even if Crashlytics throws.
     */
    public static void setScreenName(String screenName) {
        try {
            if (screenName != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("ScreenNameForCrash", screenName);
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("ScreenNameForCrash", "null name");
            }

            if (lastScreenName != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("ScreenNameForCrashLast", lastScreenName);
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("ScreenNameForCrashLast", "null name");
            }
        } catch (Exception e) {
        }

        lastScreenName = screenName;
    }

    /**
     * Shows a long Snackbar anchored to the view with id idlayout. It does nothing if the activity
     * is gone or finishing, or if that view is missing. The background and text colours are set
     * after make and before show, and any failure is logged instead of thrown.
     */
    public static void showSnackbar(Activity mActivity, int idlayout, int idMensagem) {

        try {

            if (mActivity == null || mActivity.isFinishing() || mActivity.findViewById(idlayout) == null) {
                return;
            }
            Snackbar snackbar = Snackbar
                    .make(mActivity.findViewById(idlayout), idMensagem, Snackbar.LENGTH_LONG);

            int nova_cor = ContextCompat.getColor(mActivity, R.color.small_screen_color);
            snackbar.getView().setBackgroundColor(nova_cor);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white_android));

            snackbar.show();

        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, mActivity);
        }

    }

    /**
     * Records item in connectedItems, stamps the action and its time, and then delivers the
     * command. An explicit Intent to MusicService is used when flag36 is off, or when the
     * PlaybackService instance is absent or not registered on the EventBus; otherwise a
     * PlaybackCommand is posted on the bus. On the bus route a null intentType sends nothing, so
     * only connectedItems is updated. The appendLog codes "1" to "4" record which delivery path
     * ran.
     */
    public static void startMusicService(Context context, Bundle extras, BroadcastRegistry.IntentAction intentType, String item, AppUtils.SetAction setAction) {

        AppUtils.setConnectedItem(context, item, setAction);

        if (intentType != null) {
            AppUtils.lastMusicActionTime = System.currentTimeMillis();
            lastServiceAction = intentType;
        }

        // deliver through the event bus when the service is subscribed, else start it
        if (!RemoteConfig.flag36 || PlaybackService.sInstance == null || !EventBus.getDefault().isRegistered(PlaybackService.sInstance)) {
            Intent fileIntent = new Intent(context.getApplicationContext(), MusicService.class);
            fileIntent.setPackage(context.getPackageName());
            if (intentType != null) {
                fileIntent.setAction(intentType.toString());
            }
            if (extras != null) {
                fileIntent.putExtras(extras);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    app.helpers.AppUtils.appendLog(context, "RD_1077", AppUtils.class.getName(), "ponto", null, null, "1", null, null);
                    context.startService(fileIntent);
                } catch (IllegalStateException e) {
                    // background start refused: retry as a foreground service
                    if (e.getMessage() != null && e.getMessage().contains("Not allowed to start service Intent")) {
                        app.helpers.AppUtils.appendLog(context, "RD_1077", AppUtils.class.getName(), "ponto", null, null, "2", null, null);
                        PlaybackNotification.pendingInitialOpening = true;
                        try {
                            context.startForegroundService(fileIntent);
                        } catch (Exception e1) {
                            if (e1.getMessage() != null && e1.getMessage().contains("not allowed due to mAllowStartForeground")) {
                                // ignored
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(e1);
                            }
                        }
                    } else {
                        // error to report
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } else {
                app.helpers.AppUtils.appendLog(context, "RD_1077", AppUtils.class.getName(), "ponto", null, null, "4", null, null);
                context.startService(fileIntent);
            }

        } else {
            app.helpers.AppUtils.appendLog(context, "RD_1077", AppUtils.class.getName(), "ponto", null, null, "3", null, null);

            if (intentType != null) {
                PlaybackCommand service = new PlaybackCommand(intentType, extras);
                EventBus.getDefault().post(service);
            }
        }
    }

    /**
     * Available app themes; theme starts as White.
     */
    public enum ThemeStyle {
        White,
        Black,
        BlueToolbar,
        BlackToolbar,
        AquaToolbar,
        UserColor
    }

    /**
     * Tells setConnectedItem whether to add or remove an item; a null value makes it do nothing.
     */
    public enum SetAction {
        Add,
        Remove
    }

    /**
     * Passed to showAdIfAllowed, where each constant is allowed under different
     * RemoteConfig.rule59 values; SoAbreFullPlayer is allowed only when rule59 is 0.
     */
    public enum AdAction {
        NovaPlaylist,           // new playlist
        SoAbreFullPlayer,
        OutraAcaoComAds
    }

    /**
     * getSortColumn compares saved settings against name(), so renaming a constant stops saved
     * sort preferences with the old name from matching.
     */
    public enum SortField {
        NomeArq,
        Titulo,
        Numero,
        Artista,
        Album,
        Data_Add,
        Ano,
        Recentes,
        TiposRecentes
    }

    /**
     * Raw Comparator for list rows stored as Maps, ordering them by the String value under
     * sortKey. It compares uppercase text in Locale.US, so the order does not depend on the device
     * locale.
     */
    public static class SortComparator implements Comparator {

        private final String sortKey;
        private Boolean stripAccent = false;
        private Boolean numericKey = false;

        /**
         * TRACK, DATE_ADDED and YEAR are compared as zero-padded numbers; any other key is
         * compared as text. A null key is treated as text.
         */
        public SortComparator(String aSortKey, Boolean stripAccentBoolean) {
            sortKey = aSortKey;
            stripAccent = stripAccentBoolean;
            if (aSortKey != null && (aSortKey.equals(MediaStore.Audio.Media.TRACK) || aSortKey.equals(MediaStore.Audio.Media.DATE_ADDED) || aSortKey.equals(MediaStore.Audio.Media.YEAR))) {
                numericKey = true;
            } else {
                numericKey = false;
            }
        }

        /**
         * When stripAccent is true it takes precedence: each value is first reduced with
         * PathUtils.getFolderName. A missing value becomes "" through normalizeText, so it sorts
         * first; in numeric mode it becomes fifteen zeros. Padding makes string order follow
         * number order for values up to 15 digits: "9" becomes "000000000000009", which sorts
         * before "000000000000010".
         */
        @SuppressWarnings("unchecked")
        public int compareMaps(Map firstM, Map secondM) {
            String firstValue;
            String secondValue;
            if (stripAccent) {
                firstValue = normalizeText(PathUtils.getFolderName((String) firstM.get(sortKey))).toUpperCase(Locale.US);
                secondValue = normalizeText(PathUtils.getFolderName((String) secondM.get(sortKey))).toUpperCase(Locale.US);
            } else if (numericKey) {
                firstValue = normalizeText((String) firstM.get(sortKey)).toUpperCase(Locale.US);
                secondValue = normalizeText((String) secondM.get(sortKey)).toUpperCase(Locale.US);
                // leftpad the number, for string comparison, to 15 characters
                firstValue = padLeft(firstValue, "0", 15);
                secondValue = padLeft(secondValue, "0", 15);
            } else {
                firstValue = normalizeText((String) firstM.get(sortKey)).toUpperCase(Locale.US);
                secondValue = normalizeText((String) secondM.get(sortKey)).toUpperCase(Locale.US);
            }

            return firstValue.compareTo(secondValue);
        }

        /**
         * Every element must be a Map; anything else throws ClassCastException from the cast.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareMaps((Map) arg0, (Map) arg1);
        }
    }
}
