/*
 * Shows the now-playing screen for a track held by a playback service, and turns taps, swipes and
 * menu choices into commands for that service. Service answers arrive on the EventBus only between
 * onStart and onStop. onMessageEvent copies each answer into mLastDataOfFile and the position
 * fields, then redraws through updateTrackInfo, updatePlaybackState and the loop and shuffle
 * updaters. Cover artwork is requested through ArtworkLoader and comes back in artworkListener,
 * which recentres the cover pager through selectCoverPage and pageChangeListener. onStart must run
 * first: it builds the progress executor, registers on the bus, and lets openExplorerFile resolve
 * an explorer launch and contact the service.
 */
package com.lorverix.musicplayer.player;

import static app.helpers.AppUtils.appendLog;
import static app.helpers.AppUtils.logError;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.ads.banner.BannerAdManager;
import app.ads.banner.InterstitialManager;
import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.billing.ScanMode;
import app.dialogs.ArtworkLoader;
import app.dialogs.CountdownTimerDialog;
import app.dialogs.DeleteCallback;
import app.dialogs.SdCardFileHelper;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.LaunchOrDownloadDialog;
import app.dialogs.LyricsEditDialog;
import app.dialogs.MediaCacheUpdater;
import app.dialogs.MediaFileDeleter;
import app.dialogs.PlaylistPickerDialog;
import app.dialogs.SharePickerDialog;
import app.dialogs.TagEditorDialog;
import app.folder.PathUtils;
import app.fullplayer.ui.FullPlayerPagerAdapter;
import app.helpers.AppUtils;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.utils.ViewPagerFixed;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.equalizer.EqualizerActivity;
import com.lorverix.musicplayer.listPlaying.ListPlayingActivity;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.preferences.PrefActivity;
import com.lorverix.musicplayer.service.AudioPlayer;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.service.PlaybackNotification;
import com.lorverix.musicplayer.service.PlaybackService;
import com.lorverix.musicplayer.skinManagerNew.NewSkinManagerActivity;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ringtone.RingtoneSetter;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Full-screen player. Service answers arrive in onMessageEvent, and commands go out through
 * app.dialogs.AppUtils.startMusicService or as PlaybackCommand events. The cover pager has three pages: 1 is the
 * current track, and 0 and 2 are swiped to for previous and next.
 */
