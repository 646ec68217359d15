/*
 * Coordinates music playback by turning commands posted on the EventBus into calls on a
 * PlaybackController, which chooses tracks, and an AudioPlayer, which loads and plays them.
 * Commands come from media-session transport controls, hardware media buttons and app screens. The
 * controller reports each selection through playlistCallback, which decides whether to load, play,
 * wrap around, open the next library list or report a list edge. The player reports back through
 * the PlayerListener methods, which drive the error counters, auto-advance, play counting and the
 * status pushed to the MediaSessionCompat and the MediaServiceCallback. Shared flags such as
 * shouldPlay, autoAdvance, forceNextTrack and isIdle carry a command's intent across to the
 * asynchronous result that follows it.
 */
package com.lorverix.musicplayer.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.MediaServiceCallback.EventType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.billing.AppPreferences;
import app.billing.RemoteConfig;
import app.helpers.AppUtils;
import app.helpers.AppUtils.PlaybackMode;
import timer.PausableTimer;
import timer.TimerListener;
import toast.Toaster;

/**
 * The AudioPlayer built in the constructor gets this object as its listener, so player events come
 * back into onPrepared, onError, onPlaybackCompleted, onStateChanged, onSeekFinished and
 * onPositionChanged. Only one live instance is meant to exist, and it is obtained through create.
 */
public class PlaybackService implements PlayerListener {

    /**
     * Assigned by create and cleared by release. The constructor also sets it to null before
     * create stores the new object.
     */
    public static PlaybackService sInstance;

    public MediaSessionCompat mediaSession;
    /**
     * Both filters are registered against noisyReceiver, but only the becoming-noisy action pauses
     * playback. Headset plug broadcasts are only logged.
     */
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private Context appContext;
    private PlaybackController playlistManager;
    /**
     * Read in updateLockscreenArt for the lockscreenArt switch, which defaults to true.
     */
    private SharedPreferences preferences = null;
    /**
     * Both handlers run on the main looper, so their delayed runnables touch service state on the
     * same thread as the MAIN_ORDERED EventBus handler.
     */
    private Handler artHandler = null;
    private Handler buttonHandler = null;
    /**
     * Counts one-second artwork retries. updatePlaybackState resets it to 0 each time it pushes
     * metadata, and updateLockscreenArt stops retrying once it reaches 21.
     */
    private int artRetryCount = 0;
    /**
     * Counts errors whose source is OnFindFile. onPrepared clears it, and so do user-driven
     * commands.
     */
    private int findFileErrors = 0;
    /**
     * Counts every other kind of playback error. User-driven skips and new lists reset it, but
     * automatic skips keep it, so consecutive failures add up.
     */
    private int playErrorCount = 0;
    /**
     * Counts consecutive failed loads reported to playlistCallback. A successful load resets it to
     * 0.
     */
    private int loadRetryCount = 0;
    /**
     * Minimum number of wall-clock milliseconds between two fastForward or fastRewind steps.
     * Requests that arrive sooner are dropped.
     */
    public static int SkipIntervalMs = 240;
    /**
     * Set to true when skipToPrevious restarts the current track instead of stepping back. While
     * it is true, updatePlaybackState does not suppress a push that would otherwise be a
     * duplicate.
     */
    public static boolean skippedToPrevious = false;
    private MediaServiceCallback statusReporter = null;
    private MusicDatabase database = null;
    /**
     * Limit for loadRetryCount, findFileErrors and playErrorCount. Each controller result resets
     * it to the size of the current list, or to 60 when the list is empty.
     */
    private int maxErrorCount = 60;
    /**
     * Set by release. The background tasks of the sleep timer and loadNextPlaylist check it so
     * that they stop acting on a torn-down instance.
     */
    private boolean released = false;
    private long lastSkipTime = 0;
    private AudioPlayer player;
    /**
     * True from construction until the first command. play() uses it, together with the player
     * state, to defer starting until onPrepared.
     */
    private boolean isIdle = true;
    /**
     * When true, onPrepared calls play() again once the media is ready.
     */
    private boolean resumeOnPrepare = false;
    private CountDownTimer sleepTimer;
    private ShuffleState shuffleState;
    private PlaybackMode playlistMode;
    /**
     * Marks the next skipToNext as automatic, caused by completion or an error. That call sends
     * "PA" instead of "P" and leaves the error counters unchanged, and skipToNext clears the flag.
     */
    private Boolean autoAdvance = false;
    /**
     * Set by onError so that the next skipToNext passes shouldPlay through unchanged. skipToNext
     * clears it.
     */
    private Boolean forceNextTrack = false;
    /**
     * Whether the next loaded track should start playing. pause() clears it, and explicit play,
     * skip and new-list commands set it.
     */
    private Boolean shouldPlay = false;

    /**
     * A 30-second pausable countdown that registers a play for the current media id when it
     * finishes. loadMedia restarts it on each new load, and notifyPlaybackState pauses or resumes
     * it as the player state changes, so it only counts time spent playing.
     */
    private PausableTimer positionTimer;

    /**
     * Starts at construction time, so a previous command within 2.5 s of startup steps back a
     * track instead of restarting the current one.
     */
    private long lastPreviousTime = SystemClock.elapsedRealtime();

    private long lastMediaButtonTime = 0L;

    /**
     * Length of the multi-press window for the play/pause or headset-hook key, measured from the
     * first press.
     */
    private int mediaButtonWindowMs = 400;