public class FullScreenPlayerActivity extends AppCompatActivity {
    /**
     * Static, so it outlives any one instance. onBackPressed sets it to true, and the album,
     * artist and folder menu entries set it to false just before they leave for another screen.
     */
    public static boolean wasBackPressed;
    /**
     * Static flag. applyCoverImage sets it when a cover edit is sent to the service, and the next
     * Resposta_BroadCastMetadataUpdate answer clears it. If it is still set at onStop and the
     * remote context token contains "Image", the missing answer is reported and the flag is
     * cleared.
     */
    private static boolean imageUpdatePending;
    private InterstitialManager adManager;
    private BannerAdManager adHelper;
    private TagEditorDialog tagEditor;
    private LyricsEditDialog lyricsEditor;
    /**
     * onCreate builds it with artworkListener, and onDestroy shuts it down. Menu paths that find
     * it null build one without a listener and only use the values its lookups return.
     */
    private ArtworkLoader coverLoader;
    private ImageLoader imageLoader;
    private Intent mLaunchIntent;
    /**
     * Wall-clock time of the last swipe to the previous cover page, or 0 when no skip is waiting
     * for an answer. Any current-item, seek, playlist or error answer resets it. onStop reports a
     * wait longer than 3000 ms.
     */
    private long mLastTapTime = 0;
    /**
     * Same as mLastTapTime, but stamped by a swipe to the next cover page.
     */
    private long mLastTapTimeNextMusic = 0;
    /**
     * Set to the time of onStart and reset to 0 by the first answer. onStop turns a value still
     * set into an elapsed time and reports it when above 3000 ms. Several error paths also attach
     * it as a crash key.
     */
    private long mDebugTimerForSessionOpenIni = 0;
    private ImageView loopButton, previousButton, nextButton, playPauseButton, shuffleButton;
    ImageButton equalizerButton, playlistButton, optionsButton;
    /**
     * A new executor is created in each onStart and shut down in onStop. startProgressUpdates
     * dereferences it, so ticks can only be scheduled between those two calls. Bus answers, which
     * are what start the ticks, can only arrive in that same window.
     */
    private ScheduledExecutorService executor = null;
    /**
     * Created on the main thread, so each tick from the executor thread is posted through it
     * before updateProgress touches views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Request code 11. onActivityResult treats it and code 10 as picked-cover results, and for 11
     * it reads the URI from the result without a fallback.
     */
    private int OPEN_DOCUMENT_CODE = 11;
    private TextView artistText, albumText, titleText, timeStartText, timeEndText;
    private SeekBar progressBar;
    private View timeContainer, controllersContainer;
    private FullPlayerPagerAdapter coverPagerAdapter;
    private ViewPagerFixed coverPager;
    private ImageButton shareButton, favoriteButton;
    private PopupMenu optionsMenu;
    /**
     * Created in onCreate and disconnected in onDestroy. checkPurchaseAndQuery is run on
     * notification launches and on explorer launches.
     */
    private BillingManager usageTracker;
    /**
     * Set by the share button when the interstitial was not shown at tap time. onResume shows the
     * deferred ad on return, when flag29 is false, and clears the flag.
     */
    private boolean adPending = false;
    /**
     * Passed to TagEditorDialog. A completed scan that reports a null or empty path is logged as
     * an error; any other result is ignored.
     */
    MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String caminho, Uri uri) {
            if ((caminho == null) || (caminho.equals("")))
                logError(true, new Exception("Null Metadata Scan"), FullScreenPlayerActivity.this);
        }
    };
    /**
     * False from the moment a new file is shown until artworkListener accepts that file's artwork.
     * While it is false, selectCoverPage returns at once, so the pager is never recentred for a
     * cover that has not arrived.
     */
    private boolean coverReady = false;
    /**
     * The two buttons use separate handlers, so clearing all messages when one button is released
     * cannot cancel the other button's repeat.
     */
    private Handler mHandlerLongPressPrevious = new Handler();
    private Handler mHandlerLongPressNext = new Handler();
    /**
     * The repeating runnable sets it once the press has lasted 500 ms. The release handler reads
     * it to choose between a plain skip and simply ending a rewind, then clears it.
     */
    private boolean longPressedPrevious = false;
    private boolean longPressedNext = false;
    /**
     * Posts one rewind command, then posts itself again after PlaybackService.SkipIntervalMs. A
     * held button therefore sends one rewind per interval until ACTION_UP or ACTION_CANCEL removes
     * the runnable.
     */
    Runnable mLongPressedPrevious = new Runnable() {
        @Override
        public void run() {
            longPressedPrevious = true;
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_FastRewind, null));
            mHandlerLongPressPrevious.postDelayed(this, PlaybackService.SkipIntervalMs);
        }
    };
    /**
     * Same repeat as mLongPressedPrevious, but sends fast-forward commands from the next button.
     */
    Runnable mLongPressedNext = new Runnable() {
        @Override
        public void run() {
            longPressedNext = true;
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_FastFoward, null));
            mHandlerLongPressNext.postDelayed(this, PlaybackService.SkipIntervalMs);
        }
    };
    /**
     * Height of the full-player banner, measured in onCreate, or 0 when no banner is shown. Every
     * loadCoverImage call receives it.
     */
    private int mAdVerticalOffset = 0;
    private Drawable playDrawable, pauseDrawable, loopDisabledDrawable, shuffleEnabledDrawable,
            shuffleDisabledDrawable, loopAllDrawable, loopOneDrawable, loopNextPlaylistDrawable;
    /**
     * Empty unless openExplorerFile handled an explorer launch. It then holds one of three values:
     * the MediaStore id; the explorer prefix followed by the path, for a readable file missing
     * from MediaStore; or "-1" when nothing could be opened. onBackPressed removes the whole task
     * while it is non-empty, and onRestart clears it.
     */
    private String idItemCorrente = "";
    private SdCardFileHelper imagemBackupEditor;
    /**
     * Position and sampling time from the last service answer. updateProgress subtracts the time
     * from SystemClock.elapsedRealtime, so the time must be on that clock, as PlaybackStateCompat
     * update times are.
     */
    private long mLastPositionUpdateTime, mCurrentPosition;
    /**
     * One runnable is reused for the main-thread handler, so every executor tick posts the same
     * object.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Multiplier applied to the elapsed time when the position is estimated: at 1.0 the bar
     * advances 1000 ms per second of real time.
     */
    private float mPlaybackSpeed;
    /**
     * Copy of the extras of the latest current-item or metadata answer. Every menu action reads
     * its URL, id, album and artist from here. onStart resets it to null, so until the first
     * answer arrives those actions find no data.
     */
    private Bundle mLastDataOfFile = null;
    /**
     * PlaybackStateCompat state from the latest answer, or -1 when the answer lacked it.
     * togglePlayPause and updateProgress both branch on it.
     */
    private int mCurrentState;
    /**
     * True when onCreate received saved state. openExplorerFile then only asks the service for its
     * current item and never forwards the launch extras.
     */
    private Boolean WasRestaurated = false;
    /**
     * Set at the end of onCreate and cleared by the first openExplorerFile call. Only the first
     * onStart after a fresh creation can therefore forward the launch extras to the service as a
     * new playlist.
     */
    private Boolean mIsFullscreenActivityEscutandoEventos = false;

    /**
     * Keeps startProgressUpdates from scheduling a second repeating task. Only stopProgressUpdates
     * clears it.
     */
    private boolean mProgressUpdaterRunning = false;
    /**
     * URL whose artwork was last requested. loadCoverForMetadata skips a request for the same URL,
     * and artworkListener drops results for any other URL. Setting it to "" forces the next
     * request through.
     */
    private String mLastFileUrl = null;
    /**
     * Together with alternativeCoverPath, hands a forced cover image from selectCoverPage to
     * pageChangeListener. The path is applied when the pager reaches page 1 after setCurrentItem.
     */
    private boolean mNeedToSelectAlternativeCover = false;
    private String alternativeCoverPath = null;
    /**
     * Handle of the repeating tick task, kept so stopProgressUpdates can cancel it.
     */
    private ScheduledFuture mProgressNotificationTask;

    /**
     * Posts a one-time notification that opens NewSkinManagerActivity. The imgPackAcess setting
     * holds the state: missing or empty means there is nothing to do, "true" means the
     * notification was already sent, and any other value is read as a millisecond timestamp. Once
     * enough time has passed since that timestamp, the notification is posted and the setting
     * becomes "true". A non-numeric value makes parseLong throw; the error is logged and the
     * setting stays unchanged.
     */
    private void showNewFeatureNotification() {
        try {
            MusicDatabase db = MusicDatabase.getInstance(this);

            String valorAcesso = db.getSetting(MusicDatabase.SettingKey.imgPackAcess);
            if (valorAcesso == null || valorAcesso.equals("")) return;
            if (valorAcesso.equals("true")) return; // já avisou

            if (!AppUtils.canShowNotifications(this)) return;
            long lastLaunch = Long.parseLong(valorAcesso);

            // RC: 5 minutos / normal: 60 minutos
            int intervalo = (RemoteConfig.rule47 != -1) ? 5 * 60 * 1000 : 60 * 60 * 1000;

            // Math.abs also counts a stored time in the future as elapsed. Example with the
            // 60-minute interval of 3,600,000 ms: stored 1,000,000 and now 4,600,000 gives exactly
            // 3,600,000, which passes the >= test.
            if (Math.abs(System.currentTimeMillis() - lastLaunch) >= intervalo) {

                Context context = this;

                // Notification channels exist from Android 8 (API 26). Creating a channel whose id
                // already exists is allowed, so this runs on every qualifying call.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager manager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);

                    CharSequence name = context.getString(R.string.notificationchannelinfo);
                    String description = context.getString(R.string.notificationchannelinfo2);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(
                            PlaybackNotification.infoTag, name, importance);

                    channel.setDescription(description);
                    manager.createNotificationChannel(channel);
                }

                NotificationCompat.Builder builder;

                // From Android 8 the builder must name the channel created above; older versions
                // use the constructor without a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(context,
                            PlaybackNotification.infoTag);
                } else {
                    builder = new NotificationCompat.Builder(context);
                }

                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

                Intent intent = new Intent(context, NewSkinManagerActivity.class);
                Bundle b = new Bundle();
                intent.putExtras(b);
                // NEW_TASK combined with CLEAR_TASK opens the skin manager as the only activity of
                // a fresh task, replacing whatever that task held.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
                // code. Android 12 and later require an explicit mutability flag, which
                // FLAG_MUTABLE supplies.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        9921,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                builder.setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(),
                        R.mipmap.launcher48dp))
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.msg_new_features))
                        .setContentText(context.getString(R.string.msg_new_features_subtitle))
                        .setTicker(context.getString(R.string.app_name))
                        .setSmallIcon(R.drawable.launcher24dpsobordas_notification)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent);

                // A fixed notification id, so posting again replaces a notification with that id
                // that is still showing.
                NotificationManagerCompat.from(context).notify(10119, builder.build());

                try {
                    // Writing "true" right after posting is what makes the notification one-time.
                    // A later call returns at the "true" check.
                    db.saveSetting(MusicDatabase.SettingKey.imgPackAcess, "true");
                } catch (Exception ex) {
                    logError(true, ex, this);
                }
            }
        } catch (Exception ex) {
            logError(true, ex, this);
        }
    }

    /**
     * Opens the image picker for the current track. When a path is chosen, it is handed with the
     * track URL to applyCoverImage. origem only labels log entries.
     */
    private void startCoverEdit(String origem) {

        String FinalUrlFile = "";
        try {
            // The track URL follows a rule repeated by every menu action here. A stored answer
            // with a URL supplies it. No stored answer while AudioPlayer.playerInfo is empty ends
            // quietly. Anything else throws so the state gets reported; for example, a null bundle
            // with non-empty playerInfo reaches the catch. A bundle without a URL while playerInfo
            // is empty yields a null URL.
            if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals("")))
            {
                if (mLastDataOfFile == null)
                    return;
                else
                    FinalUrlFile = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
            }
            else
                throw new Exception("Null mLastDataOfFile");
        } catch (Exception ex) {

            // This catch does not return, unlike the menu copies of the rule. The picker still
            // opens with an empty URL; renameEditedFile later rejects "" and applyCoverImage shows
            // its error toast.
            FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
            FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
            logError(true, ex, this);
        }

        // The interstitial appears here when flag29 is set, and in applyCoverImage when it is not.
        // An edit started here that saves successfully therefore shows it at one point or the
        // other.
        if (adManager != null)
            if (RemoteConfig.flag29)
                adManager.show(RemoteConfig.rule39, this, false);
        ImagePickerDialog dialog = new ImagePickerDialog();

        appendLog(FullScreenPlayerActivity.this, "changeImageMusic_ini_" + origem,
                FullScreenPlayerActivity.class.getName(),
                "mLastDataOfFile",
                "mLastFileSolicitedOnService",
                "finalUrlFile",
                mLastDataOfFile, AudioPlayer.currentUrl, FinalUrlFile);

        // An anonymous class can only capture effectively final locals, and FinalUrlFile is
        // reassigned above, so a final copy is taken for the callback.
        final String fFinalUrlFile = FinalUrlFile;

        dialog.show2(
                FullScreenPlayerActivity.this,
                albumText.getText().toString(),
                artistText.getText().toString(),
                titleText.getText().toString(),
                new ImagePickerDialog.PathCallback() {
                    @Override
                    public void onPathSelected(String path) {
                        applyCoverImage(fFinalUrlFile, path, true, origem);
                    }
                }
        );
    }

    /**
     * Stores a picked image as the track's cover file and asks the service to refresh the track's
     * metadata. The try block throws in every case, so control always reaches renameEditedFile in
     * the catch. Only when that move fails is an error shown, and the expected "null tag" message
     * is kept out of the crash log. On success the image cache is trimmed, imageUpdatePending is
     * set, and a metadata-update command carries the current title, artist and album texts.
     */
    private void applyCoverImage(String FinalUrlFile, String mPath, boolean firstOpen, String origem) {
        try {
            throw new Exception("null tag");
        } catch (OutOfMemoryError | Exception ex) {
            // without an embedded tag the picked image is stored beside the app files instead
            if (!renameEditedFile(mPath, FinalUrlFile)) {
                if (ex.getMessage() != null)
                    if (!(ex.getMessage().contains("null tag"))) {
                        FirebaseCrashlytics.getInstance().setCustomKey("musicpath", FinalUrlFile);
                        FirebaseCrashlytics.getInstance().setCustomKey("imagempath", mPath);
                        logError(true, ex, FullScreenPlayerActivity.this);
                    }
                toast.Toaster.error(FullScreenPlayerActivity.this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            imageLoader.trimMemory(ImageLoader.ImageEvent.ChangeImage);

            android.os.Bundle params = new android.os.Bundle();
            // The bundle keys are the ones the metadata-update command reads. The texts come from
            // the views, so they are whatever the screen shows at this moment.
            params.putString("caminhoMusica", FinalUrlFile);
            params.putString("nome", titleText.getText().toString().trim());
            params.putString("artista", artistText.getText().toString().trim());
            params.putString("album", albumText.getText().toString().trim());
            // The Resposta_BroadCastMetadataUpdate branch of onMessageEvent clears it. onStop
            // reports it if it is still set.
            imageUpdatePending = true;

            appendLog(FullScreenPlayerActivity.this, "changeImageOnMusic_end_" + origem, FullScreenPlayerActivity.class.getName(),
                    "mLastDataOfFile",
                    "mLastFileSolicitedOnService",
                    "mLastUrlImgFile",
                    mLastDataOfFile, AudioPlayer.currentUrl, mLastFileUrl);

            // When a Resposta_BroadCastMetadataUpdate answer arrives, onMessageEvent empties
            // mLastFileUrl so the changed cover is requested again for the same URL.
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, params));
            toast.Toaster.success(FullScreenPlayerActivity.this, getString(R.string.msg_no_sucesso_edit_Metadata), 1, true).show();
            if (adManager != null)
                if (!RemoteConfig.flag29)
                    adManager.show(RemoteConfig.rule39, this, false);
        } catch (Exception ex) {
            logError(true, ex, this);
        }
    }

    /**
     * Brings the cover pager to position, with an optional forced image path; every caller in this
     * class passes 1. Guards end the call when the pager is missing, the artwork is not ready, or
     * the page is already shown and nothing is forced. On the page already shown, a forced path is
     * loaded at once. Otherwise the pager is hidden, the forced path is stored for
     * pageChangeListener, and setCurrentItem jumps without animation.
     */
    private void selectCoverPage(int position, boolean force, String pathForce) {
        if (coverPager == null) {
            logError(true, new Exception("RD_1068"), this);
            appendLog(FullScreenPlayerActivity.this, "RD_1068", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
            return;
        }
        if (!coverReady) {
            appendLog(FullScreenPlayerActivity.this, "RD_1069", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
            return;
        }
        if ((coverPager.getCurrentItem() == position) && !force) {
            appendLog(FullScreenPlayerActivity.this, "RD_1070", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
            return;
        }
        if ((coverPager.getCurrentItem() == position) && force) {

            appendLog(FullScreenPlayerActivity.this, "RD_1071", FullScreenPlayerActivity.class.getName(), "adaptercapas",
                    "mLastFileSolicitedOnService", "mLastUrlImgFile", coverPagerAdapter, AudioPlayer.currentUrl, mLastFileUrl);
            if (coverPagerAdapter == null)
                {
                    logError(true, new Exception("mFragmentImagem null 3"), this);
                    appendLog(FullScreenPlayerActivity.this, "My: mFragmentImagem null 3", FullScreenPlayerActivity.class.getName(), "adaptercapas",
                            "mLastFileSolicitedOnService", "mLastUrlImgFile", coverPagerAdapter, AudioPlayer.currentUrl, mLastFileUrl);
                }

            try {
                coverPagerAdapter.loadCoverImage(pathForce, coverPager, FullScreenPlayerActivity.this, mAdVerticalOffset, 0);

            } catch (Exception e) {
                logError(true, e, this);
            }
            return;
        }

        // The pager stays hidden until pageChangeListener handles page 1. Its non-forced branch
        // shows the pager again; its forced branch passes the pager to loadCoverImage.
        coverPager.setVisibility(View.INVISIBLE);
        // A non-forced call clears any path stored earlier, so a stale forced cover is not applied
        // on the next arrival at page 1.
        if (force) {
            mNeedToSelectAlternativeCover = true;
            alternativeCoverPath = pathForce;
        } else {
            mNeedToSelectAlternativeCover = false;
            alternativeCoverPath = null;
        }
        // Without animation, setCurrentItem still calls onPageSelected(1) when the page changes.
        // That call is where the stored path is used.
        coverPager.setCurrentItem(1, false);
    }

    /**
     * Requests artwork for the track in metadata unless its URL is the one already requested.
     * mLastFileUrl is updated before the request so artworkListener can match the reply. The album
     * id and music id travel with the URL to the loader.
     */
    private void loadCoverForMetadata(Bundle metadata){

        String newUrlFile = metadata.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
       if (((mLastFileUrl != null) && (mLastFileUrl.equals(newUrlFile)))) {
            appendLog(FullScreenPlayerActivity.this, "My: onMetadataChanged received, fetch same file", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
            return;
        }

        appendLog(FullScreenPlayerActivity.this, "My: onMetadataChanged received, fetch other file", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
        mLastFileUrl = newUrlFile;

        if (coverLoader == null)
            coverLoader = new ArtworkLoader(this, "Fullp", artworkListener);

        coverLoader.requestImage(newUrlFile, false, metadata.getString(BroadcastRegistry.ExtraKey.AlbumID.name()), metadata.getString(BroadcastRegistry.ExtraKey.IDMusic.name()), null, -1);
    }

    /**
     * Redraws the transport controls for a service state. Playlist start and end answers first
     * recentre the cover pager. The content container hidden in onStop is shown again here, so the
     * screen reappears with the first answer after a restart. States not listed, such as
     * buffering, leave the controls and ticks as they were.
     */
    private void updatePlaybackState(int playingState, BroadcastRegistry.IntentAction actionFinal, Long PlaybackObj_getPositionLong, Long PlaybackObj_getLastPositionUpdateTime, Float PlaybackObj_getPlaybackSpeedFloat)
    {
        if ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni)) || (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd))) {
            selectCoverPage(1, false, null);
        }

        findViewById(R.id.activity_full_player_sub_main_content).setVisibility(View.VISIBLE);


        switch (playingState) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_ERROR:
                // Paused-like states show the play icon. The ticking task is cancelled before one
                // last draw places the thumb at the reported position, so the bar does not drift
                // afterwards.
                controllersContainer.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(playDrawable);
                titleText.setVisibility(View.VISIBLE);
                artistText.setVisibility(View.VISIBLE);
                timeContainer.setVisibility(View.VISIBLE);
                stopProgressUpdates();
                updateProgress();
                break;
            // Playing shows the pause icon and starts ticks. startProgressUpdates ignores repeat
            // calls while a task runs, so each playing answer can call it safely.
            case PlaybackStateCompat.STATE_PLAYING:
                controllersContainer.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(pauseDrawable);
                timeContainer.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                artistText.setVisibility(View.VISIBLE);
                startProgressUpdates();
                break;
        }
    }

    /**
     * Runs on every onStart and, as a recovery step, after several failed commands. When the
     * launch intent carries the explorer action, URL_FILE is turned into a file path or MediaStore
     * id, looked up, and replaced by extras that describe a one-item playlist. Afterwards
     * WasRestaurated and the listening flag decide whether the launch extras go to the service as
     * a new playlist or the service is only asked for its current item. A failure to start the
     * service shows a dialog that closes the activity.
     */
    private synchronized void openExplorerFile(String CallAction)
    {
        Cursor cursor = null;
        try {
            appendLog(FullScreenPlayerActivity.this, "RD_1022" + CallAction, FullScreenPlayerActivity.class.getName(), "intent", "isfinishing", null, getIntent(), isFinishing(), null);
            if ((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equals("carvalho.explorer"))) {
                idItemCorrente = "";
                appendLog(FullScreenPlayerActivity.this, "RD_1004",
                        FullScreenPlayerActivity.class.getName(), "ponto", null, null, "30", null, null);
                // Explorer launches run the same purchase query as notification launches in
                // onCreate.
                usageTracker.checkPurchaseAndQuery(FullScreenPlayerActivity.this, 1);
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String selection;
                String[] selectionArgs;
                String[] projection = {MediaStore.Audio.Media._ID};
                // Extras are expected for the explorer action. If they are missing, this throws,
                // and the catch shows the not-found toast and clears the extras.
                String urlFile = getIntent().getExtras().getString("URL_FILE");
                String filePath;
                boolean achouTratamento = true;

                // content URI paths that carry a file path
                if (urlFile.startsWith("/file/")) {
                    // Each prefix is cut at its length minus one, so the remaining path keeps its
                    // leading slash. "/file/storage/emulated/0/a.mp3".substring(5) gives
                    // "/storage/emulated/0/a.mp3". If that path does not exist, it is tried under
                    // the external storage root instead.
                    filePath = new File(urlFile.substring(5, urlFile.length())).exists()
                            ? urlFile.substring(5, urlFile.length())
                            : Environment.getExternalStorageDirectory() + urlFile.substring(5, urlFile.length());
                } else if (urlFile.startsWith("/external_files/")) {
                    // "/external_files" is 15 characters. "/external_files/Music/a.mp3" becomes
                    // "/Music/a.mp3", and if that does not exist on its own, the external storage
                    // root plus "/Music/a.mp3".
                    filePath = new File(urlFile.substring(15, urlFile.length())).exists()
                            ? urlFile.substring(15, urlFile.length())
                            : Environment.getExternalStorageDirectory() + urlFile.substring(15, urlFile.length());
                } else if (urlFile.startsWith("/document//")) {
                    // "/document/" is 10 characters. When the whole string is not an existing
                    // path, "/document//sdcard/a.mp3" falls back to "/sdcard/a.mp3".
                    filePath = new File(urlFile).exists() ? urlFile : urlFile.substring(10, urlFile.length());
                } else if (urlFile.startsWith("/bluetooth/")) {
                    // "/bluetooth" and, in the next branch, "/root_path" are also 10 characters.
                    // substring(10) keeps the slash that starts the rest of the path.
                    filePath = new File(urlFile).exists() ? urlFile : urlFile.substring(10, urlFile.length());
                } else if (urlFile.startsWith("/root_path/")) {
                    filePath = new File(urlFile).exists() ? urlFile : urlFile.substring(10, urlFile.length());
                } else if (urlFile.startsWith("/uc_download/")) {
                    // This prefix and "/downloads/" below are kept whole and only placed under the
                    // external storage root. For example, "/downloads/x.mp3" becomes the root
                    // followed by "/downloads/x.mp3".
                    filePath = new File(urlFile).exists() ? urlFile : Environment.getExternalStorageDirectory() + urlFile;
                } else if (urlFile.startsWith("/downloads/")) {
                    filePath = new File(urlFile).exists() ? urlFile : Environment.getExternalStorageDirectory() + urlFile;
                } else if (urlFile.startsWith("/document/raw:")) {
                    // "/document/raw:" is 14 characters. The text after "raw:" is tried as an
                    // absolute path, and the untouched string is the fallback.
                    filePath = new File(urlFile.substring(14, urlFile.length())).exists() ? urlFile.substring(14, urlFile.length()) : urlFile;
                } else if (urlFile.startsWith("/files/storage/")) {
                    // "/files", "/root" and "/filemanager" are 6, 5 and 12 characters. Each of the
                    // three branches keeps the path from "/storage/" onward when that file exists.
                    filePath = new File(urlFile.substring(6, urlFile.length())).exists() ? urlFile.substring(6, urlFile.length()) : urlFile;
                } else if (urlFile.startsWith("/root/storage/")) {
                    filePath = new File(urlFile.substring(5, urlFile.length())).exists() ? urlFile.substring(5, urlFile.length()) : urlFile;
                } else if (urlFile.startsWith("/filemanager/storage/")) {
                    filePath = new File(urlFile.substring(12, urlFile.length())).exists() ? urlFile.substring(12, urlFile.length()) : urlFile;
                } else {
                    if (!urlFile.startsWith("/document/primary:") && urlFile.startsWith("/document/") && urlFile.length() > 20) {
                        String LinkChar = urlFile.substring(19, 20);
                        if (LinkChar.equals(":")) {
                            // left unhandled
                        }
                    }
                    // An unrecognised form passes through unchanged. achouTratamento false marks
                    // it, so a later lookup failure is reported as an error.
                    filePath = urlFile;
                    achouTratamento = false;
                }

                // content URI paths that carry a media id; the id is bound as an argument
                String id = null;
                // Each id form takes the text after the last slash or colon:
                // "/external/audio/media/42" gives "42" and "/document/msf:17" gives "17". The
                // bare "/document/" form only counts when that last segment is numeric.
                if (filePath.startsWith("/external/audio/media/"))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                else if (filePath.startsWith("/document/msf:"))
                    id = filePath.substring(filePath.lastIndexOf(":") + 1, filePath.length());
                else if (filePath.startsWith("/external/file/"))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                else if (filePath.startsWith("/document/audio:"))
                    id = filePath.substring(filePath.lastIndexOf(":") + 1, filePath.length());
                else if (filePath.startsWith("/document/") && AppUtils.isNumeric(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length())))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                else if (filePath.startsWith("/all_downloads/"))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                else if (filePath.startsWith("/item/"))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                else if (filePath.startsWith("/external/downloads/"))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                else if (filePath.startsWith("/external_primary/audio/media/"))
                    id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

                // A found id is looked up by _ID and also counts as recognised. Otherwise the
                // resolved path is matched against the _data column, among rows flagged is_music.
                if (id != null) {
                    selection = MediaStore.Audio.Media._ID + "=?";
                    selectionArgs = new String[]{id};
                    achouTratamento = true;
                } else {
                    selection = "is_music AND _data=?";
                    selectionArgs = new String[]{filePath};
                }

                cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // Only _ID is projected, and the first row's value becomes idItemCorrente. A
                // failure to read it is logged and leaves idItemCorrente empty.
                if ((cursor != null) && (cursor.getCount() != 0)) {
                    cursor.moveToFirst();
                    try {
                        idItemCorrente = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                    } catch (Exception excp) {
                        logError(true, excp, this);
                    }
                } else {
                    // No MediaStore row. A readable file is still played by path and gets the
                    // explorer prefix, so later code can tell it from a MediaStore id. An
                    // unreadable one becomes "-1" and loses its extras, so nothing is forwarded.
                    File randomFile = new File(filePath);
                    if (randomFile.exists() && randomFile.canRead())
                    {
                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", filePath);
                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFileOriginal", urlFile);
                        if (!achouTratamento)
                            logError(true, new Exception("My: File not found"), this);

                        idItemCorrente = BroadcastRegistry.ExtraKey.URL_File_Open_Explorer.toString() + filePath;
                    }
                    else
                    {
                        toast.Toaster.error(FullScreenPlayerActivity.this, R.string.msg_img_bck_nofound, Toast.LENGTH_LONG).show();
                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", filePath);
                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFileOriginal", urlFile);

                        if (!achouTratamento) logError(true, new Exception("My: File not found"), this);
                        idItemCorrente = "-1";
                        getIntent().replaceExtras((Bundle) null);
                    }

                    // Either way the path goes to the media scanner, which adds readable media
                    // files to MediaStore for later lookups.
                    MediaScannerConnection.scanFile(FullScreenPlayerActivity.this, new String[] { filePath }, null, null);
                }

                // For a usable item, the launch extras are replaced by a one-item playlist:
                // lista_ids holds the id or the prefixed path, and position_clicked is 0. Only
                // real MediaStore ids are added to the recent list in the database.
                if ((!idItemCorrente.equals("")) && (!idItemCorrente.equals("-1"))) {
                    final ArrayList<String> searchResults = new ArrayList<>();

                    if (!idItemCorrente.startsWith(BroadcastRegistry.ExtraKey.URL_File_Open_Explorer.toString())) {
                        MusicDatabase db = MusicDatabase.getInstance(FullScreenPlayerActivity.this);
                            db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), String.valueOf(idItemCorrente), null);
                    }

                    searchResults.add(String.valueOf(idItemCorrente));
                    appendLog(FullScreenPlayerActivity.this, "RD_1063" + CallAction, FullScreenPlayerActivity.class.getName(), "intent", "isfinishing", null, getIntent(), isFinishing(), null);

                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("lista_ids", searchResults);

                        bundle.putString("_CallScreen_", "Musicas explorer");
                        bundle.putInt("position_clicked", 0);

                        getIntent().replaceExtras(bundle);
                }
            }
        } catch (Exception ex) {
            // Any failure in the explorer branch shows the not-found toast and clears
            // idItemCorrente and the extras. The code below then asks the service for its current
            // item instead of starting a playlist.
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("UrlFileOriginal", "");
                FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", getIntent().getExtras().getString("URL_FILE"));
            } catch (Exception exc) {
                FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "Nenhum");
            }
            toast.Toaster.error(FullScreenPlayerActivity.this, R.string.msg_img_bck_nofound, Toast.LENGTH_LONG).show();
            logError(true, ex, this);
            idItemCorrente = "";
            getIntent().replaceExtras((Bundle) null);
            appendLog(FullScreenPlayerActivity.this, "RD_1064" + CallAction, FullScreenPlayerActivity.class.getName(), "intent", "isfinishing", "exception", getIntent(), isFinishing(), ex.getMessage());
        }
        finally {
            try {
                // Clearing the action means later onStart calls and recovery calls skip the
                // explorer branch for this intent.
                getIntent().setAction(null);
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                logError(true, ex, this);
            }
        }

                // Two cases ask for the current item here: an activity recreated from saved state,
                // and any call after the first one since creation. The second case covers every
                // later onStart and every recovery call.
                if ((WasRestaurated) || (!mIsFullscreenActivityEscutandoEventos)) {
                    appendLog(FullScreenPlayerActivity.this, "RD_1065" + CallAction, FullScreenPlayerActivity.class.getName(), "", "isfinishing", null, null, isFinishing(), null);
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem, null));
                }
                Bundle intentToSendToServiceIniStart = null;
                // Only the first call after a fresh onCreate reaches this branch, and it clears
                // the flag. Its launch extras, if any, become the playlist sent below. A launch
                // without extras asks for the current item instead, for example a notification
                // launch whose extras onCreate removed.
                if ((!WasRestaurated) && (mIsFullscreenActivityEscutandoEventos)) {
                    mIsFullscreenActivityEscutandoEventos = false;
                    intentToSendToServiceIniStart = getIntent().getExtras();
                    if (intentToSendToServiceIniStart == null)
                        {
                            appendLog(FullScreenPlayerActivity.this, "RD_1066" + CallAction, FullScreenPlayerActivity.class.getName(), "", "isfinishing", null, null, isFinishing(), null);
                            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem, null));
                        }
                }

            try {
                appendLog(FullScreenPlayerActivity.this, "RD_1067" + CallAction, FullScreenPlayerActivity.class.getName(), "", "isfinishing", null, null, isFinishing(), null);
                // startMusicService runs on every call, with a null command when there is nothing to
                // start.
                if (intentToSendToServiceIniStart != null)
                    app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, intentToSendToServiceIniStart, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                else
                    app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, null, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);

            } catch (Exception ex) {
                // Messages containing "is restricted" are not logged, but they still get the
                // dialog. Both the OK button and cancelling the dialog finish the activity.
                if (ex.getMessage() != null)
                    if (!(ex.getMessage().contains("is restricted")))
                        logError(true, ex, this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_service_erro);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
    }

    /**
     * Tells the service through the bus that the file with this id was deleted. It is called after
     * a delete succeeds: from onActivityResult on API 30 and later, and from the delete callback
     * on older versions. If posting fails, openExplorerFile runs as recovery; with the intent
     * action already cleared, it asks for the current item and calls startMusicService again.
     */
    private void deleteCurrentFile(String ID) {
        Bundle params = new Bundle();
        params.putString(BroadcastRegistry.ExtraKey.IDMusic.name(), ID);
        try {
            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_DeleteCurrentFile, params));
        } catch (Exception ex) {
            logError(true, ex, this);
            openExplorerFile("DeleteFromDevice");
        }
    }

    /**
     * Play goes through startMusicService, while pause is built as a PlaybackCommand for the event bus.
     * Progress ticks stop at once on pause rather than waiting for the state answer. Buffering,
     * connecting and other states are ignored.
     */
    private void togglePlayPause() {
        try {
            if (adManager != null)
                adManager.show(120, this, false);

            switch (mCurrentState) {
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_ERROR:

                    app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPlay, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                    break;

                case PlaybackStateCompat.STATE_PLAYING:
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPause, null));
                    stopProgressUpdates();
                    break;
            }
        } catch (Exception ex) {
            // Same recovery as deleteCurrentFile: rerunning openExplorerFile asks the service for
            // its current item again.
            logError(true, ex, this);
            openExplorerFile("BtnPlayPause");
        }
    }

    /**
     * Shows or hides the landscape-only blurred background; tablet layouts skip it entirely. When
     * loadNewImage is true, the view is first reset through ImageLoader; onMessageEvent passes
     * true only when the file changes. Failures record the tablet layout, rotation and orientation
     * as crash keys before logging.
     */
    private void updateBlurBackground(boolean mFadeOut, boolean loadNewImage)
    {

        if (AppUtils.isTabletLayout(this))
            return;

        try
        {
            if (loadNewImage)
                {
                    SimpleDraweeView blurViewLand = findViewById(R.id.activity_full_player_img_blur_image_only_landscape);
                    ImageLoader.resetView(blurViewLand, this);
                }

            if (mFadeOut)
                ((SimpleDraweeView) findViewById(R.id.activity_full_player_img_blur_image_only_landscape)).setVisibility(View.INVISIBLE);
            else
                ((SimpleDraweeView) findViewById(R.id.activity_full_player_img_blur_image_only_landscape)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().setCustomKey("isWindownPortait", AppUtils.isTabletLayout(this));
            try {
                 FirebaseCrashlytics.getInstance().setCustomKey("rotation", String.valueOf(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()));
            } catch (Exception e) { }

            FirebaseCrashlytics.getInstance().setCustomKey("orientation", String.valueOf(getResources().getConfiguration().orientation));
            logError(true, ex, this);
        }
    }

    /**
     * Sets the loop icon and tint from the LoopState string. "Disable" is tinted white;
     * "CompletePlayList", "MusicOnly" and the NextPlaylist mode name use the accent colour. A null
     * state is logged with the extras, and any other string leaves the button unchanged.
     */
    private void updateLoopState(Bundle extras, BroadcastRegistry.IntentAction actionFinal) {

        String statusLoop = extras.getString(BroadcastRegistry.ExtraKey.LoopState.toString());
        // status answers are shown without a toast
        boolean GetfromMainstatus = false;
        // Answers that only report status stay silent: loop status, current item and error. A
        // toast names the new mode only after a loop change.
        if ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastLoopGetStatus)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage)))
            GetfromMainstatus = true;


        if (statusLoop == null)
        {
            FirebaseCrashlytics.getInstance().setCustomKey("extras", extras.toString());
            logError(true, new Exception("My: Null StatusLoop"), this);
        }
        else if (statusLoop.equals("Disable")) {
            loopButton.setImageDrawable(loopDisabledDrawable);
            loopButton.setColorFilter(getResources().getColor(R.color.white_android), PorterDuff.Mode.SRC_IN);
            if (!GetfromMainstatus)
                toast.Toaster.success(this, getString(R.string.loopdisabled), Toast.LENGTH_SHORT, true).show();
        } else if (statusLoop.equals("CompletePlayList")) {
            loopButton.setImageDrawable(loopAllDrawable);
            loopButton.setColorFilter(getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
            if (!GetfromMainstatus)
                toast.Toaster.success(this, getString(R.string.loopCompletePlayList), Toast.LENGTH_SHORT, true).show();
        } else if (statusLoop.equals("MusicOnly")) {
            loopButton.setImageDrawable(loopOneDrawable);
            loopButton.setColorFilter(getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
            if (!GetfromMainstatus)
                toast.Toaster.success(this, getString(R.string.loopMusicOnly), Toast.LENGTH_SHORT, true).show();
        } else if (statusLoop.equals(AppUtils.PlaybackMode.NextPlaylist.name())) {
            loopButton.setImageDrawable(loopNextPlaylistDrawable);
            loopButton.setColorFilter(getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
            if (!GetfromMainstatus)
                toast.Toaster.success(this, getString(R.string.loopNextPlaylist), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Same scheme as updateLoopState for the ShuffleState string, without toasts. "Enabled" takes
     * the accent tint and "Disabled" white; null is logged, and any other string changes nothing.
     */
    private void updateShuffleState(Bundle extras, BroadcastRegistry.IntentAction actionFinal) {
        String shuffleStatus = extras.getString(BroadcastRegistry.ExtraKey.ShuffleState.toString());
        boolean GetfromMainstatus = false;
        if ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleGetStatus)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage)))
            GetfromMainstatus = true;

        if (shuffleStatus == null)
        {
            FirebaseCrashlytics.getInstance().setCustomKey("extras", extras.toString());
            logError(true, new Exception("My: Null Shuffle"), this);
        }
        else if (shuffleStatus.equals("Enabled")) {
            shuffleButton.setImageDrawable(shuffleEnabledDrawable);
            shuffleButton.setColorFilter(getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
        } else if (shuffleStatus.equals("Disabled")) {
            shuffleButton.setImageDrawable(shuffleDisabledDrawable);
            shuffleButton.setColorFilter(getResources().getColor(R.color.white_android), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the picked image into the app's external files directory under a name derived from the
     * track URL, so each track URL maps to one cover file. The name is a fixed prefix plus
     * String.hashCode of the URL, which can be negative and then adds a minus sign. Returns false
     * for a null or empty URL, for a failed move, and for exceptions, which are logged.
     */
    private Boolean renameEditedFile(String mTempPicUrl, String mCurrentFileUrl) {
        try {
            if ((mCurrentFileUrl == null) || (mCurrentFileUrl.equals("")))
                return false;

            File tempImgFile = new File(mTempPicUrl);
            File changeImgFile = new File(getExternalFilesDir(null), "MST_HD_" + mCurrentFileUrl.hashCode());
            // A previous cover file for the same URL is deleted first, so the move places the new
            // image under that name.
            if (changeImgFile.exists())
                changeImgFile.delete();

            // renameTo moves rather than copies, so after success the picked temporary file no
            // longer exists at its old path.
            return tempImgFile.renameTo(changeImgFile);
        } catch (java.lang.Exception e)
        { logError(true, e, this); }
        return false;
    }

    /**
     * Schedules a first tick 100 ms from now, then one every 1000 ms on the executor thread. A
     * tick only posts mUpdateProgressTask to the main handler, because views may only change on
     * the main thread. The running flag turns repeat calls into no-ops. stopProgressUpdates runs
     * first to cancel any leftover task. Once the executor has been shut down, nothing is
     * scheduled.
     */
    private void startProgressUpdates() {
        if(!mProgressUpdaterRunning) {
            stopProgressUpdates();

            mProgressUpdaterRunning = true;

            if (!executor.isShutdown()) {
                mProgressNotificationTask = executor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(mUpdateProgressTask);
                    }
                }, 100, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * cancel(true) also interrupts a tick in progress. The handle is kept after cancelling, and
     * cancelling an already cancelled future just returns false. The running flag is cleared only
     * when a handle exists.
     */
    private void stopProgressUpdates() {
        if( mProgressNotificationTask != null )
        {
            mProgressNotificationTask.cancel(true);
            mProgressUpdaterRunning = false;
        }
    }

    /**
     * Fills in title, artist and album, using the AppUtils defaults for missing artist or album
     * names. It then requests artwork, sets the duration and draws the heart from the database's
     * favourite state. A null bundle leaves the screen unchanged.
     */
    private void updateTrackInfo(Bundle metadata) {

        if (metadata == null)
            return;

        titleText.setText(metadata.getString(BroadcastRegistry.ExtraKey.Title.name()));
        String artistName = metadata.getString(BroadcastRegistry.ExtraKey.ArtistName.name());
        artistText.setText(app.dialogs.AppUtils.artistNameOrDefault(artistName, this));
        String nomeAlbum = metadata.getString(BroadcastRegistry.ExtraKey.NameAlbum.name());
        albumText.setText(app.dialogs.AppUtils.albumNameOrDefault(nomeAlbum, this));
        loadCoverForMetadata(metadata);

        updateDuration(metadata);

        if (MusicDatabase.getInstance(this).isFavorite(metadata.getString(BroadcastRegistry.ExtraKey.IDMusic.name()), false))
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coracao_cheio30dp));
        else
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coracao_vazio30dp));
    }

    private void updateDuration(Bundle metadata) {
        if (metadata == null) {
            return;
        }

        // The duration arrives as a long in milliseconds and is cast to int for the seek bar, so
        // progress values are milliseconds too. Example: 215000 gives max 215000 and the end text
        // formatElapsedTime(215), which is "03:35".
        int duration = (int) metadata.getLong(BroadcastRegistry.ExtraKey.Duration.name());
        progressBar.setMax(duration);
        progressBar.setVisibility(View.VISIBLE);
        timeStartText.setVisibility(View.VISIBLE);
        timeEndText.setText(DateUtils.formatElapsedTime(duration / 1000));
        updateProgress();
    }

    /**
     * Draws the estimated position. In the connecting, none and error states the bar keeps its
     * value. Example while playing: a position of 10000 ms reported 2000 ms ago at speed 1.0 gives
     * 12000 ms.
     */
    private void updateProgress() {
        if (mCurrentState == PlaybackStateCompat.STATE_CONNECTING || mCurrentState == PlaybackStateCompat.STATE_NONE || mCurrentState == PlaybackStateCompat.STATE_ERROR)
        {
            return;
        }
        else
        {
            long currentPosition = mCurrentPosition;
            // Unless paused, the position is extrapolated from the last update time and the playback speed.
            if (mCurrentState != PlaybackStateCompat.STATE_PAUSED) {
                long timeDelta = SystemClock.elapsedRealtime() -
                        mLastPositionUpdateTime;
                currentPosition += (int) timeDelta * mPlaybackSpeed;
            }

            // setProgress also fires onProgressChanged, and that callback updates the elapsed-time
            // text on every tick.
            progressBar.setProgress((int) currentPosition);
        }
    }

    /**
     * Builds a small dialog with three entries: tag editor, lyrics editor and cover picker. Each
     * entry resolves the track from mLastDataOfFile under the rule explained in startCoverEdit. An
     * entry that completes dismisses the dialog; early returns leave it open. The dialog is shown
     * only while the activity is not finishing.
     */
    public void showCoverOptions()
    {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder;

            LayoutInflater inflater;
            inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_capa_options, null);

            builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);

            final androidx.appcompat.app.AlertDialog dialog = builder.create();

            ((TextView) dialogView.findViewById(R.id.dialog_capa_options_edit_metadata)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String FinalUrlFile = "";

                    if (adManager != null)
                        if (RemoteConfig.flag29)
                            adManager.show(90, FullScreenPlayerActivity.this, false);

                    try {
                        // Same URL rule as startCoverEdit, except that this catch returns, so the
                        // tag editor never opens without a resolved track.
                        if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals("")))
                        {
                            if (mLastDataOfFile == null)
                                return;
                            else
                                FinalUrlFile = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                        }
                        else
                            throw new Exception("Null mLastDataOfFile");
                    } catch (Exception ex) {

                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
                        FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                        FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                        logError(true, ex, FullScreenPlayerActivity.this);
                        return;
                    }

                    // Ids accepted by MediaFileDeleter.isScopedVideoPath are refused with a toast.
                    // Any other id must parse as a long for the editor below.
                    if (MediaFileDeleter.isScopedVideoPath(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()))) {
                        toast.Toaster.error(FullScreenPlayerActivity.this, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                        logError(true, new Exception("Use Video"), FullScreenPlayerActivity.this);
                        return;
                    }

                    // The editor is kept in a field because onActivityResult calls
                    // tagEditor.save() when the edit request code returns OK with EditTag as the
                    // edit type.
                    tagEditor = new TagEditorDialog(FullScreenPlayerActivity.this, null, Long.parseLong(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name())), FinalUrlFile, null, 0, 0, null, null, null, titleText, artistText, scanListener, adManager);

                    dialog.dismiss();
                }
            });

            ((TextView) dialogView.findViewById(R.id.dialog_capa_options_edit_lyrics)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String FinalUrlFile = "";
                    String titulo = "";
                    try {
                        titulo = titleText.getText().toString();
                    }
                    catch (Exception ex) { }

                    if (adManager != null)
                        if (RemoteConfig.flag29)
                            adManager.show(90, FullScreenPlayerActivity.this, false);

                    Long mIdItem = 0L;
                    try {
                        // Video ids are refused before the id is parsed. mIdItem stays 0 unless
                        // parsing succeeds.
                        if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals("")))
                        {
                            if (mLastDataOfFile == null)
                                return;
                            else if (MediaFileDeleter.isScopedVideoPath(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()))) {
                                toast.Toaster.error(FullScreenPlayerActivity.this, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                logError(true, new Exception("Use Video"), FullScreenPlayerActivity.this);
                                return;
                            }
                            else
                                FinalUrlFile = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                            mIdItem = Long.parseLong(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()));
                        }
                        else
                            throw new Exception("Null mLastDataOfFile");
                    } catch (Exception ex) {
                        // This catch only reports the failure. The editor below still opens with
                        // whatever was read before it, at worst an empty URL and id 0.
                        try {
                            FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", FinalUrlFile);
                            FirebaseCrashlytics.getInstance().setCustomKey("IDFile", mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()));
                            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                            FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                            logError(true, ex, FullScreenPlayerActivity.this);
                        } catch (Exception exc) {
                            logError(true, exc, FullScreenPlayerActivity.this);
                        }
                    }

                    // Kept in a field for onActivityResult, which calls saveTags() on an EditLyric
                    // result.
                    lyricsEditor = new LyricsEditDialog(FullScreenPlayerActivity.this, FinalUrlFile, titulo, adManager, mIdItem);

                    dialog.dismiss();
                }
            });

            ((TextView) dialogView.findViewById(R.id.dialog_capa_options_edit_imagem)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (imagemBackupEditor == null)
                        imagemBackupEditor = new SdCardFileHelper();

                    // The cover picker path is the same one the options menu uses; only the log
                    // tag differs.
                    startCoverEdit("editImagem");

                    dialog.dismiss();
                }
            });

            try {
                if (!(isFinishing()))
                    dialog.show();
            } catch (java.lang.Exception ex) {
                logError(true, ex, this);
            }

        } catch (java.lang.Exception ex) {
            logError(true, ex, this);
        }
    }

    /**
     * Receives artwork results from ArtworkLoader. A result is applied only when its file URL,
     * with null treated as "", equals mLastFileUrl, so a late reply for a track already skipped is
     * dropped. An accepted result marks the cover ready and forces page 1 to show the returned
     * image.
     */
    ArtworkLoader.ArtworkListener artworkListener = new ArtworkLoader.ArtworkListener() {
        @Override
        public void onArtworkReady(String url, String FileUrl, com.facebook.drawee.view.SimpleDraweeView mTarget, final int request_Code) {

            try {
                String finalFileUrl = "";
                if (FileUrl == null)
                    finalFileUrl = "";
                else
                    finalFileUrl = FileUrl;

                // only the artwork of the file currently shown is applied
                if ((mLastFileUrl == null) || (!mLastFileUrl.equals(finalFileUrl))) {
                    appendLog(FullScreenPlayerActivity.this, "RD_1062", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
                    return;
                } else
                    appendLog(FullScreenPlayerActivity.this, "RD_1061", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);

                coverReady = true;
                // After a swipe the pager sits on page 0 or 2, so this takes the hide-and-jump
                // path of selectCoverPage. On page 1 the image is loaded directly.
                selectCoverPage(1, true, url);
            } catch (Exception ex) {
                logError(true, ex, FullScreenPlayerActivity.this);
            }
        }
    };

    /**
     * Reacts to cover page changes. On page 1 it either loads the cover stored by selectCoverPage
     * or just shows the pager. Page 0 sends a forced skip to previous and page 2 a skip to next,
     * both through startMusicService. Each skip stops the ticks, hides the blur and stamps a tap
     * time that onStop checks. The pager returns to page 1 when the new track's artwork is
     * accepted, or when a playlist start or end answer arrives.
     */
    public ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override

        public void onPageSelected(int position)
        {

            appendLog(FullScreenPlayerActivity.this, "My: onPageSelected", FullScreenPlayerActivity.class.getName(), "position",
                    "mLastFileSolicitedOnService", "mLastUrlImgFile", position, AudioPlayer.currentUrl, mLastFileUrl);

            try {
                if ((mNeedToSelectAlternativeCover) && (position == 1)) {
                    // Cleared before loading, so a later arrival at page 1 without a new forced
                    // path does not load the same image again.
                    mNeedToSelectAlternativeCover = false;
                    if (coverPagerAdapter == null)
                    {
                        logError(true, new Exception("mFragmentImagem null 2"), FullScreenPlayerActivity.this);
                        // On failure the stored path is dropped, so a stale cover cannot be
                        // applied later.
                        alternativeCoverPath = null;
                    }
                    else {
                        try
                        {
                            coverPagerAdapter.loadCoverImage(alternativeCoverPath, coverPager, FullScreenPlayerActivity.this, mAdVerticalOffset, 0);

                        } catch (Exception e) {
                            alternativeCoverPath = null;
                            logError(true, e, FullScreenPlayerActivity.this);
                        }
                    }
                }
                else if ((!mNeedToSelectAlternativeCover) && (position == 1))
                {
                    appendLog(FullScreenPlayerActivity.this, "My: setVisibility", FullScreenPlayerActivity.class.getName(), "position", "mLastFileSolicitedOnService", "mLastUrlImgFile", position, AudioPlayer.currentUrl, mLastFileUrl);
                    coverPager.setVisibility(View.VISIBLE);
                }
                else if (position < 1)
                {
                    if (adManager != null)
                        adManager.show(120, FullScreenPlayerActivity.this, false);

                    // Stamped for onStop. Unless an answer resets it before the screen stops, a
                    // wait longer than 3000 ms is reported.
                    mLastTapTime = System.currentTimeMillis();
                    updateBlurBackground(true, false);

                    appendLog(FullScreenPlayerActivity.this, "Try voltar", FullScreenPlayerActivity.class.getName(), "position", "mLastFileSolicitedOnService", "mLastUrlImgFile", position, AudioPlayer.currentUrl, mLastFileUrl);
                    // A swipe back sends the forced previous command, while a tap on the previous
                    // button sends the plain one.
                    app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPreviousForce, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                    stopProgressUpdates();
                }
                else if (position > 1)
                {
                    if (adManager != null)
                        adManager.show(120, FullScreenPlayerActivity.this, false);

                    mLastTapTimeNextMusic = System.currentTimeMillis();
                    updateBlurBackground(true, false);

                    appendLog(FullScreenPlayerActivity.this, "Try avançar", FullScreenPlayerActivity.class.getName(), "position", "mLastFileSolicitedOnService", "mLastUrlImgFile", position, AudioPlayer.currentUrl, mLastFileUrl);
                    app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                    stopProgressUpdates();
                }
            } catch (Exception ex) {
                logError(true, ex, FullScreenPlayerActivity.this);
            }
        }
    };

    /**
     * Dispatches returning activities in order. RingtoneSetter may claim the result first. The
     * delete code completes a delete. The edit code saves tags or lyrics, depending on
     * MediaFileDeleter's pending edit type. Codes 10 and OPEN_DOCUMENT_CODE carry a picked cover.
     * Any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        appendLog(FullScreenPlayerActivity.this, "onActivityResult", FullScreenPlayerActivity.class.getName(),
                "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo,
                AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);

        appendLog(FullScreenPlayerActivity.this, "onActivityResult", FullScreenPlayerActivity.class.getName(),
                "requestCode", "resultCode", "data", requestCode,
                resultCode, resultData);

        // A true return means RingtoneSetter handled this result, and nothing else runs.
        if (RingtoneSetter.handleActivityResult(this, requestCode))
            return;

        if (requestCode == MediaFileDeleter.nextDeleteRequestCode(false, null))
        {
            // On approval the pending ids are removed from the media cache, and the service is
            // told about the first one, the single id added by the delete menu entry. A refusal
            // only shows an error.
            if (resultCode == RESULT_OK) {
                MediaCacheUpdater.removeSongs(this, MediaFileDeleter.getPendingDeletes());
                deleteCurrentFile(String.valueOf(MediaFileDeleter.getPendingDeletes().get(0)));
            } else {
                toast.Toaster.error(this, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        if ((requestCode == MediaFileDeleter.nextEditRequestCode(false, null, null)) && ((MediaFileDeleter.getEditType()).equals(MediaFileDeleter.EditType.EditTag)))
        {
            if (resultCode == RESULT_OK) {
                // Relies on tagEditor having been set by the tag editor entry that started this
                // request.
                tagEditor.save();
            } else {
                toast.Toaster.error(this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if ((requestCode == MediaFileDeleter.nextEditRequestCode(false, null, null)) && ((MediaFileDeleter.getEditType()).equals(MediaFileDeleter.EditType.EditLyric)))
        {
            if (resultCode == RESULT_OK) {
                // Relies on lyricsEditor having been set by the lyrics entry that started this
                // request.
                lyricsEditor.saveTags();
            } else {
                toast.Toaster.error(this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Only codes 10 and 11 reach the cover handling below.
        if ((requestCode != 10) && (requestCode != OPEN_DOCUMENT_CODE))
            return;

        // picked cover image
        try {
            String mTempPicUrl = null;
            Uri mTempPicUri = null;
            if (resultCode == RESULT_OK) {
                // For code 10, a missing URI falls back to eqCamPic.JPEG in the app's external
                // files directory, if that file exists. Code 11 reads the URI alone and expects
                // resultData to be present.
                if (requestCode == 10) {
                    if (resultData != null)
                        mTempPicUri = resultData.getData();

                    if (mTempPicUri == null)
                    {
                        File file = new File(getExternalFilesDir(null) + "/eqCamPic.JPEG");
                        if (file.exists())
                            mTempPicUrl = file.getPath();
                    }
                } else
                    mTempPicUri = resultData.getData();
            }

            // getImagePath receives whichever of the URI and the file path was found. A null
            // result means there is nothing to apply, and the method ends silently.
            mTempPicUrl = AppUtils.getImagePath(this, mTempPicUri, mTempPicUrl);
            if (mTempPicUrl == null)
                return;

            // When the picker returns, onStart has already run again and set mLastDataOfFile to
            // null. The URL therefore usually comes from app.dialogs.AppUtils.currentPath,
            // which onMessageEvent sets each time a new file is shown.
            String mCurrentFileUrl = "";
            try {
                if (((mLastDataOfFile != null) && (!mLastDataOfFile.equals("")) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)))
                    mCurrentFileUrl = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                else
                {
                    if ((app.dialogs.AppUtils.currentPath == null) || (app.dialogs.AppUtils.currentPath.equals("")))
                    {
                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
                        FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                        FirebaseCrashlytics.getInstance().setCustomKey("mLastFileBackupForImageEdit", app.dialogs.AppUtils.currentPath);
                        appendLog(FullScreenPlayerActivity.this, "null mFileUrl on saveImagemCapaToDisk", FullScreenPlayerActivity.class.getName(), "mLastFileBackupForImageEdit", "mLastFileSolicitedOnService", "UrlFile", app.dialogs.AppUtils.currentPath,
                                AudioPlayer.currentUrl, "");
                        logError(true, new Exception("null mFileUrl on saveImagemCapaToDisk"), FullScreenPlayerActivity.this);
                    }
                    mCurrentFileUrl = app.dialogs.AppUtils.currentPath;
                }
            } catch (Exception ex) {

                // If reading the bundle itself failed, mCurrentFileUrl ends as "" and
                // applyCoverImage finishes with its error toast.
                FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()));
                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                logError(true, ex, FullScreenPlayerActivity.this);
                mCurrentFileUrl = "";
            }

            applyCoverImage(mCurrentFileUrl, mTempPicUrl, false, "activityResult");
        } catch (Exception ex) {
            toast.Toaster.error(this, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            logError(true, ex, FullScreenPlayerActivity.this);
        }
    }

    /**
     * Leaves the player. A non-empty idItemCorrente, which only an explorer launch produces,
     * finishes and removes the whole task; otherwise the activity finishes with its transition.
     * When this was not the task root, an interstitial may follow, depending on rule59 being 1 or
     * 2. When it was the root and not an explorer launch, Main is started in a fresh task, so
     * backing out lands on the main screen.
     */
    @Override
    public void onBackPressed() {
        wasBackPressed = true;
            if (!idItemCorrente.equals("")) {
                finishAndRemoveTask();
            } else {
                finishAfterTransition();
            }

        // Placed after the finish call so the exit slides up instead of using the default window
        // animation.
        overridePendingTransition(0, R.anim.slide_out_up);

        imageLoader.trimMemory(ImageLoader.ImageEvent.FullPExit);

        if (!this.isTaskRoot())
        {
            if (adManager != null) {
                if ((RemoteConfig.rule59 == 1) || (RemoteConfig.rule59 == 2)) {
                    // rule59 value 1 passes 120 to show, and value 2 passes rule39; any other
                    // value shows nothing here.
                    adManager.show((RemoteConfig.rule59 == 1) ? 120 : RemoteConfig.rule39, this, true);
                }
            }
        }

        if ((this.isTaskRoot()) && (idItemCorrente.equals("")))
        {
            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        appendLog(FullScreenPlayerActivity.this, "onConfigurationChanged", FullScreenPlayerActivity.class.getName(),
                "newConfig", "", "", newConfig, null, null);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen and wires every control. Order matters in three places. Notification
     * extras are cleared before mLaunchIntent is taken and before onStart can forward them.
     * WasRestaurated and the listening flag, set near the end, must be in place before onStart
     * calls openExplorerFile. The banner height measured here becomes the cover offset for every
     * later loadCoverImage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app.dialogs.AppUtils.initialize(this, true);

        usageTracker = new BillingManager(this, false);

        // A notification launch sets the three flags that the equalizer, playlist and settings
        // entries later clear. It also drops its extras, so the start-up path asks the service for
        // its current item instead of starting a playlist.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("iscallfromNotification", false))) {
            appendLog(FullScreenPlayerActivity.this, "RD_1004",
                    FullScreenPlayerActivity.class.getName(), "ponto", null, null, "3", null, null);
            usageTracker.checkPurchaseAndQuery(FullScreenPlayerActivity.this, 1);
            app.dialogs.AppUtils.flagOne = true;
            app.dialogs.AppUtils.flagTwo = true;
            app.dialogs.AppUtils.flagThree = true;
            getIntent().replaceExtras((Bundle) null);
        }

        // mode picks the entry animation, 1 for fade and 2 for slide up. It is then reset to 1, so
        // the next opening fades unless a caller sets it again.
        if (app.dialogs.AppUtils.mode == 1)
            overridePendingTransition(R.anim.fade_in, 0);
        else if (app.dialogs.AppUtils.mode == 2)
            overridePendingTransition(R.anim.slide_in_up, 0);
        app.dialogs.AppUtils.mode = 1;

        mLaunchIntent = getIntent();

        app.dialogs.AppUtils.setScreenName(this.getLocalClassName());
        imageLoader = ImageLoader.getInstance(getApplicationContext());

        setContentView(R.layout.activity_full_player);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_full_player_toolbar ));

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        playPauseButton = findViewById(R.id.activity_full_player_btn_play_pause);

        pauseDrawable = ContextCompat.getDrawable(this, R.drawable.pause64dpborda_noshadow);
        playDrawable = ContextCompat.getDrawable(this, R.drawable.play64dpborda_noshadow);

        playPauseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.circular_trumb64dp));
        playPauseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));

        loopDisabledDrawable = ContextCompat.getDrawable(this, R.drawable.loop_branco30dp_disabled);
        loopAllDrawable = ContextCompat.getDrawable(this, R.drawable.loop_branco30dp_enabled_all);
        loopOneDrawable = ContextCompat.getDrawable(this, R.drawable.loop_branco30dp_enabled_1);
        loopNextPlaylistDrawable = ContextCompat.getDrawable(this, R.drawable.loop_branco30dp_nextlist);

        shuffleEnabledDrawable = ContextCompat.getDrawable(this, R.drawable.shunfle30dp_disabled_noshadow);
        shuffleDisabledDrawable = ContextCompat.getDrawable(this, R.drawable.shunfle30dp_disabled_noshadow);

        nextButton = (ImageView)findViewById(R.id.activity_full_player_btn_proximo);

        nextButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.next_branco30dp_notification_v2));
        shuffleButton = (ImageView)findViewById(R.id.activity_full_player_btn_shuffle);
        loopButton = (ImageView)findViewById(R.id.activity_full_player_btn_loop);
        previousButton = (ImageView)findViewById(R.id.activity_full_player_btn_anterior);
        previousButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.previus_branco_30dp_notification_v2));

        timeStartText = findViewById(R.id.activity_full_player_Tempo_Ini);
        timeEndText = findViewById(R.id.activity_full_player_Tempo_End);
        progressBar = findViewById(R.id.activity_full_player_SeekBar);
        progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(app.dialogs.AppUtils.accentColor)));
        progressBar.getThumb().setColorFilter(getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);

        titleText = findViewById(R.id.activity_full_player_titulo_musica);
        titleText.setTextColor(getResources().getColor(R.color.white_android));
        titleText.setAlpha(app.dialogs.AppUtils.alphaHigh);

        artistText = findViewById(R.id.activity_full_player_artista_musica);
        artistText.setTextColor(getResources().getColor(R.color.white_android));
        artistText.setAlpha(app.dialogs.AppUtils.alphaFactor);

        albumText = findViewById(R.id.activity_full_player_titulo_album);

        timeContainer = findViewById(R.id.activity_full_player_container_Tempo);
        controllersContainer = findViewById(R.id.activity_full_player_container_controllers);
        coverPager = findViewById(R.id.activity_full_player_paginas_capa);

        // Pages turn around the vertical axis and fade toward the edges. At position 0 rotation is
        // 0 and alpha 1; at -0.5 rotation is 15 degrees and alpha 0.5; at 1 rotation is -30
        // degrees and alpha 0.
        coverPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setRotationY(30f * (position * -1f));
                page.setAlpha(Math.abs(Math.abs(position)-1));
            }
        });
        coverPager.addOnPageChangeListener(pageChangeListener);

        // A failure here is only logged. selectCoverPage and pageChangeListener test for a null
        // adapter before loading covers.
        try {
            coverPagerAdapter = new FullPlayerPagerAdapter(this, this);
            coverPager.setAdapter(coverPagerAdapter);
        } catch (Exception e) {
            logError(true, e, this);
        }

        if (coverPagerAdapter == null)
            logError(true, new Exception("mAdapterCapas null 1"), this);
        if (coverPager == null)
            logError(true, new Exception("mViewPagerCapa null 1"), this);

        // Distinguishes a tap from a hold. ACTION_DOWN arms mLongPressedNext for 500 ms. Releasing
        // earlier cancels it, and with longPressedNext still false a normal skip is sent.
        // Releasing later stops the fast-forward repeat and sends nothing more. ACTION_CANCEL only
        // disarms. Returning true consumes every event, so no click listener is involved.
        nextButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mHandlerLongPressNext.postDelayed(mLongPressedNext, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                        mHandlerLongPressNext.removeCallbacksAndMessages( mLongPressedNext );
                        mHandlerLongPressNext.removeCallbacksAndMessages(null);
                        if( !longPressedNext )
                        {
                            try {
                                if (adManager != null)
                                    adManager.show(120, FullScreenPlayerActivity.this, false);

                                app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                                stopProgressUpdates();
                            }
                            catch (Exception ex) {
                                logError(true, ex, FullScreenPlayerActivity.this);
                                // Same recovery as deleteCurrentFile: openExplorerFile asks the
                                // service for its current item again.
                                openExplorerFile("BtnProximo");
                            }
                        }
                        longPressedNext = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mHandlerLongPressNext.removeCallbacksAndMessages(null);
                        longPressedNext = false;
                        break;
                }
                return true;
            }
        });

        // Same tap-or-hold logic as the next button: a tap sends the plain skip to previous, and a
        // hold sends rewinds at each interval.
        previousButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mHandlerLongPressPrevious.postDelayed(mLongPressedPrevious, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                        mHandlerLongPressPrevious.removeCallbacksAndMessages( mLongPressedPrevious );
                        mHandlerLongPressPrevious.removeCallbacksAndMessages(null);
                        if( !longPressedPrevious )
                        {
                            try {
                                if (adManager != null)
                                    adManager.show(120, FullScreenPlayerActivity.this, false);
                                app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                                stopProgressUpdates();
                            } catch (Exception ex) {
                                logError(true, ex, FullScreenPlayerActivity.this);
                                openExplorerFile("BtnVoltar");
                            }
                        }
                        longPressedPrevious = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mHandlerLongPressPrevious.removeCallbacksAndMessages(null);
                        longPressedPrevious = false;
                        break;
                }
                return true;
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        // Posts the loop toggle on the bus. A Resposta_BroadCastLoopChange answer is what changes
        // the icon and shows the toast, through updateLoopState.
        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (adManager != null)
                        adManager.show(120, FullScreenPlayerActivity.this, false);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_UpdateLoop, null));

                } catch (java.lang.Exception ex) {
                    logError(true, ex, FullScreenPlayerActivity.this);
                    openExplorerFile("BtnLoop");
                }
            }
        });

        // Shuffle goes through startMusicService rather than the bus. A
        // Resposta_BroadCastShuffleChange answer updates the icon.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (adManager != null)
                        adManager.show(120, FullScreenPlayerActivity.this, false);

                    app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComand_UpdateShuffle, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                } catch (java.lang.Exception ex) {
                    logError(true, ex, FullScreenPlayerActivity.this);
                    openExplorerFile("BtnShuffle");
                }
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds, so a drag to 83500 shows formatElapsedTime(83),
                // "01:23". Ticks update it the same way.
                timeStartText.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticks stop while the thumb is dragged. They start again when the next playing
                // state arrives from the service, for example after the seek completes.
                stopProgressUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (adManager != null)
                        adManager.show(120, FullScreenPlayerActivity.this, false);

                    // A max of 0 means no duration has been set yet, so the seek is dropped.
                    if( seekBar.getMax() == 0 )
                    {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putLong(BroadcastRegistry.ExtraKey.PositionForSeekBar.toString(), seekBar.getProgress() );
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_SeekTo, bundle));
                }
                catch (Exception ex) {
                    logError(true, ex, FullScreenPlayerActivity.this);
                    openExplorerFile("Seekbar");
                }
            }
        });

        equalizerButton = (ImageButton) findViewById(R.id.activity_full_player_btn_equalizer);
        if(equalizerButton != null) {
            equalizerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player finishes before the equalizer opens, and flagOne, which a
                    // notification launch set, is cleared.
                    finishAfterTransition();
                    app.dialogs.AppUtils.flagOne = false;
                    Intent intent = new Intent(FullScreenPlayerActivity.this, EqualizerActivity.class);
                    startActivity(intent);
                    if (adManager != null)
                        adManager.show(RemoteConfig.rule39, FullScreenPlayerActivity.this, false);
                }
            });
        }

        playlistButton = (ImageButton) findViewById(R.id.activity_full_player_btn_playlist);
        if(playlistButton != null) {
            playlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern for the playing list: finish, clear flagTwo, then open
                    // ListPlayingActivity.
                    finishAfterTransition();
                    app.dialogs.AppUtils.flagTwo = false;
                    Intent intent = new Intent(FullScreenPlayerActivity.this, ListPlayingActivity.class);
                    startActivity(intent);
                    if (adManager != null)
                        adManager.show(-1, FullScreenPlayerActivity.this, false);
                }
            });
        }

        optionsButton = (ImageButton) findViewById(R.id.activity_full_player_btn_options);
        if(optionsButton != null) {
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new popup is built on each click, and onStop dismisses the latest one.
                    optionsMenu = new PopupMenu(FullScreenPlayerActivity.this, v);

                    optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (FullScreenPlayerActivity.this == null)
                                return true;

                            switch (item.getItemId()) {
                                // The playlist picker receives a one-item list holding the current
                                // id. Without a stored answer, the getString call throws, and the
                                // failure is logged before returning.
                                case R.id.menu_options_full_player_add_to_playlist: {

                                    final ArrayList<String> StringList = new ArrayList<String>();

                                    try {
                                        StringList.add(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()));
                                    } catch (Exception ex) {

                                        FirebaseCrashlytics.getInstance().setCustomKey("IdMusic", "");
                                        FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                                        logError(true, ex, FullScreenPlayerActivity.this);
                                        return true;
                                    }

                                    new PlaylistPickerDialog(FullScreenPlayerActivity.this, StringList, null);
                                    return true;
                                }
                                case R.id.mmenu_options_full_player_open_album_from_file:
                                    try {

                                        // Ids starting with "v" are treated as video. Their album
                                        // id gets the same prefix, and the media URL itself is the
                                        // image source. For audio, ALBUM_ART is looked up in
                                        // MediaStore by album _ID, and findAlbumArt then settles
                                        // the final path.
                                        String IDMusic = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name());
                                        boolean isVideo = false;
                                        if ((IDMusic != null) && (IDMusic.startsWith("v")))
                                            isVideo = true;
                                        String imgPath = "";
                                        String AlbumID = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.AlbumID.name());

                                        try {
                                            if (isVideo) {
                                                imgPath = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                                                AlbumID = "v" + AlbumID;
                                            } else {
                                                String[] projection = new String[]{
                                                        MediaStore.Audio.Albums.ALBUM_ART
                                                };

                                                Cursor cursor;
                                                String selection = null;

                                                String[] selectionArgs = new String[]{
                                                        AlbumID
                                                };

                                                selection = android.provider.MediaStore.Audio.Albums._ID + " = ?";
                                                cursor = getContentResolver().query(
                                                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection,
                                                        selectionArgs, null);

                                                if (cursor != null) {
                                                    if (cursor.getCount() > 0) {
                                                        cursor.moveToFirst();
                                                        imgPath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM_ART));
                                                    }
                                                }
                                                if (cursor != null)
                                                    cursor.close();
                                            }

                                            if (coverLoader == null)
                                                coverLoader = new ArtworkLoader(FullScreenPlayerActivity.this);

                                            imgPath = coverLoader.findAlbumArt(AlbumID, imgPath);
                                        } catch (Exception ex) {
                                            FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", imgPath);
                                            FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                                            logError(true, ex, FullScreenPlayerActivity.this);
                                        }

                                        int mWidthImage = (int) getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
                                        Intent intent = new Intent(FullScreenPlayerActivity.this, tabMusicasAsActivity.class);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.idAlbum.name(), AlbumID);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), mWidthImage);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), imgPath);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), getString(R.string.AlbumName) + ": " + albumText.getText().toString());
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), artistText.getText().toString());
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), tabMusicasAsActivity.OriginScreen.fullplayer.name());
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), albumText.getText().toString());

                                        finishAfterTransition();
                                        wasBackPressed = false;

                                        // NEW_TASK with CLEAR_TASK starts the album list as the
                                        // root of a fresh task, and TASK_ON_HOME makes back from
                                        // it return to the home screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                        startActivity(intent);
                                        if (adManager != null)
                                            adManager.show(90, FullScreenPlayerActivity.this, false);
                                    } catch (java.lang.Exception ex) {
                                        logError(true, ex, FullScreenPlayerActivity.this);
                                    }
                                    return true;

                                case R.id.menu_options_full_player_open_artist_from_file:
                                    try {

                                        // Artist art comes from findArtistArt; videos pass their
                                        // URL and an artist id with the "v" prefix. A lookup
                                        // failure leaves the image path empty, but the artist
                                        // screen still opens.
                                        String IDMusic = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name());
                                        boolean isVideo = false;
                                        if ((IDMusic != null) && (IDMusic.startsWith("v")))
                                            isVideo = true;
                                        String imgPath = "";
                                        String ArtistID = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.ArtistID.name());
                                        if (coverLoader == null)
                                            coverLoader = new ArtworkLoader(FullScreenPlayerActivity.this);

                                        try {
                                            if (isVideo) {
                                                ArtistID = "v" + ArtistID;
                                                imgPath = coverLoader.findArtistArt(ArtistID, artistText.getText().toString(), mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()));
                                            } else {
                                                imgPath = coverLoader.findArtistArt(ArtistID, artistText.getText().toString(), null);
                                            }
                                        } catch (Exception ex) {
                                            logError(true, ex, FullScreenPlayerActivity.this);
                                            imgPath = "";
                                        }

                                        int mWidthImage = (int) getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);

                                        Intent intent = new Intent(FullScreenPlayerActivity.this, tabAlbunsAsActivity.class);
                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(), getResources().getString(R.string.ArtistName) + ": " + artistText.getText().toString());
                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(), "");
                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.WidthImage.name(), mWidthImage);
                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), imgPath);

                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name(), ArtistID);
                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name(), artistText.getText().toString());

                                        intent.putExtra(tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(), tabAlbunsAsActivity.TabOrigin.fullplayer.name());

                                        finishAfterTransition();
                                        wasBackPressed = false;
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                        startActivity(intent);

                                        if (adManager != null)
                                            adManager.show(90, FullScreenPlayerActivity.this, false);
                                    } catch (java.lang.Exception ex) {
                                        logError(true, ex, FullScreenPlayerActivity.this);
                                    }

                                    return true;

                                case R.id.menu_options_full_player_open_folder_from_file:
                                    try {
                                        // PathUtils turns the media URL into the full folder path
                                        // and the short display name, and both are passed as
                                        // extras. The folder image is looked up from both through
                                        // the database.
                                        String caminhoCompleto = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                                        caminhoCompleto = PathUtils.getFolderPath(caminhoCompleto);
                                        String caminhoSimples = PathUtils.getFolderName(caminhoCompleto);

                                        if (coverLoader == null)
                                            coverLoader = new ArtworkLoader(FullScreenPlayerActivity.this);

                                        String imgCapa = ArtworkLoader.findAlbumArtFromDatabase(FullScreenPlayerActivity.this, caminhoSimples, caminhoCompleto, MusicDatabase.getInstance(FullScreenPlayerActivity.this));
                                        int mWidthImage = (int) getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);

                                        Intent intent = new Intent(FullScreenPlayerActivity.this, tabMusicasAsActivity.class);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), tabMusicasAsActivity.OriginScreen.fullplayerForFolder.name());
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), getResources().getString(R.string.Folder) + ": " + caminhoSimples);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), "");

                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(), caminhoCompleto);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(), caminhoSimples);

                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), mWidthImage);
                                        intent.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), imgCapa);

                                        finishAfterTransition();
                                        wasBackPressed = false;

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                        startActivity(intent);
                                        if (adManager != null)
                                            adManager.show(90, FullScreenPlayerActivity.this, false);
                                    } catch (java.lang.Exception ex) {
                                        logError(true, ex, FullScreenPlayerActivity.this);
                                    }

                                    return true;

                                case R.id.menu_options_full_player_video_player: {
                                new LaunchOrDownloadDialog(FullScreenPlayerActivity.this, FullScreenPlayerActivity.this.albumText.getText().toString(),
                                        FullScreenPlayerActivity.this.artistText.getText().toString(), FullScreenPlayerActivity.this.titleText.getText().toString());
                                return true;
                            }

                                    case R.id.menu_options_full_player_file_edit:
                                try {
                                    String FinalUrlFile = "";
                                    try {
                                        // Same URL rule as startCoverEdit. Here every failure
                                        // returns, and a non-numeric id makes parseLong throw into
                                        // the outer catch.
                                        if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals("")))
                                        {
                                            if (mLastDataOfFile == null)
                                                return true;
                                            else
                                                FinalUrlFile = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                                        }
                                        else
                                            throw new Exception("Null mLastDataOfFile");
                                    } catch (Exception ex) {

                                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
                                        FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                                        FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                                        logError(true, ex, FullScreenPlayerActivity.this);
                                        return true;
                                    }
                                if (adManager != null)
                                    if (RemoteConfig.flag29)
                                        adManager.show(90, FullScreenPlayerActivity.this, false);


                                if (MediaFileDeleter.isScopedVideoPath(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()))) {
                                    toast.Toaster.error(FullScreenPlayerActivity.this, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                    logError(true, new Exception("Use Video"), FullScreenPlayerActivity.this);
                                    return true;
                                }


                                tagEditor = new TagEditorDialog(FullScreenPlayerActivity.this, null, Long.parseLong(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name())), FinalUrlFile, null, 0, 0, null, null, null, titleText, artistText, scanListener, adManager);


                                } catch (java.lang.Exception ex) {
                                logError(true, ex, FullScreenPlayerActivity.this);
                                }
                                return true;

                                    // Unlike the lyrics entry of showCoverOptions, this copy
                                    // returns on any failure, so the editor only opens with a
                                    // resolved URL and id.
                                    case R.id.menu_options_full_player_file_lyric: {

                                        String FinalUrlFile = "";
                                        String titulo = "";
                                        try {
                                            titulo = titleText.getText().toString();
                                        }
                                        catch (Exception ex) { }

                                        if (adManager != null)
                                            if (RemoteConfig.flag29)
                                                adManager.show(90, FullScreenPlayerActivity.this, false);


                                        Long mIdItem = 0L;
                                        try {
                                            if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals(""))) {
                                                if (mLastDataOfFile == null)
                                                    return true;
                                                else if (MediaFileDeleter.isScopedVideoPath(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()))) {
                                                    toast.Toaster.error(FullScreenPlayerActivity.this, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                                    logError(true, new Exception("Use Video"), FullScreenPlayerActivity.this);
                                                    return true;
                                                } else
                                                    FinalUrlFile = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                                                mIdItem = Long.parseLong(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()));
                                            } else
                                                throw new Exception("Null mLastDataOfFile");
                                        } catch (Exception ex) {
                                            try {
                                                FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", FinalUrlFile);
                                                FirebaseCrashlytics.getInstance().setCustomKey("IDFile", mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()));
                                                FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                                                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                                                logError(true, ex, FullScreenPlayerActivity.this);
                                            } catch (Exception exc) {
                                                logError(true, exc, FullScreenPlayerActivity.this);
                                            }
                                            return true;
                                        }

                                        try {
                                            lyricsEditor = new LyricsEditDialog(FullScreenPlayerActivity.this, FinalUrlFile, titulo, adManager, mIdItem);
                                        } catch (java.lang.Exception ex) {
                                            logError(true, ex, FullScreenPlayerActivity.this);
                                        }
                                        return true;
                                    }

                                    case R.id.menu_options_full_player_change_image:

                                        // Same cover picker path as the dialog entry; only the log
                                        // tag differs.
                                        if (imagemBackupEditor == null)
                                            imagemBackupEditor = new SdCardFileHelper();

                                        startCoverEdit("optionsbtn");

                                                return true;

                                    case R.id.menu_options_full_player_set_as_ringtone:

                                        try {
                                            String FinalUrlFilE = "";
                                            try {
                                                // Same URL rule as startCoverEdit. The file's title
                                                // from the stored answer is passed to RingtoneSetter
                                                // with the ringtone type.
                                                if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals(""))) {
                                                    if (mLastDataOfFile == null)
                                                        return true;
                                                    else
                                                        FinalUrlFilE = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                                                } else
                                                    throw new Exception("Null mLastDataOfFile");
                                            } catch (Exception ex) {

                                                FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
                                                FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                                                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                                                logError(true, ex, FullScreenPlayerActivity.this);
                                                return true;
                                            }

                                            new RingtoneSetter(FullScreenPlayerActivity.this, null, FinalUrlFilE, RingtoneSetter.TYPE_RINGTONE, mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.Title.name()));
                                        } catch (java.lang.Exception ex) {
                                            logError(true, ex, FullScreenPlayerActivity.this);
                                        }
                                        return true;

                                case R.id.menu_options_full_player_temporizador:

                                    // The countdown dialog opens on its own; nothing here reads
                                    // its outcome.
                                    new CountdownTimerDialog(FullScreenPlayerActivity.this);
                                    return true;

                                case R.id.menu_options_full_player_delete_from_device: {

                                        String FinalUrlFIle = "";
                                            try {
                                                // Same URL rule as startCoverEdit. The resolved path
                                                // is only used by the pre-Android 11 branch below.
                                                if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals("")))
                                                {
                                                    if (mLastDataOfFile == null)
                                                        return true;
                                                    else
                                                        FinalUrlFIle = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                                                }
                                                else
                                                    throw new Exception("Null mLastDataOfFile");
                                            } catch (Exception ex) {
                                                try {
                                                    FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
                                                    FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                                                    FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                                                    logError(true, ex, FullScreenPlayerActivity.this);
                                                } catch (Exception exc) {
                                                    logError(true, exc, FullScreenPlayerActivity.this);
                                                }
                                                return true;
                                            }


                                            try {
                                                // API 30 and later delete by MediaStore id, and the
                                                // user's answer returns through the delete request
                                                // code in onActivityResult. Earlier versions delete
                                                // by path, and the callback's onDeleted tells the
                                                // service. Both routes end in deleteCurrentFile.
                                                if (Build.VERSION.SDK_INT >= 30)
                                            {
                                                ArrayList<Long> mIdsItens = new ArrayList<>();
                                                if (MediaFileDeleter.isScopedVideoPath(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()))) {
                                                    toast.Toaster.error(FullScreenPlayerActivity.this, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                                                    logError(true, new Exception("Use Video"), FullScreenPlayerActivity.this);
                                                    return true;
                                                }
                                                else
                                                    mIdsItens.add(Long.parseLong(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name())));

                                                new MediaFileDeleter(FullScreenPlayerActivity.this, FullScreenPlayerActivity.this, null, null, false, false, null, mIdsItens);
                                            }
                                            else
                                            {
                                                DeleteCallback mCallback = new DeleteCallback() {
                                                    @Override
                                                    public void onSkipped(String mUrlFileDeletada) {

                                                    }

                                                    @Override
                                                    public void onFailed(String mUrlFileDeletada) {

                                                    }

                                                    @Override
                                                    public void onDeleted(String mUrlFileDeletada) {
                                                        deleteCurrentFile(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name()));
                                                    }

                                                    @Override
                                                    public void onConfirmed(boolean mDeletar) {

                                                    }
                                                };
                                                new MediaFileDeleter(FullScreenPlayerActivity.this,  FullScreenPlayerActivity.this, FinalUrlFIle, mCallback, true, true, null, null);
                                            }

                                        } catch (java.lang.Exception ex) {
                                            logError(true, ex, FullScreenPlayerActivity.this);
                                        }
                                return true;
                                }

                                    case R.id.menu_options_full_player_options: {
                                        // The player finishes before the settings open, and
                                        // flagThree is cleared.
                                        finishAfterTransition();
                                        app.dialogs.AppUtils.flagThree = false;
                                        Intent intent = new Intent(FullScreenPlayerActivity.this, PrefActivity.class);
                                        startActivity(intent);
                                        if (adManager != null)
                                            adManager.show(RemoteConfig.rule39, FullScreenPlayerActivity.this, false);

                                        return true;
                                    }
                                default:
                                    return false;
                            }
                        }
                    });
                    optionsMenu.inflate(R.menu.menu_options_full_player);

                    // Items opened by path carry the explorer prefix instead of a MediaStore id,
                    // so the add-to-playlist entry is hidden for them.
                    if (mLastDataOfFile != null) {
                        optionsMenu.getMenu().findItem(R.id.menu_options_full_player_add_to_playlist).setVisible(!(mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name(), "").startsWith(BroadcastRegistry.ExtraKey.URL_File_Open_Explorer.toString())));
                    }
                    AppUtils.forceShowMenuIcons(optionsMenu);

                    // Every item that has an icon is tinted with the accent colour.
                    for (int qnt = 0; qnt < optionsMenu.getMenu().size(); qnt++) {
                        if (optionsMenu.getMenu().getItem(qnt).getIcon() != null)
                            optionsMenu.getMenu().getItem(qnt).getIcon().setColorFilter(getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                    }

                    try {
                        optionsMenu.show();
                    } catch (Exception ex) {
                        logError(true, ex, FullScreenPlayerActivity.this);
                    }
                }
            });
        }
        shareButton = (ImageButton) findViewById(R.id.activity_full_player_btn_share);
        if(shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When flag29 is set, the interstitial is shown at once. Otherwise, or when
                    // there is no ad manager, adPending defers it to onResume after the share
                    // screen is left.
                    if (adManager != null) {
                        if (RemoteConfig.flag29) {
                            adManager.show(RemoteConfig.rule39, FullScreenPlayerActivity.this, false);
                            adPending = false;
                        } else
                            adPending = true;
                    }
                    else
                        adPending = true;

                    String FinalUrlFile = "";
                    try {
                        if (((mLastDataOfFile != null) && (mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name()) != null)) || (AudioPlayer.playerInfo.equals(""))) {
                            if (mLastDataOfFile == null)
                                return;
                            else
                                FinalUrlFile = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                        }
                        else
                            throw new Exception("Null mLastDataOfFile");
                    } catch (Exception ex) {

                        FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", "");
                        FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                        FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                        logError(true, ex, FullScreenPlayerActivity.this);
                        return;
                    }

                    // The share dialog receives the file URL with the title and artist texts
                    // currently shown.
                    new SharePickerDialog(FullScreenPlayerActivity.this, FinalUrlFile, titleText.getText().toString(), artistText.getText().toString());

                }
            });

            // This setup and the landscape resizing below sit inside the share-button check, so
            // they only run when the layout has a share button.
            favoriteButton = (ImageButton) findViewById(R.id.activity_full_player_btn_favorito);
            if (favoriteButton != null) {
                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            if (mLastDataOfFile == null)
                                return;

                            String idMusic = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.IDMusic.name());
                            if ((idMusic == null) || (idMusic.equals("")))
                                return;

                            // A return of 2 from toggleFavorite draws the filled heart; any other
                            // value draws the empty one. The current item is requested afterwards,
                            // so the service's answer redraws the screen.
                            if (app.dialogs.AppUtils.toggleFavorite(idMusic, MusicDatabase.getInstance(FullScreenPlayerActivity.this), FullScreenPlayerActivity.this) == 2)
                                favoriteButton.setImageDrawable(ContextCompat.getDrawable(FullScreenPlayerActivity.this, R.drawable.coracao_cheio30dp));
                            else
                                favoriteButton.setImageDrawable(ContextCompat.getDrawable(FullScreenPlayerActivity.this, R.drawable.coracao_vazio30dp));

                            app.dialogs.AppUtils.startMusicService(FullScreenPlayerActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem, FullScreenPlayerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
                        } catch (Exception ex) {
                            logError(true, ex, FullScreenPlayerActivity.this);
                            toast.Toaster.error(FullScreenPlayerActivity.this, R.string.msg_success_favorite_item_error_add, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Narrow landscape means a width of at most 530 dp. At density 2.0, a screen 1000
                // px wide qualifies because 1000 <= 1060.
                boolean SmartPhone = (metrics.widthPixels <= (530 * metrics.density));
                if (SmartPhone) {

                    // small landscape screens get smaller controls and texts
                    float ratio = 0.6f;
                    // The play button becomes 75 dp scaled by 0.6, which is 45 dp or 90 px at
                    // density 2.0. The other controls take 60% of full_player_button_dimen.
                    float mHeight = getResources().getDisplayMetrics().density * 75 * ratio;
                    int newPadding = (int) mHeight;

                    RelativeLayout.LayoutParams playBtnLayout = (RelativeLayout.LayoutParams) playPauseButton.getLayoutParams();

                    playBtnLayout.width = newPadding;
                    playBtnLayout.height = newPadding;
                    playPauseButton.setLayoutParams(playBtnLayout);

                    RelativeLayout.LayoutParams previousBtnLayout = (RelativeLayout.LayoutParams) previousButton.getLayoutParams();
                    previousBtnLayout.width = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    previousBtnLayout.height = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    previousButton.setLayoutParams(previousBtnLayout);

                    RelativeLayout.LayoutParams nextBtnLayout = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                    nextBtnLayout.width = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    nextBtnLayout.height = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    nextButton.setLayoutParams(nextBtnLayout);

                    RelativeLayout.LayoutParams loopBtnLayout = (RelativeLayout.LayoutParams) loopButton.getLayoutParams();
                    loopBtnLayout.width = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    loopBtnLayout.height = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    loopButton.setLayoutParams(loopBtnLayout);

                    RelativeLayout.LayoutParams shufBtnLayout = (RelativeLayout.LayoutParams) shuffleButton.getLayoutParams();
                    shufBtnLayout.width = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    shufBtnLayout.height = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    shuffleButton.setLayoutParams(shufBtnLayout);

                    titleText.setTextSize(18);
                    artistText.setTextSize(14);

                    timeStartText.setTextSize(12);
                    timeEndText.setTextSize(12);

                    // All five secondary buttons receive the layout params object read from
                    // favoriteButton, sized once here.
                    ViewGroup.LayoutParams like_share_shuffle_buttons_layout = favoriteButton.getLayoutParams();
                    like_share_shuffle_buttons_layout.width = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    like_share_shuffle_buttons_layout.height = (int) (getResources().getDimension(R.dimen.full_player_button_dimen) * ratio);
                    favoriteButton.setLayoutParams(like_share_shuffle_buttons_layout);
                    shareButton.setLayoutParams(like_share_shuffle_buttons_layout);
                    playlistButton.setLayoutParams(like_share_shuffle_buttons_layout);
                    equalizerButton.setLayoutParams(like_share_shuffle_buttons_layout);
                    optionsButton.setLayoutParams(like_share_shuffle_buttons_layout);
                }
            }
        }

        // Set before onStart runs, so the first openExplorerFile knows whether the activity was
        // recreated.
        WasRestaurated = savedInstanceState != null;

        // Consumed by the first openExplorerFile call, which forwards the launch extras only once.
        mIsFullscreenActivityEscutandoEventos = true;

        if (adManager == null)
            adManager = new InterstitialManager(this);

        if (adHelper == null)
            adHelper = new BannerAdManager();

        // rule44 values 1 and 3 measure the adaptive banner height, and other values the normal
        // one. Without a banner the offset stays 0.
        if (adHelper.showFullPlayerBanner(this)) {
            if ((RemoteConfig.rule44 == 1) || (RemoteConfig.rule44 == 3))
                mAdVerticalOffset = adHelper.getBannerHeight(this, ScanMode.Adaptive);
            else
                mAdVerticalOffset = adHelper.getBannerHeight(this, ScanMode.Normal);
        }

        // Replaces any loader built earlier with one that reports to artworkListener, which the
        // cover flow depends on.
        coverLoader = new ArtworkLoader(this, "Fullp", artworkListener);

        if (RemoteConfig.rule47 != -1)
            AppUtils.checkRatingPrompt(FullScreenPlayerActivity.this);

        showNewFeatureNotification();
    }

    /**
     * Releases the ads, the billing connection and the artwork loader. A loader failure on
     * shutdown, including a loader that is already null, is ignored.
     */
    @Override
    public void onDestroy() {

        appendLog(FullScreenPlayerActivity.this, "onDestroy", FullScreenPlayerActivity.class.getName(), null, null, null, null, null, null);
        if (adManager != null)
            adManager.release(false);
        adManager = null;
        if (adHelper != null)
            adHelper.destroy();
        adHelper = null;

        if (usageTracker != null)
            usageTracker.disconnect();

        try {
            coverLoader.shutdown();
            coverLoader = null;
        } catch (Exception e) { }
        super.onDestroy();
    }

    /**
     * Handles every PlaybackCommand on the main thread, in posting order, with priority 1.
     * Current-item, seek, playlist and error answers reset the three response timers; while the
     * activity is finishing, nothing else happens. Otherwise the extras are copied into
     * mLastDataOfFile and the position fields, and the state is redrawn. Cover, texts, loop and
     * shuffle are rebuilt only when the URL differs from the previous answer. Loop, shuffle and
     * metadata answers have branches of their own.
     */
    @Subscribe(priority=1, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PlaybackCommand event) {
        final Intent intent = event.intent;
        final Bundle extras = intent.getExtras();
        BroadcastRegistry.IntentAction actionFinal = event.action;

        if ((isFinishing()) && ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastSeekToCompleted)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage)))) {

            mDebugTimerForSessionOpenIni = 0;
            mLastTapTime = 0;
            mLastTapTimeNextMusic = 0;

            appendLog(FullScreenPlayerActivity.this, "RD_1018",  FullScreenPlayerActivity.class.getName(), "extras",
                    "isFinishing", "resposta", extras, isFinishing(), actionFinal);
        } else if ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastSeekToCompleted)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage))) {

            mDebugTimerForSessionOpenIni = 0;
            mLastTapTime = 0;
            mLastTapTimeNextMusic = 0;

            appendLog(FullScreenPlayerActivity.this, "RD_1018",  FullScreenPlayerActivity.class.getName(), "extras",
                    "isFinishing", "resposta", extras, isFinishing(), actionFinal);
            if (extras != null) {

                // The previous URL is read before the copy replaces mLastDataOfFile. After onStart
                // it is "" because the bundle was reset, so the first answer always takes the full
                // redraw.
                String LastLastFileUrl = "";
                try {
                    if (mLastDataOfFile != null)
                        LastLastFileUrl = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                } catch (OutOfMemoryError | Exception ex) {

                    try {
                        FirebaseCrashlytics.getInstance().setCustomKey("name", mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.Title.name()));
                        FirebaseCrashlytics.getInstance().setCustomKey("artist", mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.ArtistName.name()));
                    } catch (java.lang.Exception exc) { }

                    logError(true, ex, FullScreenPlayerActivity.this);
                }

                // A shallow copy is kept, so later changes to the event's bundle do not alter the
                // stored answer.
                mLastDataOfFile = (Bundle)extras.clone();
                // -1 is the default when the answer has no state. It matches none of the cases in
                // updatePlaybackState and is logged below.
                mCurrentState = mLastDataOfFile.getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.toString(), -1);
                String OldFileToPlay = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                mCurrentPosition = mLastDataOfFile.getLong(BroadcastRegistry.ExtraKey.PlaybackObj_getPositionLong.toString());
                mLastPositionUpdateTime = mLastDataOfFile.getLong(BroadcastRegistry.ExtraKey.PlaybackObj_getLastPositionUpdateTimeLong.toString());
                mPlaybackSpeed = mLastDataOfFile.getFloat(BroadcastRegistry.ExtraKey.PlaybackObj_getPlaybackSpeedFloat.toString());

                if( mCurrentState == -1 )
                {
                    appendLog(FullScreenPlayerActivity.this, "Invalid playingStateAtual", FullScreenPlayerActivity.class.getName(),
                            "extras", "playingStateAtual", "FileInService",
                            extras, mCurrentState, AudioPlayer.playerInfo);
                }

                updatePlaybackState(mCurrentState, actionFinal, mLastDataOfFile.getLong(BroadcastRegistry.ExtraKey.PlaybackObj_getPositionLong.toString()),
                        mLastDataOfFile.getLong(BroadcastRegistry.ExtraKey.PlaybackObj_getLastPositionUpdateTimeLong.toString()),
                        mLastDataOfFile.getFloat(BroadcastRegistry.ExtraKey.PlaybackObj_getPlaybackSpeedFloat.toString()));

                // Playlist start, playlist end and seek-completed answers never refresh the track;
                // they only show the blur.
                if (!((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni)) ||
                        (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd)) ||
                        (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastSeekToCompleted)))) {

                    // Same file as before: the pager is recentred without forcing, which does
                    // nothing until the cover is ready.
                    if ((mLastDataOfFile != null) && (LastLastFileUrl != null) && (OldFileToPlay != null) && (OldFileToPlay.equals(LastLastFileUrl))) {
                            appendLog(FullScreenPlayerActivity.this, "RD_1060",  FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos",
                                    "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);
                            selectCoverPage(1, false, null);
                            updateBlurBackground(false, false);

                    } else {
                        appendLog(FullScreenPlayerActivity.this, "RD_1059",  FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos",
                                "mLastFileSolicitedOnService", "mLastUrlImgFile", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mLastFileUrl);

                        updateLoopState(extras, actionFinal);
                        updateShuffleState(extras, actionFinal);

                        // New file. coverReady stays false until artworkListener accepts the new
                        // artwork. AppUtils.currentPath keeps the URL for onActivityResult, which
                        // runs after onStart has cleared mLastDataOfFile.
                        coverReady = false;
                        app.dialogs.AppUtils.currentPath = mLastDataOfFile.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
                        updateBlurBackground(false, true);
                        updateTrackInfo(mLastDataOfFile);
                    }
                } else
                {
                    updateBlurBackground(false, false);
                }
            }
        } else if ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastLoopChange)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastLoopGetStatus))) {

        appendLog(FullScreenPlayerActivity.this, "RD_1018",  FullScreenPlayerActivity.class.getName(), "extras",
                "isFinishing", "resposta", extras, isFinishing(), actionFinal);

            updateLoopState(extras, actionFinal);
        } else if ((actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleChange)) ||
                (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleGetStatus))) {

            appendLog(FullScreenPlayerActivity.this, "RD_1018",  FullScreenPlayerActivity.class.getName(), "extras",
                    "isFinishing", "resposta", extras, isFinishing(), actionFinal);

            updateShuffleState(extras, actionFinal);
        } else if (actionFinal.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastMetadataUpdate)) {
            appendLog(FullScreenPlayerActivity.this, "RD_1018",  FullScreenPlayerActivity.class.getName(), "extras",
                    "isFinishing", "resposta", extras, isFinishing(), actionFinal);

            // A metadata answer ends the pending image edit. mLastFileUrl is emptied so
            // updateTrackInfo requests the artwork again even though the URL is unchanged.
            imageUpdatePending = false;
            mLastDataOfFile = (Bundle)extras.clone();
            mLastFileUrl = "";
            updateTrackInfo(mLastDataOfFile);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the banner; onResume resumes it.
        adHelper.pause();
        appendLog(FullScreenPlayerActivity.this, "RD_1001", FullScreenPlayerActivity.class.getName(), null, null, null, null, null, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        appendLog(FullScreenPlayerActivity.this, "onRestart", FullScreenPlayerActivity.class.getName(), null, null, null, null, null, null);
        // Clears idItemCorrente when the player returns to the foreground. From then on, back no
        // longer removes the task as it would straight after an explorer launch.
        idItemCorrente = "";
    }

    /**
     * If super.onResume throws, the error is logged and finish is called, yet the rest of the
     * method still runs. A deferred share interstitial is shown here when flag29 is false. The
     * banner is then refreshed and resumed.
     */
    @Override
    protected void onResume() {

        try {
            super.onResume();
        } catch (Exception ex) {
            logError(true, ex, FullScreenPlayerActivity.this);
            appendLog(FullScreenPlayerActivity.this, "RD_1004",
                    FullScreenPlayerActivity.class.getName(), "ponto", null, null, "0", null, null);
            finish();
        }

        appendLog(FullScreenPlayerActivity.this, "RD_1004",
                FullScreenPlayerActivity.class.getName(), "ponto", null, null, "1", null, null);

        if ((adManager != null) && (!RemoteConfig.flag29) && (adPending)) {
            appendLog(FullScreenPlayerActivity.this, "RD_1004",
                    FullScreenPlayerActivity.class.getName(), "ponto", null, null, "2", null, null);
            adManager.show(RemoteConfig.rule39, this, true);
            adPending = false;
        }

        appendLog(FullScreenPlayerActivity.this, "RD_1004",
                FullScreenPlayerActivity.class.getName(), "ponto", null, null, "4", null, null);
        adHelper.showFullPlayerBanner(this);

        appendLog(FullScreenPlayerActivity.this, "RD_1004",
                FullScreenPlayerActivity.class.getName(), "ponto", null, null, "5", null, null);
        adHelper.resume();

        appendLog(FullScreenPlayerActivity.this, "RD_1004",
                FullScreenPlayerActivity.class.getName(), "ponto", null, null, "6", null, null);

    }

    /**
     * Opens the period in which the screen talks to the service. It creates a fresh executor for
     * ticks and registers on the bus before any command goes out. mLastDataOfFile and mLastFileUrl
     * are reset, so the first answer redraws everything and requests artwork again. The start time
     * feeds the response check in onStop, and openExplorerFile then sends the first command.
     */
    @Override
    public void onStart() {
        super.onStart();
        appendLog(FullScreenPlayerActivity.this, "RD_1003", FullScreenPlayerActivity.class.getName(), null, null, null, null, null, null);
        executor = Executors.newSingleThreadScheduledExecutor();

        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mLastDataOfFile = null;
        mLastFileUrl = "";
        mDebugTimerForSessionOpenIni = System.currentTimeMillis();
        openExplorerFile("RD_1003");
     }

    /**
     * Closes that period: unregisters from the bus, then checks for slow responses. Each of the
     * three timers that is still set, when the remote context token contains "Session", becomes an
     * elapsed time and is reported above 3000 ms while AudioPlayer.playerInfo is non-empty. A
     * pending cover edit is reported when the token contains "Image".
     */
    @Override
    public void onStop() {

        super.onStop();

        appendLog(FullScreenPlayerActivity.this, "RD_1005", FullScreenPlayerActivity.class.getName(), null, null, null, null, null, null);

        EventBus.getDefault().unregister(this);

        if ((mDebugTimerForSessionOpenIni > 0) && (RemoteConfig.contextToken != null) && (!RemoteConfig.contextToken.equals("")) && (RemoteConfig.contextToken.contains("Session")))
        {
            // Example: onStart at 10,000 and onStop at 14,500 with no answer gives 4,500 ms, which
            // is over the limit and reported. An answer would have reset the start time to 0, and
            // this block would be skipped.
            mDebugTimerForSessionOpenIni = System.currentTimeMillis() - mDebugTimerForSessionOpenIni;
            if ((mDebugTimerForSessionOpenIni > 3000L) && (!AudioPlayer.playerInfo.equals(""))){
                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                FirebaseCrashlytics.getInstance().setCustomKey("FileSolicited", AudioPlayer.currentUrl);
                FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                appendLog(FullScreenPlayerActivity.this, "RD_1017", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);
                logError(true, new Exception("RD_1017"), FullScreenPlayerActivity.this);
            }
            mDebugTimerForSessionOpenIni = 0;
        }

        if ((imageUpdatePending) && (RemoteConfig.contextToken != null) && (!RemoteConfig.contextToken.equals("")) && (RemoteConfig.contextToken.contains("Image")))
        {
                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
            FirebaseCrashlytics.getInstance().setCustomKey("FileSolicited", AudioPlayer.currentUrl);
            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", mDebugTimerForSessionOpenIni);
                appendLog(FullScreenPlayerActivity.this, "Image dont updated", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);
                logError(true, new Exception("Image dont updated"), FullScreenPlayerActivity.this);
            imageUpdatePending = false;
        }

        if ((mLastTapTimeNextMusic > 0) && (RemoteConfig.contextToken != null) && (!RemoteConfig.contextToken.equals("")) && (RemoteConfig.contextToken.contains("Session"))) {
            mLastTapTimeNextMusic = System.currentTimeMillis() - mLastTapTimeNextMusic;
            if ((mLastTapTimeNextMusic > 3000L) && (!AudioPlayer.playerInfo.equals(""))) {
                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                FirebaseCrashlytics.getInstance().setCustomKey("FileSolicited", AudioPlayer.currentUrl);
                FirebaseCrashlytics.getInstance().setCustomKey("mFalhaAoConectar_AC_Avancar", mLastTapTimeNextMusic);
                appendLog(FullScreenPlayerActivity.this, "My: avançar not received", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);
                appendLog(FullScreenPlayerActivity.this, "RD_1017", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);
                logError(true, new Exception("My: avançar not received"), FullScreenPlayerActivity.this);
            }
            mLastTapTimeNextMusic = 0;
        }

        if ((mLastTapTime > 0) && (RemoteConfig.contextToken != null) && (!RemoteConfig.contextToken.equals("")) && (RemoteConfig.contextToken.contains("Session"))) {
            mLastTapTime = System.currentTimeMillis() - mLastTapTime;
            if ((mLastTapTime > 3000L) && (!AudioPlayer.playerInfo.equals(""))) {
                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                FirebaseCrashlytics.getInstance().setCustomKey("FileSolicited", AudioPlayer.currentUrl);
                FirebaseCrashlytics.getInstance().setCustomKey("mFalhaAoConectar_AC_Voltar", mLastTapTime);
                appendLog(FullScreenPlayerActivity.this, "My: Voltar not received", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);
                appendLog(FullScreenPlayerActivity.this, "RD_1017", FullScreenPlayerActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, mDebugTimerForSessionOpenIni);
                logError(true, new Exception("My: Voltar not received"), FullScreenPlayerActivity.this);
            }
            mLastTapTime = 0;
        }

        // Hidden here and shown again by updatePlaybackState with the next answer, so the previous
        // track's data is not visible after a restart.
        findViewById(R.id.activity_full_player_sub_main_content).setVisibility(View.INVISIBLE);

        try {
            if (optionsMenu != null)
                optionsMenu.dismiss();
        } catch (Exception ex) {}

        // Ticks stop before the executor is shut down, and onStart builds a new executor.
        stopProgressUpdates();
        try {
            executor.shutdown();
        } catch (Exception ex) {}
        imagemBackupEditor = null;

        app.dialogs.AppUtils.removeConnectedItem(this, FullScreenPlayerActivity.class.getName());
    }

    /**
     * The toolbar's up arrow behaves exactly like back.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

}