    private int mediaButtonPressCount = 0;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A becoming-noisy broadcast, such as audio being rerouted away from headphones,
            // pauses playback. Any other action reaching this receiver, in practice headset plug
            // events, is only logged.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                AppUtils.appendLog(appContext, "RD_1013", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
                pause();
            } else {
                AppUtils.appendLog(appContext, "RD_1014", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            }
        }
    };
    private boolean receiversRegistered = false;

    /**
     * Receives the controller's verdict after each startPlayback call. isLoaded says whether an
     * item is ready, isPlayNow says whether to play it, and CommandDirection is either -3 for a
     * metadata refresh or a string resource id marking a list edge. Example: with a 12-item list
     * maxErrorCount is 12, so in the generic failure branch the 13th consecutive failed load (13 >
     * 12) reports error_loading_much_media instead of retrying.
     */
    private PlaybackController.PlaybackCallback playlistCallback = new PlaybackController.PlaybackCallback() {

        @Override
        public void onResult(boolean isLoaded, boolean isPlayNow, int CommandDirection, int startPosition, String msg) {
            // maxErrorCount is recalculated on every result, so the tolerance follows the length
            // of the list currently loaded.
            if (playlistManager.getMusicList().size() > 0) {
                maxErrorCount = playlistManager.getMusicList().size();
            } else {
                maxErrorCount = 60;
            }

            // A -3 direction means the item's data changed. notifyPlaybackState(-3) then forces a
            // session push with UpdateMedataWithStatus.
            if (CommandDirection == -3) {
                AppUtils.appendLog(appContext, "RD_1015", PlaybackService.class.getName(), "", "", "", null, null, null);
                notifyPlaybackState(-3);
            } else if (!isLoaded || !isPlayNow) {

                if (isLoaded && !isPlayNow)
                {
                    // The item is ready but must not play, as when restoring at startup. It is
                    // loaded at the saved start position and left paused.
                    loadMedia(AudioPlayer.LoadMode.JustLoad, startPosition);
                    loadRetryCount = 0;
                }
                else if (!isLoaded && CommandDirection != -1 && CommandDirection == R.string.fimdalistaautomatico)
                {
                    // The end of the list was reached automatically. NextPlaylist opens a fresh
                    // library list, and CompletePlayList restarts at index "0". loadRetryCount is
                    // not incremented here; the existing count only gates these retries.
                    if (playlistMode == PlaybackMode.NextPlaylist && loadRetryCount <= maxErrorCount) {
                            loadNextPlaylist(CommandDirection);
                    } else if (playlistMode == PlaybackMode.CompletePlayList && loadRetryCount <= maxErrorCount) {
                            AppUtils.appendLog(appContext, "Pre retM 13 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                            playlistManager.startPlayback(null, "0", playlistCallback, isPlayNow, -1, shuffleState.equals(ShuffleState.Enabled), false);

                    }
                    else
                    {
                        // With no repeat mode, playback stops: pause() clears shouldPlay, so
                        // skipToPrevious(false) reloads or steps back without playing. The
                        // notification then only shows the end-of-list toast, because
                        // notifyPlaybackState returns early for this id.
                        pause();
                        skipToPrevious(false);
                        notifyPlaybackState(CommandDirection);
                    }

                } else if (!isLoaded && CommandDirection != -1 && CommandDirection == R.string.fimdalista) {

                        // The user pressed next on the last item. The same wrap rules apply as for
                        // the automatic end, but without a wrap the end is only reported and
                        // playback is left as it is.
                        if (playlistMode == PlaybackMode.NextPlaylist && loadRetryCount <= maxErrorCount) {
                            loadNextPlaylist(CommandDirection);
                        } else if (playlistMode == PlaybackMode.CompletePlayList && loadRetryCount <= maxErrorCount) {

                                AppUtils.appendLog(appContext, "Pre retM 14 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                                playlistManager.startPlayback(null, "0", playlistCallback, isPlayNow, -1, shuffleState.equals(ShuffleState.Enabled), false);

                        }
                        else
                            {
                                notifyPlaybackState(CommandDirection);
                            }
                } else if (!isLoaded && CommandDirection != -1 && CommandDirection == R.string.iniciodalista) {

                        // At the start of the list, CompletePlayList wraps to the last index. For
                        // example, a 12-item list restarts at "11".
                        if (playlistMode == PlaybackMode.CompletePlayList) {
                            AppUtils.appendLog(appContext, "Pre retM 15 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                            playlistManager.startPlayback(null, String.valueOf(playlistManager.getMusicList().size() - 1), playlistCallback, isPlayNow, -1, shuffleState.equals(ShuffleState.Enabled), false);
                        } else {
                            notifyPlaybackState(CommandDirection);
                        }
                } else if (!isLoaded) {
                    // Any other failed load retries with "P" (next item) until the counter passes
                    // maxErrorCount.
                    loadRetryCount++;
                    if (loadRetryCount <= maxErrorCount) {
                        AppUtils.appendLog(appContext, "Pre retM 16 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                        playlistManager.startPlayback(null, "P", playlistCallback, isPlayNow, -1, shuffleState.equals(ShuffleState.Enabled), false);
                    } else {
                        notifyPlaybackState(R.string.error_loading_much_media);
                    }
                }

            } else {
                // The item is ready and should play, so it is loaded and started at startPosition.
                loadMedia(AudioPlayer.LoadMode.LoadAndPlay, startPosition);
                loadRetryCount = 0;
            }

        }
    };
    /**
     * The media URL and player state of the last session push. updatePlaybackState uses them to
     * skip identical repeated pushes.
     */
    private String lastMediaUrl = null;
    private int lastPlaybackState = -1;

    /**
     * Builds the controller, handlers and receivers, restores the loop and shuffle modes saved by
     * the controller, creates the player and then tries to restore a list to resume. The saved
     * mode strings must match enum constant names, because valueOf throws IllegalArgumentException
     * for any other text.
     */
    private PlaybackService(MediaServiceCallback callback, Context context) {
        appContext = context;
        AppUtils.appendLog(appContext, "RD_1027", PlaybackService.class.getName(), "", "", "", null, null, null);

        playlistManager = new PlaybackController(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        artHandler = new Handler(appContext.getMainLooper(), null);
        buttonHandler = new Handler(appContext.getMainLooper(), null);
        statusReporter = callback;
        database = MusicDatabase.getInstance(context);

        if (sInstance != null
                && !EventBus.getDefault().isRegistered(sInstance)) {
            EventBus.getDefault().unregister(sInstance);
        }
        sInstance = null;
        // Registering here creates the media session and the EventBus subscription before any list
        // restore can trigger callbacks.
        registerReceivers();

        String PlaylistModePreference = playlistManager.getLoopState();
        if (PlaylistModePreference == null) {
            playlistMode = PlaybackMode.Disable;
        } else {
            playlistMode = PlaybackMode.valueOf(PlaylistModePreference);
        }

        String ShufflePreference = playlistManager.getShuffleState();
        if (ShufflePreference == null) {
            shuffleState = ShuffleState.Disabled;
        } else {
            shuffleState = ShuffleState.valueOf(ShufflePreference);
        }

        // The player is created only after the modes are restored, because loading a restored list
        // below already needs both of them and the player.
        player = new AudioPlayer(this, context);

        //carrega alguma última playlist ao inicializar
        ArrayList<String> ids = playlistManager.getPlaylist( shuffleState.equals(ShuffleState.Enabled));
        // When no saved list exists, up to 50 music ids are taken from MediaStore, newest first by
        // DATE_ADDED. Only items flagged IS_MUSIC with a duration at least the configured minimum
        // and not removed by the exclude filter are included.
        if (ids == null || ids.size() == 0) {
            Cursor cursor = null;
            String[] projection = {
                    MediaStore.Audio.Media._ID
            };
            String selection = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + AppPreferences.getInstance(context).getMinSecsMusic(appContext) +
                    app.dialogs.AppUtils.buildExcludeFilter(context, false);

            try {
                // From API 30 the limit, sort and selection go through a query-args Bundle. Older
                // releases append the limit to the sort-order string instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    Bundle queryArgs = new Bundle();
                    queryArgs.putInt("android:query-arg-limit", 50);
                    queryArgs.putStringArray("android:query-arg-sort-columns", new String[]{MediaStore.Audio.Media.DATE_ADDED});
                    queryArgs.putInt("android:query-arg-sort-direction", ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    queryArgs.putString("android:query-arg-sql-selection", selection);
                    cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection, queryArgs, null);
                } else {

                    cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, null,
                            MediaStore.Audio.Media.DATE_ADDED + " DESC limit 50");
                }
            } catch (Exception e) {
                AppUtils.logError(true, e, context);
            }
            // Column 0 is _ID, the only column in the projection. Each row adds one id in cursor
            // order.
            if (cursor != null && cursor.getCount() > 0) {
                ids = new ArrayList<String>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    ids.add(cursor.getString(0));//_ID
                }
            }
            if (cursor != null)
                cursor.close();
        }

        // Resumes at the index of the last played id, or 0 when that id is not in the list. For
        // example, ids [a, b, c] with last played c start at "2". isPlayNow is false, so
        // playlistCallback only loads the item at the saved position, parsed with
        // Integer.parseInt, without playing it.
        if (ids != null && ids.size() > 0) {
            loadRetryCount = 0;
            playErrorCount = 0;
            findFileErrors = 0;
            String lastMusicId = String.valueOf(ids.indexOf(playlistManager.getLastPlayedId()));
            if (lastMusicId == null || lastMusicId.equals("-1")) {
                lastMusicId = "0";
            }
            AppUtils.appendLog(appContext, "RD_1029", PlaybackController.class.getName(), "", "", "", null, null, null);
            playlistManager.startPlayback(ids, lastMusicId, playlistCallback, false, Integer.parseInt(playlistManager.getLastPosition()), shuffleState.equals(ShuffleState.Enabled), false);
        }

    }

    /**
     * Keeps the lock-screen artwork in step. When the bitmap is not ready it retries once a
     * second; once it is ready it forces a full state and metadata push after 650 ms. The whole
     * routine is skipped when the lockscreenArt preference is false.
     */
    private void updateLockscreenArt() {
        try {
            if (Boolean.valueOf(preferences.getBoolean("lockscreenArt", true))) {
                // The retry chain stops after 21 attempts, about 21 s at one second apart.
                if (artRetryCount == 21) {
                    return;
                }
                if (!hasArtwork()) {
                    scheduleArtRetry();
                    return;
                }
                // Forced pushes made here skip the duplicate check in updatePlaybackState and do
                // not start another retry loop from there.
                artHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePlaybackState(null, true);
                    }
                }, 650);
            }
        } catch (Exception e) {
            // Failures carrying the null-Bitmap isRecycled message are not sent to the error log,
            // but every failure still schedules another retry.
            if (e.getMessage() != null && !e.getMessage().contains("Attempt to invoke virtual method 'boolean android.graphics.Bitmap.isRecycled()' on a null object reference")) {
            AppUtils.logError(true, e, appContext);
            }
            scheduleArtRetry();
        }
    }

    /**
     * Releases any earlier instance before building a new one, so only the newest instance keeps
     * receivers, the media session and the player.
     */
    public static PlaybackService create(MediaServiceCallback callback, Context context) {
        if (sInstance != null) {
            AppUtils.appendLog(context, "RD_1080", PlaybackService.class.getName(), "", "", "", null, null, null);
            sInstance.release();
        }
        sInstance = new PlaybackService(callback, context);
        return sInstance;
    }

    /**
     * Handles the play/pause and headset-hook keys by counting presses. It returns true when the
     * event has been dealt with and false when onMessageEvent should map the key to an action. The
     * caller has already made sure the KeyEvent is present and is a first ACTION_DOWN.
     */
    private boolean handleMediaButton(Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || event.getKeyCode()
                == KeyEvent.KEYCODE_HEADSETHOOK) {
            // Example: presses at 0, 150 and 300 ms all fall inside the 400 ms window opened by
            // the first press. The runnable posted at 400 ms then sees a count of 3 and steps back
            // a track. Two presses skip forward.
            long now = SystemClock.elapsedRealtime();

            // Repeated presses within the window are counted: 2 = next, 3 = previous
            if (now - lastMediaButtonTime < mediaButtonWindowMs) {
                mediaButtonPressCount++;
                return true;
            }

            // A press outside the window starts a new one. Only this first press posts the delayed
            // decision, and later presses only raise the count.
            mediaButtonPressCount = 1;
            lastMediaButtonTime = now;

            buttonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // One press, or more than three, toggles play and pause according to the
                    // player state. Any other state, such as buffering, ignores the press.
                    if (mediaButtonPressCount == 1 || mediaButtonPressCount > 3) {
                        if (player.getState() == PlaybackStateCompat.STATE_PAUSED || player.getState() == PlaybackStateCompat.STATE_NONE || player.getState() == PlaybackStateCompat.STATE_ERROR) {
                            play();
                        } else if (player.getState() == PlaybackStateCompat.STATE_PLAYING) {
                            pause();
                        }
                    } else if (mediaButtonPressCount == 2) {
                        // shouldPlay is set first so that the skip starts playing the new track.
                        shouldPlay = true;
                        skipToNext();
                    } else if (mediaButtonPressCount == 3) {
                        shouldPlay = true;
                        skipToPrevious(false);
                    }
                }
            }, mediaButtonWindowMs);

            return true;
        }

        // The next and previous keys record the press time and set shouldPlay, then return false
        // so that onMessageEvent turns them into skip actions.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                || event.getKeyCode()
                == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
        ) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                long now = SystemClock.elapsedRealtime();

                // A PLAY key within 300 ms of the last recorded press is swallowed. Later PLAY
                // keys fall through and are mapped to the play-only action.
                return (now - lastMediaButtonTime) < 300L;
            }

            lastMediaButtonTime = SystemClock.elapsedRealtime();
            shouldPlay = true;
        }

        return false;
    }

    /**
     * Dispatches named actions coming from onMessageEvent and loadNextPlaylist. The getloop,
     * getShuffle, updateloop, updateShuffle and skipToPreviousForce actions are called with null
     * extras. The playlist, addtoQueue, onsetTimer and deleteCurrentFile actions read extras
     * without a null check, so callers must supply a bundle for them.
     */
    private void handleCustomAction(String action, Bundle extras) {
        // Records the last action and its calling screen as Crashlytics custom keys, so a later
        // crash report shows what was requested. Failures while reading the extras are ignored.
        FirebaseCrashlytics.getInstance().setCustomKey("Last_onCustomAction", action);
        if (extras != null) {
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("Last_onCustomAction_CallScreen", extras.getString("_CallScreen_", "not set"));
            } catch (Exception ex) {
            }
        }
        // Any custom action ends the startup idle state, so a later play() resumes directly
        // instead of waiting for onPrepared.
        isIdle = false;
        if (action.equals("skipToPreviousForce")) {
            // Moving lastPreviousTime 100 s into the future makes the elapsed time in
            // skipToPrevious negative, so the 2.5 s test fails and the call steps back a track
            // instead of restarting the current one.
            lastPreviousTime = SystemClock.elapsedRealtime() + 100000L;
            skipToPrevious(false);
        }
        else if (action.equals("playlist")) {
            // If shuffle is on but the caller did not ask for a shuffled new list, shuffle is
            // switched off first. The new list is then started with the shuffle flag false and the
            // caller's new-list flag passed through.
            boolean LigarShuffleNovaLista = extras.getBoolean("LigarShuffleNovaLista", false);
            if (shuffleState.equals(ShuffleState.Enabled)
                    && !LigarShuffleNovaLista
                    ) {
                setShuffleState(ShuffleChange.Desativa, false, true);
            }
            loadRetryCount = 0;
            findFileErrors = 0;
            playErrorCount = 0;
            shouldPlay = true;
            AppUtils.appendLog(appContext, "Pre retM 6 ", PlaybackService.class.getName(), "", "", "", null, null, null);
            playlistManager.startPlayback(extras.getStringArrayList("lista_ids"), String.valueOf(extras.getInt("position_clicked")), playlistCallback, shouldPlay, -1, false, LigarShuffleNovaLista);
        }
        else if(action.equals("addtoQueue")) {

            // Queueing is refused while the current item was opened from a file browser, detected
            // by the prefix of its media id, and a warning toast is shown.
            if(playlistManager.getCurrentMediaId().startsWith(BroadcastRegistry.ExtraKey.URL_File_Open_Explorer.toString())) {
                Toaster.warning(appContext, appContext.getString(R.string.dialog_Create_New_Playlist2), Toast.LENGTH_SHORT).show();
                return;
            }
            // With shuffle on, the controller is first switched to unshuffled order;
            // setShuffleState with true changes only the controller and leaves shuffleState alone.
            // The ids are appended and the list reloaded without playing, then shuffle is switched
            // back on and the list started again with isPlayNow true. Both reloads pass no
            // callback and keep the current position.
            if(shuffleState.equals(ShuffleState.Enabled)) {

                setShuffleState(ShuffleChange.Desativa, true, true);

                ArrayList<String> list = playlistManager.getMusicList();
                if(list == null) {
                    list = new ArrayList<String>();
                }
                // The new ids are appended to the list returned by getMusicList, or to a fresh
                // list when that is null.
                list.addAll(extras.getStringArrayList("lista_ids"));

                loadRetryCount = 0;
                findFileErrors = 0;
                playErrorCount = 0;

                AppUtils.appendLog(appContext, "Pre retM 7 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(list, String.valueOf(playlistManager.getPosition()), null, false, -1, false, false);

                setShuffleState(ShuffleChange.Ativa, true, true);
                AppUtils.appendLog(appContext, "Pre retM 8 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(playlistManager.getMusicList(), String.valueOf(playlistManager.getPosition()), null, true, -1, false, false);

            }
            else
                {

                    // Without shuffle, the ids are appended at the end and the list is restarted
                    // at the current position without playing.
                    ArrayList<String> listAtual = playlistManager.getMusicList();
                    if (listAtual == null) {
                        listAtual = new ArrayList<String>();
                    }
                    listAtual.addAll(extras.getStringArrayList("lista_ids"));

                    loadRetryCount = 0;
                    findFileErrors = 0;
                    playErrorCount = 0;

                    AppUtils.appendLog(appContext, "Pre retM 9 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                    playlistManager.startPlayback(listAtual, String.valueOf(playlistManager.getPosition()), null, false, -1, false, false);
                }
                // The success toast is shown for both the shuffled and unshuffled paths.
                Toaster.success(appContext, appContext.getString(R.string.msg_sucesso_enqueue_to_current), Toast.LENGTH_SHORT, true).show();

        }
        else if (action.equals("playlist_from_activiy_playlist")) {
            // Same as playlist, except the current shuffle state is kept rather than possibly
            // switched off.
            loadRetryCount = 0;
            findFileErrors = 0;
            playErrorCount = 0;
            shouldPlay = true;
            AppUtils.appendLog(appContext, "Pre retM 10 ", PlaybackService.class.getName(), "", "", "", null, null, null);
            playlistManager.startPlayback(extras.getStringArrayList("lista_ids"), String.valueOf(extras.getInt("position_clicked")), playlistCallback, shouldPlay, -1, shuffleState.equals(ShuffleState.Enabled), false);
        }
        else if (action.equals("playlist_not_play")) {
            // Loads the chosen list and position with isPlayNow false and no callback, and resets
            // the error counters. Unlike the other list actions, shouldPlay is not changed.
            loadRetryCount = 0;
            findFileErrors = 0;
            playErrorCount = 0;
            AppUtils.appendLog(appContext, "Pre retM 11 ", PlaybackService.class.getName(), "", "", "", null, null, null);
            playlistManager.startPlayback(extras.getStringArrayList("lista_ids"), String.valueOf(extras.getInt("position_clicked")), null, false, -1, shuffleState.equals(ShuffleState.Enabled), false);
        }
        else if (action.equals("getEqualizerStatus")) {
            statusReporter.onMetadataUpdated(null);
        } else if (action.equals("getplaylist")) {

            // The list is sent as an ArrayList clone, a shallow copy, so the receiver does not
            // share the controller's instance. When there is no list, only a null list entry is
            // sent, without the id or state.
            Bundle bundlePlayBackState = new Bundle();
            if (playlistManager.getMusicList() == null) {
                bundlePlayBackState.putStringArrayList(BroadcastRegistry.ExtraKey.CompletePlaylist.toString(), null);
            } else {
                bundlePlayBackState.putStringArrayList(BroadcastRegistry.ExtraKey.CompletePlaylist.toString(), (ArrayList<String>) playlistManager.getMusicList().clone());
                bundlePlayBackState.putString(BroadcastRegistry.ExtraKey.IDMusic.name(), playlistManager.getCurrentMediaId());
                bundlePlayBackState.putInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name(), getPlaybackState());
            }

            statusReporter.onSeekCompleted(bundlePlayBackState);
        } else if (action.equals("getloop")) {
            // Answers queries such as the current loop mode through statusReporter methods, using
            // the method names as they stand.
            statusReporter.onErrorMessage(playlistMode.name());
        } else if (action.equals("updateloop")) {
            cyclePlaylistMode();
        } else if (action.equals("updateShuffle")) {
            setShuffleState(ShuffleChange.ProximoStatus, false, true);
        } else if (action.equals("getShuffle")) {
            statusReporter.onPlaylistLoaded(shuffleState.name());
        } else if (action.equals("onsetTimer")) {
            // The timer extra is converted to text and treated as minutes. Zero or empty text
            // cancels a running timer.
            setSleepTimer(String.valueOf(extras.get("timer")), appContext);
        } else if (action.equals("deleteCurrentFile")) {
            // Removes the deleted id and restarts at the same index, which now holds the following
            // item, or at 0 when the last item was removed. For example, with [a, b, c], deleting
            // b plays c at index 1, and deleting c wraps to 0. An id not in the list gives indexOf
            // -1, so remove throws and the error is only logged.
            try {
                int postionToNext = 0;
                ArrayList<String> list = playlistManager.getMusicList();
                String idcurrentmusic = extras.getString(BroadcastRegistry.ExtraKey.IDMusic.name());
                int currentPosition = list.indexOf(idcurrentmusic);
                list.remove(currentPosition);
                if (currentPosition < list.size()) {
                    postionToNext = currentPosition;
                }
                AppUtils.appendLog(appContext, "Pre retM 12 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(list, String.valueOf(postionToNext), playlistCallback, true, -1, shuffleState.equals(ShuffleState.Enabled), false);
            } catch (Exception e) {
                AppUtils.logError(true, e, appContext);
            }
        }
    }

    /**
     * Clears shouldPlay as well as pausing, so skips and loads that follow leave playback paused.
     */
    private void pause() {
        try {
            // The log line reads the current extras, which can be null, so a failure there is
            // ignored and pausing still goes ahead.
            AppUtils.appendLog(appContext, "RD_1002", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), null, null);
        } catch (Exception ex) {
        }
        isIdle = false;
        shouldPlay = false;
        player.pause();
    }

    /**
     * During startup idle, when nothing is loaded yet (NONE, CONNECTING or ERROR), it only sets
     * resumeOnPrepare. onPrepared then calls play() again, and that second call takes the resume
     * branch. Otherwise it clears the error counters and resumes through loadMedia with
     * ResumePlayback.
     */
    private void play() {
        try {
            AppUtils.appendLog(appContext, "onPlay", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), null, null);
        } catch (Exception ex) {
        }
        // Stays -1 when getState throws. That matches none of the three waiting states, so the
        // call falls through to resuming.
        int currentState = -1;
        try {
            currentState = player.getState();
        } catch (Exception ex) {
            AppUtils.logError(true, ex, appContext);
        }
        if (isIdle && (currentState == PlaybackStateCompat.STATE_NONE || currentState == PlaybackStateCompat.STATE_CONNECTING || currentState == PlaybackStateCompat.STATE_ERROR)) {
            isIdle = false;
            resumeOnPrepare = true;
        } else {
            isIdle = false;
            resumeOnPrepare = false;
            shouldPlay = true;
            findFileErrors = 0;
            playErrorCount = 0;
            loadMedia(AudioPlayer.LoadMode.ResumePlayback, -1);
        }
    }

    private void seekTo(long pos, String why) {
        // The position is narrowed from long to int milliseconds. The why text is passed on to the
        // player with each seek.
        player.seekTo((int) pos, why);
    }

    /**
     * User skips send "P" and reset the error counters. Automatic skips, flagged by autoAdvance,
     * send "PA" and keep the counters, so repeated failures reach maxErrorCount.
     */
    private void skipToNext() {
        isIdle = false;
        String TipoProxima = "P";
        if (autoAdvance) {
            TipoProxima = "PA";
            autoAdvance = false;
        } else {
            playErrorCount = 0;
            findFileErrors = 0;
        }
        try {
            AppUtils.appendLog(appContext, "onSkipToNext", PlaybackService.class.getName(), "MediaURL", "TipoProxima", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), TipoProxima, null);
        } catch (Exception ex) {
        }
        // Both branches pass the current shouldPlay as isPlayNow. The forced path used after
        // errors does not depend on player being non-null.
        if (forceNextTrack) {
            forceNextTrack = false;
            AppUtils.appendLog(appContext, "Pre retM 1 ", PlaybackService.class.getName(), "", "", "", null, null, null);
            playlistManager.startPlayback(null, TipoProxima, playlistCallback, shouldPlay, -1, shuffleState.equals(ShuffleState.Enabled), false);
        } else {
            if (player != null && shouldPlay) {
                AppUtils.appendLog(appContext, "Pre retM 2 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(null, TipoProxima, playlistCallback, true, -1, shuffleState.equals(ShuffleState.Enabled), false);
            } else {
                AppUtils.appendLog(appContext, "Pre retM 3 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(null, TipoProxima, playlistCallback, false, -1, shuffleState.equals(ShuffleState.Enabled), false);
            }
        }
    }

    /**
     * A call more than 2.5 s after the previous one restarts the current track; a call within 2.5
     * s asks the controller for the previous item ("A"). For example, a call at 10 s after one at
     * 5 s restarts the track, and another call at 11 s steps back. The time stamp is refreshed on
     * both paths.
     */
    private void skipToPrevious(boolean forceBackStart) {
        try {
            AppUtils.appendLog(appContext, "onSkipToPrevious", PlaybackService.class.getName(), "MediaURL", "mIsPlayonNextOrPrevius", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), shouldPlay, null);
        } catch (Exception ex) {
        }
        isIdle = false;
        // After 2.5 s since the last call, restart the current track instead of going back
        if (SystemClock.elapsedRealtime() - lastPreviousTime > 2500) {
            // Restarting reloads the current extras from the beginning, playing only if shouldPlay
            // is set.
            skippedToPrevious = true;
            lastPreviousTime = SystemClock.elapsedRealtime();
            if (shouldPlay) {
                loadMedia(AudioPlayer.LoadMode.LoadAndPlay, -1);
            } else {
                loadMedia(AudioPlayer.LoadMode.JustLoad, -1);
            }
        } else {
            lastPreviousTime = SystemClock.elapsedRealtime();
            playErrorCount = 0;
            findFileErrors = 0;

            int previousCall;

            // -2 (from fastRewind) or -1 goes into the argument where other callers pass a start
            // position.
            if (forceBackStart) {
                previousCall = -2;
            } else {
                previousCall = -1;
            }

            if (shouldPlay) {
                AppUtils.appendLog(appContext, "Pre retM 4 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(null, "A", playlistCallback, true, previousCall, shuffleState.equals(ShuffleState.Enabled), false);
            } else {
                AppUtils.appendLog(appContext, "Pre retM 5 ", PlaybackService.class.getName(), "", "", "", null, null, null);
                playlistManager.startPlayback(null, "A", playlistCallback, false, previousCall, shuffleState.equals(ShuffleState.Enabled), false);
            }
        }
    }

    /**
     * Registers the broadcast receivers, the EventBus subscription and the media session once.
     * loadMedia calls it on every load, and the receiversRegistered flag turns repeat calls into
     * no-ops until unregisterReceivers clears it. From Android 13 the receivers are registered
     * with RECEIVER_EXPORTED, as that API level requires an export flag.
     */
    private void registerReceivers() {
        if (!receiversRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(noisyReceiver, noisyFilter, Context.RECEIVER_EXPORTED);
                appContext.registerReceiver(noisyReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
                appContext.registerReceiver(noisyReceiver, headsetFilter);
            }
            // Subscribes this instance so that onMessageEvent receives PlaybackCommand events.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(appContext, "MusicService");
            }
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Transport controls are reposted as PlaybackCommand events, so every input goes
            // through onMessageEvent. onPlay and onPause both post the toggle action, and the
            // handler then picks a side from AudioPlayer.isPlaybackActive. Seeking alone is
            // applied directly.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandPlayPause, null));
                    super.onPause();
                }

                @Override
                public void onPlay() {
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandPlayPause, null));
                    super.onPlay();
                }

                @Override
                public void onSkipToNext() {
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext, null));
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious, null));
                    super.onSkipToPrevious();
                }

                @Override
                public void onSeekTo(long positionForMusicSeek) {
                    seekTo(positionForMusicSeek, "LockScreenSeek");
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // Returning true marks the button as handled, so the session does not apply
                    // its own default mapping. The key event travels in the extras and is decoded
                    // in onMessageEvent.
                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AndroidActionMediaButton, mediaButtonEvent.getExtras()));
                    return true;
                }
            });

            receiversRegistered = true;
        }
    }

    /**
     * Reiniciar creates the timer on first use (30 s total, 1 s tick, ticks ignored) or cancels
     * and restarts it. Pausar and Continuar do nothing before the first Reiniciar. The result is
     * that a play is registered once a track has been playing for 30 s in total. Any exception is
     * logged and otherwise ignored.
     */
    private void controlPositionTimer(TimerAction action) {
        try {
            if (action.equals(TimerAction.Reiniciar)) {
                if (positionTimer == null) {
                    positionTimer = new PausableTimer(30000, 1000);
                    positionTimer.setListener(new TimerListener() {
                        @Override
                        public void onFinish() {
                            // The timer is cancelled in its own finish callback, so each load
                            // registers at most one play.
                            positionTimer.cancel();
                            MusicDatabase.getInstance(appContext).registerPlay(playlistManager.getCurrentMediaId());
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                    });
                } else {
                    positionTimer.cancel();
                }

                positionTimer.start();
            } else if (action.equals(TimerAction.Pausar)) {
                if (positionTimer != null) {
                    positionTimer.pause();
                }
            } else if (action.equals(TimerAction.Continuar)) {
                if (positionTimer != null) {
                    positionTimer.resume();
                }
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, appContext);
        }
    }

    /**
     * The text is a count of minutes, and null or empty counts as 0. With a timer running, 0
     * cancels it and shows a toast; with none running, 0 does nothing. A positive value replaces
     * any running timer. For example, "15" gives 15 × 60 × 1000 = 900000 ms.
     */
    private void setSleepTimer(String text, Context context) {
        long delay = 0;
        String tmpDelay = text;
        if (text == null || text.equals("")) {
            tmpDelay = "0";
        }
        delay = Long.parseLong(tmpDelay);
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
            if (delay == 0) {
                Toaster.success(context, context.getString(R.string.msg_cancel_schendule), Toast.LENGTH_SHORT, true).show();
                return;
            }
        }
        sleepTimer = null;
        if (delay == 0) {
            return;
        }

        // The 30-minute tick interval only matters for onTick, which does nothing here.
        sleepTimer =
                new CountDownTimer(delay * 60 * 1000, 30 * 60 * 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        // The fade only runs if something is playing when the timer ends.
                        // Otherwise the timer expires with no effect.
                        if (player != null && AudioPlayer.isPlaybackActive()) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try
                                    {
                                        if(released)
                                        {
                                            return null;
                                        }
                                        // Fade the volume out before pausing
                                        player.getMediaPlayer().setVolume((float) 0.7, (float) 0.7);
                                        SystemClock.sleep(400);
                                        player.getMediaPlayer().setVolume((float) 0.5, (float) 0.5);
                                        SystemClock.sleep(400);
                                        player.getMediaPlayer().setVolume((float) 0.3, (float) 0.3);
                                        SystemClock.sleep(400);
                                        if(released)
                                        {
                                            return null;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        AppUtils.logError(true, e, context);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(final Void result) {
                                    if(released)
                                    {
                                        return;
                                    }
                                    // onPostExecute runs on the main thread, so the pause and
                                    // toast happen there after the fade, unless the instance was
                                    // released in the meantime.
                                    pause();
                                    Toaster.success(context, context.getString(R.string.msg_pause_schendule), Toast.LENGTH_SHORT, true).show();
                                    super.onPostExecute(result);
                                }
                            }
                                    .execute();
                            new Runnable() {
                                public void run() {
                                }
                            }.run();
                        }
                    }
                }.start();
        // The toast repeats the minutes text exactly as entered.
        Toaster.success(context, context.getString(R.string.msg_success_schendule) + " " + tmpDelay + " " + context.getString(R.string.minutos), Toast.LENGTH_SHORT, true).show();

    }

    /**
     * True only when the controller, its extras, its metadata and an album-art bitmap all exist
     * and the bitmap is not recycled. Any exception is logged and counts as no artwork.
     */
    private boolean hasArtwork() {
        try {
            return playlistManager != null && playlistManager.getExtras() != null && playlistManager.getMetadata() != null &&
            playlistManager.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null &&
                    !playlistManager.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).isRecycled();
        } catch (Exception e) {
            AppUtils.logError(true, e, appContext);
            return false;
        }
    }

    /**
     * Each retry raises the counter before calling updateLockscreenArt again, so the 21-attempt
     * cap in that method ends the chain.
     */
    private void scheduleArtRetry() {
        artHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                artRetryCount += 1;
                updateLockscreenArt();
            }
        }, 1000L);
    }

    /**
     * Pushes the player state, position and metadata to the media session. Non-forced calls skip a
     * push when the media URL and player state have not changed since the last one. The three
     * event types UpdateMedataWithStatus, SeekToCompleted and ErrorMessageWithStatus always push,
     * because lastMediaUrl is cleared first. Non-forced calls need a non-null eventType.
     */
    private void updatePlaybackState(EventType eventType, boolean isForce) {

        if (!isForce) {

            // Without current extras there is nothing to push, so only the artwork retry loop is
            // started.
            if (playlistManager.getExtras() == null) {

                updateLockscreenArt();
                return;
            }
            if (eventType.equals(EventType.UpdateMedataWithStatus) ||
                    eventType.equals(EventType.SeekToCompleted) ||
                    eventType.equals(EventType.ErrorMessageWithStatus)) {
                lastMediaUrl = null;
            }
            if (lastMediaUrl != null && lastPlaybackState == player.getState() &&
                    lastMediaUrl.equals(playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.toString()))
                    && !skippedToPrevious
            ) {
                AppUtils.appendLog(appContext, "RD_1058", PlaybackService.class.getName(), "ponto", "", "", "1", null, null);

                return;
            }
        }
        // The values are recorded before the push so the next non-forced call can compare against
        // them.
        lastMediaUrl = playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.toString());
        lastPlaybackState = player.getState();

        long position = -1;
        if (player != null) {
            position = player.getPosition();
        }

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        int stateCompat = player.getState();

        // Playback speed is always reported as 1.0. The position is -1 only when player is null.
        builder.setState(stateCompat, position, 1.0F);

        builder.setErrorMessage(null);

        // The same set of transport actions is advertised in every state, so lock-screen and
        // headset controls stay enabled.
        long actions =
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SEEK_TO;

        builder.setActions(actions);

        // The session is null after unregisterReceivers until registerReceivers runs again. In
        // that case the push is only logged and skipped.
        if (mediaSession == null) {
            AppUtils.appendLog(appContext, "RD_1072", PlaybackService.class.getName(), "", "", "", null, null, null);
            return;
        }
        mediaSession.setActive(true);
        mediaSession.setPlaybackState(builder.build());

        boolean hasArtwork = hasArtwork();

        try {
            mediaSession.setMetadata(playlistManager.getMetadata());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().setCustomKey("isForce", isForce);
            AppUtils.logError(true, ex, appContext);
        }
        // With artwork present the push is complete. Otherwise a non-forced call starts the
        // one-second retry loop, while a forced call only logs, since forced calls come from that
        // loop.
        artRetryCount = 0;
        if (hasArtwork) {
            return;
        }
        if (!isForce) {
            AppUtils.appendLog(appContext, "RD_1058", PlaybackService.class.getName(), "ponto", "", "", "1", null, null);
            updateLockscreenArt();
        } else {
            AppUtils.appendLog(appContext, "RD_1058", PlaybackService.class.getName(), "ponto", "", "", "1", null, null);
        }
    }

    /**
     * Cycles Disable → CompletePlayList → MusicOnly → NextPlaylist → Disable. Each step saves the
     * new mode through the controller and reports it through statusReporter.onTrackChanged.
     */
    private void cyclePlaylistMode() {
        if (playlistMode == PlaybackMode.Disable) {
            playlistMode = PlaybackMode.CompletePlayList;
        } else if (playlistMode == PlaybackMode.CompletePlayList) {
            playlistMode = PlaybackMode.MusicOnly;
        } else if (playlistMode == PlaybackMode.MusicOnly) {
            playlistMode = PlaybackMode.NextPlaylist;
        } else if (playlistMode == PlaybackMode.NextPlaylist) {
            playlistMode = PlaybackMode.Disable;
        }
        playlistManager.setLoopState(playlistMode.name());
        statusReporter.onTrackChanged(playlistMode.name());
    }

    /**
     * Metadata edits apply only when the bundle's caminhoMusica equals the current MediaURL, so
     * data arriving late for a track that is no longer current is dropped. Accepted edits go
     * through the controller, which reports back through playlistCallback.
     */
    private void updateMetadata(Bundle bundle) {
        if (bundle != null && playlistManager != null && playlistManager.getExtras() != null) {
            AppUtils.appendLog(appContext, "updateMedatada", PlaybackService.class.getName(), "extras", "urlitem", "urlserver", bundle, bundle.getString("caminhoMusica"), playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()));
            if (!bundle.getString("caminhoMusica").equals(playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()))) {
                return;
            }
            playlistManager.updateMetadata(bundle.getString("nome"), bundle.getString("artista"), bundle.getString("album"), false, playlistCallback);
        }
    }

    /**
     * With isOnlyForShuffleActionCall true, only the controller order is switched (Ativa means
     * shuffled) and the field, saved state and listeners are left alone. Otherwise the field is
     * set or toggled (ProximoStatus flips it), the controller is updated when mudaIconeInicial is
     * true, and the name is saved and reported. Desativa is reported through onPlaylistLoaded and
     * the other requests through onPlaylistEnded.
     */
    private void setShuffleState(ShuffleChange req, Boolean isOnlyForShuffleActionCall, boolean mudaIconeInicial) {
        if (isOnlyForShuffleActionCall) {
            Boolean ResultIsShuffleEnable = req.equals(ShuffleChange.Ativa);
            playlistManager.playPlaylist(ResultIsShuffleEnable);
        } else {
            if (req.equals(ShuffleChange.Ativa)) {
                shuffleState = ShuffleState.Enabled;
            } else if (req.equals(ShuffleChange.Desativa)) {
                shuffleState = ShuffleState.Disabled;
            } else if (req.equals(ShuffleChange.ProximoStatus)) {
                if (shuffleState == ShuffleState.Enabled) {
                    shuffleState = ShuffleState.Disabled;
                } else {
                    shuffleState = ShuffleState.Enabled;
                }
            }

            if (mudaIconeInicial) {
                playlistManager.playPlaylist(shuffleState.equals(ShuffleState.Enabled));
            }

            playlistManager.setShuffleState(shuffleState.name());
            if (!req.equals(ShuffleChange.Desativa)) {
                statusReporter.onPlaylistEnded(shuffleState.name());
            } else {
                statusReporter.onPlaylistLoaded(shuffleState.name());
            }
        }
    }

    /**
     * Builds the next list from the whole library on a background thread: all music ids passing
     * the same duration and exclude filters, sorted by display name, with no limit. The result
     * starts through handleCustomAction("playlist"), so it follows the same new-list path as a
     * user choice. BorderDirection is only used to report the edge when the library is empty.
     */
    private void loadNextPlaylist(int BorderDirection) {

        new AsyncTask<Object, Object, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Object... params) {
               if(released) {
                   return null;
               }
                String minSecs = AppPreferences.getInstance(appContext).getMinSecsMusic(appContext);
                String[] projection = {
                        MediaStore.Audio.Media._ID
                };
                String selection =
                        MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecs +
                                app.dialogs.AppUtils.buildExcludeFilter(appContext, false);

                ContentResolver resolver = appContext.getContentResolver();
                Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, null, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");
                // An empty or failed query returns null, and onPostExecute then stops at the list
                // edge.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }

                ArrayList<String> ids = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    ids.add(cursor.getString(0));
                }
                cursor.close();
                return ids;
            }

            @Override
            protected void onPostExecute(final ArrayList<String> ids) {
                if(released)
                {
                    return;
                }
                // With no ids, playback is paused, moved back or restarted without playing, and
                // the edge is reported.
                if (ids == null) {
                    pause();
                    skipToPrevious(false);
                    notifyPlaybackState(BorderDirection);
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("lista_ids", ids);
                bundle.putInt("position_clicked", 0);
                // With shuffle on, the new list keeps shuffle and starts from the middle index.
                // For example, 9 ids start at 9 / 2 = 4.
                if (shuffleState.equals(ShuffleState.Enabled)) {
                    bundle.putBoolean("LigarShuffleNovaLista", true);
                    bundle.putInt("position_clicked", ids.size() / 2);
                }
                bundle.putString("_CallScreen_", "Service NextPlaylit");
                handleCustomAction("playlist", bundle);
            }
        }.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                Thread t = new Thread(command);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }
        });
    }

    /**
     * Moves 5 s forward at most once per SkipIntervalMs. The time stamp is taken before the loaded
     * check, so a press on an unloaded player still uses up the interval. Example: at 178000 ms in
     * a 180000 ms track the target is 183000, beyond the duration, so the next track is loaded
     * instead. A target equal to the duration is seeked.
     */
    private void fastForward() {
        if (System.currentTimeMillis() - lastSkipTime < SkipIntervalMs) {
            return;
        }

        lastSkipTime = System.currentTimeMillis();

        if (!player.isLoaded()) {
            return;
        }
        if (getMediaPlayer().getCurrentPosition() == -1) {
            return;
        }

        int newPos = getMediaPlayer().getCurrentPosition() + 5000;

        if (newPos > getMediaPlayer().getDuration()) {
            skipToNext();
        } else {
            seekTo(newPos, "DoFastFoward");
        }
    }

    /**
     * Moves 5 s back under the same throttle. Example: at 3000 ms the target is -2000, so
     * skipToPrevious(true) runs, which restarts the current track when the last previous call was
     * more than 2.5 s earlier and steps back otherwise.
     */
    private void fastRewind() {
        if (System.currentTimeMillis() - lastSkipTime < SkipIntervalMs) {
            return;
        }

        lastSkipTime = System.currentTimeMillis();

        if (!player.isLoaded()) {
            return;
        }
        if (getMediaPlayer().getCurrentPosition() == -1) {
            return;
        }

        int newPos = getMediaPlayer().getCurrentPosition() - 5000;

        if (newPos < 0) {
            skipToPrevious(true);
        } else {
            seekTo(newPos, "DoFastRewind");
        }
    }

    /**
     * Tears down in order: receivers and the media session, the controller's art fetcher and
     * background work, then the released flag so that pending async tasks stop, then both
     * handlers, both timers and the player. player and sInstance are null afterwards, so this
     * instance must not handle further commands.
     */
    public void release() {
        unregisterReceivers();
        if (playlistManager != null) {
            if (playlistManager.artFetcher != null) {
                playlistManager.artFetcher.shutdown();
            }
        }
        playlistManager.artFetcher = null;
        playlistManager.stopBackgroundThread();
        playlistManager.cancelPending();
        released = true;
        AppUtils.stopHandler(appContext, artHandler, null);
        AppUtils.stopHandler(appContext, buttonHandler, null);
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
        player.stop();
        player = null;
        sInstance = null;
    }

    /**
     * Delegates to the player, so both getters throw once release has set player to null.
     */
    public MediaPlayer getMediaPlayer() {
        return player.getMediaPlayer();
    }

    public int getPlaybackState() {
        return player.getState();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored here. The session is deactivated and released, and the flag is cleared so that
     * registerReceivers builds a new session on the next load.
     */
    public void unregisterReceivers() {
        if (receiversRegistered) {
            try {
                appContext.unregisterReceiver(noisyReceiver);
                EventBus.getDefault().unregister(this);
            } catch (IllegalArgumentException ex) {
            }
            try {
                if (mediaSession != null) {
                    mediaSession.setActive(false);
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception ex) {
            }
            receiversRegistered = false;
        }
    }

    /**
     * Resets the saved position to 0 and counts the error by source. Once either count exceeds
     * maxErrorCount, playback stops and an error is reported. Below that, the next track is tried
     * automatically, keeping the counts. Example: with a 5-item list, the sixth counted error of
     * one kind stops playback instead of skipping again.
     */
    @Override
    public void onError(String exceptionText, Boolean isLocal, ErrorSource source) {
        try {
            AppUtils.appendLog(appContext, "onError", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), exceptionText, source);
        } catch (Exception ex) {
        }

        isIdle = false;
        resumeOnPrepare = false;
        playlistManager.setLastPosition(0);

        if (source.equals(ErrorSource.OnFindFile)) {
            findFileErrors++;
        } else {
            playErrorCount++;
        }

        if (findFileErrors > maxErrorCount) {
            if (exceptionText != null) {
                // Messages containing any of the listed texts are not logged. Playback still stops
                // for them once the limit is passed.
                if (!exceptionText.contains("No such file or directory")
                        && !exceptionText.contains("-38")
                        && !exceptionText.contains("-2147483648")
                        && !exceptionText.contains("setDataSourceFD failed")
                        && !exceptionText.contains("Permission denied")
                        && !exceptionText.contains("open failed: EROFS (Read-only file system)")
                        && !exceptionText.contains("Transport endpoint is not connected")
                ) {
                    FirebaseCrashlytics.getInstance().setCustomKey("qtdeFalhasTol", String.valueOf(maxErrorCount));
                    AppUtils.logError(true, new Exception("Playback onError limit1-onprepare: " + exceptionText), appContext);
                }
            }

            // pause() clears shouldPlay, so its value is saved before the call and restored
            // afterwards. The user's play intent therefore survives the error stop.
            boolean samesshouldplay = shouldPlay;

            // The player is put into STATE_ERROR before pausing so that it stops.
            player.setState(PlaybackStateCompat.STATE_ERROR); // to stop
            pause();
            shouldPlay = samesshouldplay;
            notifyPlaybackState(R.string.error_loading_much_media);

            return;
        }

        if (playErrorCount > maxErrorCount) {
            if (exceptionText != null) {
                if (!exceptionText.contains("No such file or directory")
                        && !exceptionText.contains("-38")
                        && !exceptionText.contains("-2147483648")
                        && !exceptionText.contains("setDataSourceFD failed")
                        && !exceptionText.contains("Permission denied")
                        && !exceptionText.contains("open failed: EROFS (Read-only file system)")
                        && !exceptionText.contains("Transport endpoint is not connected")
                ) {

                    FirebaseCrashlytics.getInstance().setCustomKey("mQtdeFalhasSeguidasLocalPlayBack_onPrepare", String.valueOf(findFileErrors));
                    FirebaseCrashlytics.getInstance().setCustomKey("qtdeFalhasTol", String.valueOf(maxErrorCount));
                    AppUtils.logError(true, new Exception("Playback onError trying limit2-onplay: " + exceptionText), appContext);
                }
            }

            boolean samesshouldplay = shouldPlay;

            player.setState(PlaybackStateCompat.STATE_ERROR); // to stop
            pause();
            shouldPlay = samesshouldplay;
            notifyPlaybackState(R.string.error_loading_much_media);
            return;
        }

        // Setting both flags makes skipToNext send "PA", keep the error counts and pass shouldPlay
        // through unchanged.
        forceNextTrack = autoAdvance = true;
        skipToNext();
    }

    /**
     * customMsg -1 (state change), -2 (seek finished) and -3 (metadata update) push to the session
     * and then call notifyStatus. Any other value is a string resource id: it is shown as a toast,
     * and list start and end send their Inform events. The automatic end sends nothing more, and
     * any other id is reported as an error state with that message. Every call also pauses or
     * resumes the 30-second play-count timer according to the player state.
     */
    public void notifyPlaybackState(int customMsg) {
        EventType eventType = EventType.MusicMetadataWithStatus;
        long position = -1;
        if (player != null) {
            position = player.getPosition();
        }
        // The player must be non-null here: position already tolerates a null player, but this
        // call does not.
        int stateCompat = player.getState();

        if (stateCompat == PlaybackStateCompat.STATE_PAUSED || stateCompat == PlaybackStateCompat.STATE_NONE || stateCompat == PlaybackStateCompat.STATE_ERROR) {
            controlPositionTimer(TimerAction.Pausar);
        } else if (stateCompat == PlaybackStateCompat.STATE_PLAYING) {
            controlPositionTimer(TimerAction.Continuar);
        }

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setState(stateCompat, position, 1.0F);

        builder.setErrorMessage(null);

        if (customMsg == -1 || customMsg == -2 || customMsg == -3) {
            if(customMsg == -3) {
                eventType = EventType.UpdateMedataWithStatus;
                AppUtils.appendLog(appContext, "updateAll", PlaybackService.class.getName(), "", "", "", null, null, null);
                updatePlaybackState(eventType, false);
                AppUtils.appendLog(appContext, "updateAll2", PlaybackService.class.getName(), "", "", "", null, null, null);
            }
            else if(customMsg == -2) {
                eventType = EventType.SeekToCompleted;
                updatePlaybackState(eventType, false);
            }
            else {
                eventType = EventType.MusicMetadataWithStatus;
                updatePlaybackState(eventType, false);
            }

        } else {
            try {
                Toaster.info(appContext, appContext.getString(customMsg), Toast.LENGTH_SHORT, true).show();
            } catch (Exception e) {
            }

            if (customMsg == R.string.iniciodalista) {
                eventType = EventType.InformPlaylistIniWithStatus;
                statusReporter.notifyStatus(eventType, builder.build(), playlistManager.getExtras(), shuffleState.name(), playlistMode.name());
                return;
            } else if (customMsg == R.string.fimdalista) {
                eventType = EventType.InformPlaylistEndWithStatus;
                statusReporter.notifyStatus(eventType, builder.build(), playlistManager.getExtras(), shuffleState.name(), playlistMode.name());
                return;
            } else if (customMsg == R.string.fimdalistaautomatico) {
                return;
            }

            // The error state and message apply only to the builder sent to statusReporter.
            // updatePlaybackState builds its own state for the session from the player.
            builder.setState(PlaybackStateCompat.STATE_ERROR, position, 1.0f);

            builder.setErrorMessage(appContext.getString(customMsg));

            eventType = EventType.ErrorMessageWithStatus;
            updatePlaybackState(eventType, false);
        }
        statusReporter.notifyStatus(eventType, builder.build(), playlistManager.getExtras(), shuffleState.name(), playlistMode.name());
    }

    @Override
    public void onPositionChanged(int position) {
        // The saved position is updated on every report, so the constructor can resume at it after
        // a restart.
        playlistManager.setLastPosition(position);
    }

    /**
     * In MusicOnly mode, completion goes through skipToPrevious. More than 2.5 s after the last
     * previous call this restarts the same track, playing only if shouldPlay is set. Other modes
     * reset the saved position and advance automatically with "PA".
     */
    @Override
    public void onPlaybackCompleted() {
        try {
            AppUtils.appendLog(appContext, "onCompletion", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), null, null);
        } catch (Exception ex) {
        }
        playErrorCount = 0;
        if (playlistMode == PlaybackMode.MusicOnly) {
            skipToPrevious(false);
        } else {
            autoAdvance = true;
            playlistManager.setLastPosition(0);
            skipToNext();
        }

    }

    @Override
    public void onStateChanged(int state) {
        try {
            AppUtils.appendLog(appContext, "RD_1047", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), null, null);
        } catch (Exception ex) {
        }
        // The state argument is not used. notifyPlaybackState reads the current state from the
        // player.
        notifyPlaybackState(-1);
    }

    @Override
    public void onSeekFinished() {
        try {
            AppUtils.appendLog(appContext, "RD_1048", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), null, null);
        } catch (Exception ex) {
        }
        notifyPlaybackState(-2);
    }

    /**
     * Synchronized so that loads from different threads do not overlap. Calling registerReceivers
     * on every load rebuilds the session after unregisterReceivers. Nothing happens when the
     * controller has no extras. Only JustLoad and LoadAndPlay restart the 30-second play-count
     * timer; ResumePlayback keeps the count already reached.
     */
    public synchronized void loadMedia(AudioPlayer.LoadMode mode, int start) {

        BaseBundle itemToPlay = playlistManager.getExtras();
        registerReceivers();

        if (itemToPlay != null && itemToPlay.size() > 0) {
            String url = itemToPlay.getString(BroadcastRegistry.ExtraKey.MediaURL.name());

            if(player == null) {
                // With no player, the call returns without loading. Extra logging and the database
                // check run only when the remote context token contains the marker text.
                if(RemoteConfig.contextToken != null
                        && !RemoteConfig.contextToken.equals("")
                        && RemoteConfig.contextToken.contains("Why null 1?")
                ) {
                    AppUtils.appendLog(appContext, "Why null 1?", PlaybackService.class.getName(), "", "", "", null, null, null);
                    AppUtils.checkAndClearDatabase(appContext, false);
                    AppUtils.logError(true, new Exception("Why null 1?"), appContext);
                }
                return;
            }

            if (mode.equals(AudioPlayer.LoadMode.JustLoad) || mode.equals(AudioPlayer.LoadMode.LoadAndPlay)) {
                controlPositionTimer(TimerAction.Reiniciar);
            }

            player.load(url, mode, start);

        }

    }

    /**
     * Delivered on the main thread in posting order with priority 2. All transport controls, media
     * buttons and app commands arrive here and are matched against the IntentAction names by
     * string comparison. Media-button events are first rewritten into one of these actions.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PlaybackCommand event) {
        Intent intent = event.intent;
        // Answers (the res prefix of BroadcastRegistry) are the service's own output. Actions under
        // it are ignored here.
        if (intent.getAction() != null && intent.getAction().startsWith("com.example.musicplayer.res")) {
            return;
        }
        AppUtils.appendLog(appContext, "RD_1016", PlaybackService.class.getName(), "intent", "", "", intent.getAction(), null, null);

        // If the last recorded service action is more than 5 s old and equals this action, the
        // stale repeat is logged, and the database is checked when the remote token enables that
        // marker. Both static markers are cleared on every event.
        if (app.dialogs.AppUtils.lastMusicActionTime != 0 && app.dialogs.AppUtils.lastMusicActionTime + 5000L < System.currentTimeMillis() && app.dialogs.AppUtils.lastServiceAction != null) {

            if(app.dialogs.AppUtils.lastServiceAction.toString().equals(intent.getAction())) {
                if(RemoteConfig.contextToken != null
                        && !RemoteConfig.contextToken.equals("")
                        && RemoteConfig.contextToken.contains("RD_1076")
                ) {
                    if(RemoteConfig.remoteLogFlag) {
                        AppUtils.appendLog(appContext, "RD_1076", MusicService.class.getName(), "Action", "param", null, intent.getAction(), true, null);
                    }
                    else{
                        AppUtils.appendLog(appContext, "RD_1076", MusicService.class.getName(), "Action", "param", null, intent.getAction(), false, null);
                    }
                    AppUtils.checkAndClearDatabase(appContext, false);
                }
            }
        }

        app.dialogs.AppUtils.lastMusicActionTime = 0;
        app.dialogs.AppUtils.lastServiceAction = null;

        if (BroadcastRegistry.IntentAction.Entrada_BroadComand_AndroidActionMediaButton.toString().equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the first ACTION_DOWN of a key counts. Missing events, auto-repeats and key-up
            // events are dropped.
            if (keyEvent == null) {
                return;
            }
            if (keyEvent.getRepeatCount() != 0) {
                return;
            }
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            if (handleMediaButton(intent)) {
                return;
            }
            // Keys that handleMediaButton did not handle are renamed to the matching action so
            // that the chain below runs them. Fast-forward and rewind run directly and keep the
            // media-button action, so no later branch matches them.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                intent.setAction(BroadcastRegistry.IntentAction.Entrada_BroadComandPlayPause.toString());
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                intent.setAction(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPlay.toString());
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                intent.setAction(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPause.toString());
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                intent.setAction(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext.toString());
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                intent.setAction(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious.toString());
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            {
                fastForward();
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND)
            {
                fastRewind();
            }
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);

        }
        if (BroadcastRegistry.IntentAction.Entrada_BroadComandPlayPause.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            // The toggle direction comes from AudioPlayer.isPlaybackActive, not from the requested
            // command, so both session onPlay and onPause end up here.
            if (AudioPlayer.isPlaybackActive()) {
                pause();
            } else {
                play();
            }

        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                // Reuses onStateChanged to push the full current status to the session and
                // listeners.
                onStateChanged(-1);
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }

        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPause.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                pause();
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPlay.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                play();
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext.toString().equals(intent.getAction())) {

            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                skipToNext();
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }

        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                skipToPrevious(false);
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }

        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                // A missing bundle is turned into an exception so the empty request is logged
                // instead of being passed on.
                if (intent.getExtras() == null) {
                    throw new Exception("My: Null Bundle data");
                }
                updateMetadata(intent.getExtras());
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }

        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_Loop_State.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("getloop", null);
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_Shuffle_State.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("getShuffle", null);
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("playlist", intent.getExtras());
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_UpdateLoop.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("updateloop", null);
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_UpdateShuffle.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("updateShuffle", null);
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_SeekTo.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            // Requires extras carrying PositionForSeekBar. The value is in milliseconds and goes
            // straight to seekTo.
            seekTo(intent.getExtras().getLong(BroadcastRegistry.ExtraKey.PositionForSeekBar.toString()), "BroadSeekTo");
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_DeleteCurrentFile.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("deleteCurrentFile", intent.getExtras());
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPreviousForce.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            try {
                handleCustomAction("skipToPreviousForce", null);
            } catch (Exception ex) {
                AppUtils.logError(true, ex, appContext);
            }
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandPlaylistFromListPlayingDoPlay.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("playlist_from_activiy_playlist", intent.getExtras());
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComandPlaylistFromListPlayingNotPlay.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("playlist_not_play", intent.getExtras());
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_GetPlaylist.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("getplaylist", intent.getExtras());
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_GetEqualizer.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("getEqualizerStatus", intent.getExtras());
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("addtoQueue", intent.getExtras());
        }else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_SetCountDownTimer.toString().equals(intent.getAction())) {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            handleCustomAction("onsetTimer", intent.getExtras());
        }else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_FastFoward.toString().equals(intent.getAction()))
        {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            fastForward();
        } else if (BroadcastRegistry.IntentAction.Entrada_BroadComand_FastRewind.toString().equals(intent.getAction()))
        {
            AppUtils.appendLog(appContext, "RD_1012", PlaybackService.class.getName(), "action", "", "", intent.getAction(), null, null);
            fastRewind();
        }
    }

    /**
     * Clears findFileErrors only. playErrorCount is kept, so failures that happen during playback
     * keep counting toward the limit.
     */
    @Override
    public void onPrepared() {
        findFileErrors = 0;
        isIdle = false;
        try {
            AppUtils.appendLog(appContext, "RD_1054", PlaybackService.class.getName(), "MediaURL", "", "", playlistManager.getExtras().getString(BroadcastRegistry.ExtraKey.MediaURL.name()), null, null);
        } catch (Exception ex) {
        }
        // Finishes a play() deferred during startup idle. isIdle is now false, so this call
        // resumes through loadMedia.
        if (resumeOnPrepare) {
            resumeOnPrepare = false;
            play();
        }
    }

    /**
     * Saved through the controller by constant name and restored in the constructor with valueOf,
     * so renaming a constant breaks the saved value.
     */
    public enum ShuffleState {
        Enabled,
        Disabled
    }

    /**
     * Request kinds for setShuffleState: ProximoStatus toggles, Ativa turns shuffle on and
     * Desativa turns it off.
     */
    private enum ShuffleChange {
        ProximoStatus, Ativa, Desativa
    }

    /**
     * Commands for controlPositionTimer: Reiniciar (re)starts the 30-second count, Pausar pauses
     * it and Continuar resumes it.
     */
    enum TimerAction {
        Reiniciar, Pausar, Continuar
    }
}
