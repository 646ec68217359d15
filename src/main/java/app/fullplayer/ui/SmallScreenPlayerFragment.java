/*
 * Shows a compact now-playing bar with the title, artist, album art, a progress bar and a
 * play/pause button, kept in sync with the music service. On start it asks the service for the
 * current item, and the replies come back as PlaybackCommand events over EventBus on the main
 * thread. Each reply replaces a cached Bundle (mediaInfo) and a playback snapshot (state,
 * position, update time, speed), and the progress bar is extrapolated from that snapshot. While
 * the state is playing, a single-thread scheduler posts a progress redraw to the handler once a
 * second. onStop cancels that task and shuts the scheduler down, and onStart builds a new one, so
 * the timer can only run between onStart and onStop. The card and the button act only after
 * canPlay passes.
 */
package app.fullplayer.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.AudioPlayer;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import app.billing.RemoteConfig;
import app.helpers.CrashReporter;
import app.dialogs.AppUtils;
import app.dialogs.AppUtils.AdAction;
import app.dialogs.AppUtils.SetAction;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import toast.Toaster;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SmallScreenPlayerFragment extends Fragment {
    /**
     * Last extras Bundle received from the service. It is reset to null in onStart and stays null
     * until the first reply, and canPlay and both click handlers read their state from it.
     */
    private Bundle mediaInfo = null;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment. Timer ticks are posted here so that view updates leave the scheduler
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps startProgressTimer from scheduling a second repeating task. Only stopProgressTimer
     * clears it, and only when a task exists.
     */
    private boolean progressTimerRunning = false;
    private CarvalhoCardView cardView;
    private TextView titleView;
    private TextView artistView;
    private SimpleDraweeView albumArtView;
    private ImageButton playPauseButton;
    private ProgressBar progressBar;
    /**
     * Created in onStart and shut down in onStop. A shut-down executor accepts no new tasks, so
     * each start needs a fresh one.
     */
    private ScheduledExecutorService progressScheduler = null;
    private ScheduledFuture progressTask;
    /**
     * Wall-clock start of a wait for the service, set in onStart and zeroed when a reply arrives.
     * onStop reads a nonzero value as "no reply yet"; for example, a start at 10,000 and a stop at
     * 14,500 give 4,500 ms, which is over the 3,000 ms limit.
     */
    private long sessionStartTime =0;
    /**
     * URL whose art was last requested. loadAlbumArt uses it to skip repeat requests and
     * artworkListener uses it to drop stale results. Setting it to "" forces the next loadAlbumArt
     * call to request again.
     */
    private String lastMediaUrl = "";
    private Drawable pauseDrawable;
    private Drawable playDrawable;
    /**
     * Wall-clock time at which the card opened the full-screen player. onMessageEvent drops an
     * event that arrives within 800 ms of it.
     */
    private long lastClickTime = 0;
    private ImageLoader mediaImageManager;
    private ArtworkLoader imageLoader;


    /**
     * Playback snapshot from the last item reply; updateProgress extrapolates the current position
     * from these four values. The state is -1 when the key is missing, and the speed is 0.0 when
     * its key is missing.
     */
    private int playbackState;
    private long positionMs;
    private long positionUpdateTimeMs;
    private float playbackSpeed;

    /**
     * Posted to the handler by each scheduler tick, so updateProgress runs on the handler's thread
     * and not on the executor thread.
     */
    private final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Receives finished artwork from ArtworkLoader. A result whose target differs from
     * lastMediaUrl belongs to an earlier track and is ignored, so a slow load cannot overwrite the
     * current art.
     */
    ArtworkLoader.ArtworkListener artworkListener = new ArtworkLoader.ArtworkListener() {
        @Override
        public void onArtworkReady(String original, String target, SimpleDraweeView applyTo, int viewID) {
            if (SmallScreenPlayerFragment.this.lastMediaUrl == null || !SmallScreenPlayerFragment.this.lastMediaUrl.equals(target)) {
                return;
            }

            // mPath ends up equal to original in both branches, so a null original is passed on as
            // null.
            String mPath = null;
            if (original != null) {
                mPath = original;
            }

            // Exceptions are swallowed; getResources, for one, throws when the fragment is no
            // longer attached.
            try {
                // The dimension is converted to pixels and truncated to an int for the square
                // scale size.
                int scaleSize = (int)getResources().getDimension(R.dimen.dimen_capa_smallscreen);
                mediaImageManager.loadFileSquare(mPath, scaleSize, albumArtView, 0, R.drawable.music72dp, -1, null, true);
            } catch (Exception ex) {
            }

        }
    };

    private boolean stopped = false;
    /**
     * The first tick comes 100 ms after scheduling, then one every 1000 ms, and each tick only
     * posts updateProgressTask to the handler. It cancels any leftover task first. If the
     * scheduler is already shut down, nothing is scheduled.
     */
    private void startProgressTimer() {
        if (!this.progressTimerRunning) {
            stopProgressTimer();
            this.progressTimerRunning = true;
            if (progressScheduler.isShutdown() == false) {
                progressTask =  progressScheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(updateProgressTask);
                    }
                }, 100, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Cancels with interruption. The running flag is cleared only when a task exists, so with no
     * task the flag keeps its value.
     */
    private void stopProgressTimer() {
        if (this.progressTask != null) {
            this.progressTask.cancel(true);
            this.progressTimerRunning = false;
        }
    }

    /**
     * Redraws everything that depends on the track: the title, the artist, the art and the
     * duration. The artist is left empty when there is no activity, because
     * AppUtils.artistNameOrDefault needs it.
     */
    private void updateUi(Bundle info) {
        if (info == null) {
            return;
        }
        titleView.setText(info.getString(ExtraKey.Title.name()));

        String mArtist = "";
        if (getActivity() != null)
            mArtist =  AppUtils.artistNameOrDefault(info.getString(ExtraKey.ArtistName.name()),getActivity());
        artistView.setText(mArtist);
        loadAlbumArt(info);
        updateDuration(info);
    }

    private void updateDuration(Bundle info) {
        if (info == null) {
            return;
        }

        // The duration is a long in milliseconds, cast to an int because ProgressBar takes int
        // bounds. A 215,000 ms track gives a max of 215000, and progress is set in the same unit.
        int duration = (int)info.getLong(ExtraKey.Duration.name());
        progressBar.setMax(duration);
        progressBar.setVisibility(View.VISIBLE);

        // Draws the position right away instead of waiting for the next timer tick.
        updateProgress();
    }

    /**
     * Returns early for none, error and connecting, leaving the bar as it was. The subtraction
     * uses SystemClock.elapsedRealtime, so the stored update time must be on that clock.
     */
    private void updateProgress() {
        if ((playbackState == PlaybackState.STATE_NONE) || (playbackState == PlaybackState.STATE_ERROR) || (playbackState == PlaybackState.STATE_CONNECTING)) {
            return;
        }

        long currentPosition = positionMs;
        if (playbackState != PlaybackState.STATE_PAUSED) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position.
            int timeDelta = (int)(SystemClock.elapsedRealtime() - positionUpdateTimeMs);
            // Example: position 30,000 ms, stored update time 1,000,000, now 1,002,500 and speed
            // 1.0 give a delta of 2,500 and a position of 32,500. A speed of 0.0 from a missing
            // key leaves the position unchanged.
            currentPosition += timeDelta * playbackSpeed;
        }

        // The float product is truncated to whole milliseconds.
        progressBar.setProgress((int)currentPosition);
    }

    /**
     * Gates both click handlers. It returns true only when the cached mediaInfo has a non-empty
     * title or URL. Otherwise it logs and returns false for a missing context while not stopped,
     * shows a toast when the title view is empty, or logs when playback is active. In every other
     * case it asks the service for the current item and still returns false, so the click only
     * works after a reply has filled mediaInfo. FuncDebug only tags the log entries.
     */
    private boolean canPlay(String FuncDebug) {

        app.helpers.AppUtils.appendLog(getContext(),"ValidaIniciaPlaying", SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile","mLastFileSolicitedOnService", "", mediaInfo, AudioPlayer.currentUrl, stopped);

        // A missing context is treated as an error only while the fragment is not stopped.
        if ((getContext() == null) && (stopped == false)) {
            FirebaseCrashlytics.getInstance().setCustomKey("textMusic", String.valueOf(titleView.getText()));
            FirebaseCrashlytics.getInstance().setCustomKey("isPlaying", AudioPlayer.isPlaybackActive());
            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", String.valueOf(sessionStartTime));
            FirebaseCrashlytics.getInstance().setCustomKey("mIsOnStopCalled", stopped);
            app.helpers.AppUtils.logError(true, new Exception("null context 2"), getContext());

            return false;
        }

        if (mediaInfo != null) {
            if ((!app.helpers.AppUtils.isEmpty(mediaInfo.getString(ExtraKey.Title.name()))) || (!app.helpers.AppUtils.isEmpty(mediaInfo.getString(ExtraKey.MediaURL.name())))) {
                return true;
            }
        }

        // An empty title view means no track has been shown yet, so the user gets a toast instead
        // of an action.
        if ((titleView.getText() == null) || (String.valueOf(titleView.getText()).equals(""))) {
            Toaster.makeText(getActivity(), R.string.choice_music, Toast.LENGTH_SHORT).show();

            return false;
        }

        // Playback is active but nothing is cached, which is logged as a failure and refused.
        if (AudioPlayer.isPlaybackActive()) {
            FirebaseCrashlytics.getInstance().setCustomKey("textMusic", String.valueOf(titleView.getText()));
            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", String.valueOf(sessionStartTime));
            FirebaseCrashlytics.getInstance().setCustomKey("isPlaying", AudioPlayer.isPlaybackActive());
            FirebaseCrashlytics.getInstance().setCustomKey("mIsOnStopCalled", stopped);
            app.helpers.AppUtils.logError(true, new Exception("null mLastDataOfFile"), getContext());

            return false;
        }

        // Asks the service for data so that a later click can succeed.
        requestCurrentItem(FuncDebug);

        return false;
    }

    /**
     * Sends Entrada_BroadComand_Get_CurrentItem to the music service through
     * AppUtils.startMusicService. onMessageEvent handles the Resposta_BroadCastCurrentItemData
     * reply, which fills mediaInfo and clears sessionStartTime. MethodDebug only tags the log
     * entries.
     */
    private void requestCurrentItem(String MethodDebug) {

        app.helpers.AppUtils.appendLog(getContext(), "RD_1022" + MethodDebug, SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile", "mLastFileSolicitedOnService","mIsOnStopCalled", AudioPlayer.playerInfo,AudioPlayer.currentUrl, stopped);

        // The request is skipped only when the context is null and the fragment is not stopped.
        if ((getContext() == null) && (stopped == false)) {
            FirebaseCrashlytics.getInstance().setCustomKey("textMusic", String.valueOf(titleView.getText()));
            FirebaseCrashlytics.getInstance().setCustomKey("isPlaying", AudioPlayer.isPlaybackActive());
            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", String.valueOf(sessionStartTime));
            FirebaseCrashlytics.getInstance().setCustomKey("mIsOnStopCalled", stopped);
            app.helpers.AppUtils.logError(true, new Exception("null context"), getContext());

            return;
        }

        app.helpers.AppUtils.appendLog(getContext(),  "RD_1023" + MethodDebug, SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile", "mLastFileSolicitedOnService","mIsOnStopCalled", AudioPlayer.playerInfo,AudioPlayer.currentUrl, stopped);

        AppUtils.startMusicService(getContext(),null, IntentAction.Entrada_BroadComand_Get_CurrentItem, SmallScreenPlayerFragment.class.getName(), SetAction.Add);
    }

    /**
     * For playing, it shows the pause icon and starts the timer. For the five other known states,
     * it shows the play icon, stops the timer and draws the position once so the bar freezes at
     * that value. Any other value, such as -1, leaves the icon and the timer untouched. The card
     * becomes visible in both branches.
     */
    private void updateButtonState(int state) {
        switch (state) {
            case PlaybackState.STATE_PLAYING: {
                playPauseButton.setImageDrawable(pauseDrawable);
                cardView.setVisibility(View.VISIBLE);
                startProgressTimer();
                break;
            }
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_ERROR:
            case PlaybackState.STATE_STOPPED:
            case PlaybackState.STATE_NONE:
            case PlaybackState.STATE_CONNECTING: {
                playPauseButton.setImageDrawable(playDrawable);
                    cardView.setVisibility(View.VISIBLE);
                stopProgressTimer();
                updateProgress();
                break;
            }
        }
    }

    /**
     * Requests art only when the URL differs from lastMediaUrl. A null URL does not match a
     * non-null lastMediaUrl, so it is requested and lastMediaUrl becomes null.
     */
    private void loadAlbumArt(Bundle info) {
        String albumArtUrl = info.getString(ExtraKey.MediaURL.name());

        if ((this.lastMediaUrl != null) && (this.lastMediaUrl.equals(albumArtUrl)))
            return;

        this.lastMediaUrl = albumArtUrl;

        // onDestroy nulls imageLoader, so it is rebuilt here when needed, and the rebuild is
        // logged, but only while not stopped.
        if ((this.imageLoader == null) && (stopped == false)) {
            String strContext = "null";

            if (getContext() == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("context", strContext);
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("context", getContext().toString());
            }

            app.helpers.AppUtils.logError(true, new Exception("Null mImageCache"), getContext());
            this.imageLoader = new ArtworkLoader(getActivity(), "Small", artworkListener);
        }

        // Starts an asynchronous load keyed by the URL, album id and music id. The result comes
        // back through artworkListener, which checks the target against lastMediaUrl.
        this.imageLoader.requestImage(albumArtUrl, Boolean.TRUE, info.getString(ExtraKey.AlbumID.name()), info.getString(ExtraKey.IDMusic.name()), null , -1);
    }

    @Override
    public void onAttach(Context context) {

        // Logs the attach event before the superclass runs.
        app.helpers.AppUtils.appendLog(getContext(), "RD_1019", SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile", "mLastFileSolicitedOnService","", AudioPlayer.currentUrl, stopped, null);

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app.helpers.AppUtils.appendLog(getContext(),"RD_1020", SmallScreenPlayerFragment.class.getName(), "mLastFileSolicitedOnService","", null,AudioPlayer.currentUrl, stopped, null);

        CrashReporter.init(getActivity(), false);

        AppUtils.setScreenName("SmallScreen");

        // Uses the application context so the shared ImageLoader does not hold this activity.
        mediaImageManager = ImageLoader.getInstance(getActivity().getApplicationContext());

        // Paired with the shutdown in onDestroy; it reports back through artworkListener.
        this.imageLoader = new ArtworkLoader(getActivity(), "Small", artworkListener);
    }

    /**
     * If inflation fails, it logs and returns null, and none of the view fields are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.small_screen_player, container, false);
        } catch (Exception ex) {

            app.helpers.AppUtils.logError(true, ex, getContext());
            return rootView;

        }

        // The background color comes from the shared AppUtils.selectedIndex value.
        rootView.findViewById(R.id.small_screen_player_fundo).setBackground(new ColorDrawable(AppUtils.selectedIndex));

        this.cardView =  rootView.findViewById(R.id.small_screen_player_cardview);
        // Opens the full-screen player once canPlay passes and the cached state is one of the six
        // known PlaybackState values. The value -1 or any other value does nothing.
        this.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (!canPlay("CardViewClick"))
                        return;

                    int playstatus = mediaInfo.getInt(ExtraKey.PlaybackObj_StateCompatInt.name());
                    if (playstatus == -1) {
                        return;
                    }

                    switch (playstatus) {
                        case PlaybackState.STATE_PAUSED:
                        case PlaybackState.STATE_PLAYING:
                        case PlaybackState.STATE_ERROR:
                        case PlaybackState.STATE_STOPPED:
                        case PlaybackState.STATE_NONE:
                        case PlaybackState.STATE_CONNECTING:
                            break;
                        default:
                            return;
                    }

                    // Sets the shared AppUtils.mode before the full-screen activity starts.
                    AppUtils.mode = 2;

                    Intent intent = new Intent(SmallScreenPlayerFragment.this.getContext(), FullScreenPlayerActivity.class);

                    // Recorded before startActivity so that events arriving within the next 800 ms
                    // are dropped by onMessageEvent.
                    lastClickTime = System.currentTimeMillis();

                    SmallScreenPlayerFragment.this.getContext().startActivity(intent);
                    // The ad check runs after the full-screen player is launched; whether an ad
                    // shows is left to AppUtils.showAdIfAllowed.
                    AppUtils.showAdIfAllowed(SmallScreenPlayerFragment.this.getActivity(), -1, AdAction.SoAbreFullPlayer);

                } catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, getContext());
                }
            }
        });

        this.titleView = rootView.findViewById(R.id.small_screen_player_titulo);
        this.titleView.setTextColor(getResources().getColor(AppUtils.whiteColor));
        this.titleView.setAlpha(AppUtils.alphaHigh);

        this.artistView =  rootView.findViewById(R.id.small_screen_player_artist);
        this.artistView.setTextColor(getResources().getColor(AppUtils.whiteColor));
        this.artistView.setAlpha(AppUtils.alphaFactor);

        this.albumArtView = (SimpleDraweeView)rootView.findViewById(R.id.small_screen_img_album);

        this.playPauseButton = (ImageButton) rootView.findViewById(R.id.small_screen_player_btn_play_pause);
        // Decides from the state cached in mediaInfo, not from the playbackState field. Paused,
        // error, stopped, none and connecting ask the service to play, and playing posts a pause
        // command on EventBus. Any other state does nothing.
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!canPlay("BtnPlayPause"))
                        return;

                    int playstatus = mediaInfo.getInt(ExtraKey.PlaybackObj_StateCompatInt.name());
                    if (playstatus == -1) {
                        return;
                    }

                    switch (playstatus) {
                        case PlaybackState.STATE_PAUSED:
                        case PlaybackState.STATE_ERROR:
                        case PlaybackState.STATE_STOPPED:
                        case PlaybackState.STATE_NONE:
                        case PlaybackState.STATE_CONNECTING: {

                            AppUtils.startMusicService(getContext(), null, IntentAction.Entrada_BroadComandOnlyPlay, SmallScreenPlayerFragment.class.getName(), SetAction.Add);
                            break;
                        }

                        case PlaybackState.STATE_PLAYING: {
                            EventBus.getDefault().post(new PlaybackCommand(IntentAction.Entrada_BroadComandOnlyPause, null));
                            break;
                        }

                        default:
                            break;
                    }

                } catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, getContext());
                }
            }
        });

        // Its max and progress are in milliseconds, set by updateDuration and updateProgress.
        progressBar = (ProgressBar) rootView.findViewById(R.id.smallscreen_linhadivisoria1);

        // Both icons are loaded once here, and updateButtonState swaps between them.
        pauseDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.pause30dp_notification_noshadow);
        playDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.play30dp_notification_noshadow);

        playPauseButton.setColorFilter(getActivity().getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);

        // On API 21 and below, the tint goes on layer index 2 of the progress drawable, which must
        // be a LayerDrawable with at least three layers. Newer versions use a progress tint list.
        if (Build.VERSION.SDK_INT <= 21) {
            LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
            Drawable clip = layerDrawable.getDrawable(2);
            clip.setColorFilter(getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
        } else {
            progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(AppUtils.accentColor)));
        }

        return rootView;
    }

    /**
     * Shuts down and drops the art loader. Exceptions are swallowed, which covers an imageLoader
     * that is already null.
     */
    @Override
    public void onDestroy() {

        try {
            imageLoader.shutdown();
            this.imageLoader = null;
        } catch (Exception ex) {
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        // Logs the detach event before the superclass runs.
        app.helpers.AppUtils.appendLog(getContext(), "RD_1021", SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile", "mLastFileSolicitedOnService","",AudioPlayer.currentUrl, stopped, null);

        super.onDetach();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread. Events arrive only while the fragment is
     * registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PlaybackCommand event) {

        IntentAction action = event.action;

        Bundle extras = event.intent.getExtras();
        try {

            // Ignore events while finishing or right after the full-screen player was opened
            if ((getActivity().isFinishing()) || ((System.currentTimeMillis() - lastClickTime) <= 800)) {
                // The reset means only the first event inside the window is dropped. For a click
                // at 5,000 and an event at 5,300, 300 ≤ 800 drops it and lastClickTime becomes 0.
                // An event at 5,400 then passes, because 5,400 − 0 > 800.
                lastClickTime = 0;
                if ((action.equals(IntentAction.Resposta_BroadCastCurrentItemData)) ||
                        (action.equals(IntentAction.Resposta_BroadCastErrorMessage))) {

                    // A reply has arrived, so onStop will not report a missing response.
                    sessionStartTime = 0;
                    app.helpers.AppUtils.appendLog(getContext(), "RD_1007", SmallScreenPlayerFragment.class.getName(), "resposta", "mLastFileSolicitedOnService","mIsOnStopCalled", action,AudioPlayer.currentUrl, stopped);
                }
                return;
            }
        } catch(Exception ex) {

            // Reached when getActivity() is null, for example. The error is logged and the event
            // is still processed below.
            FirebaseCrashlytics.getInstance().setCustomKey("textMusic", String.valueOf(titleView.getText()));
            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", String.valueOf(sessionStartTime));
            FirebaseCrashlytics.getInstance().setCustomKey("isPlaying", AudioPlayer.isPlaybackActive());
            FirebaseCrashlytics.getInstance().setCustomKey("mIsOnStopCalled", stopped);
            app.helpers.AppUtils.logError(true, ex, getContext());
        }

        // These five replies all carry a full item snapshot and are handled the same way.
        if (action.equals(IntentAction.Resposta_BroadCastCurrentItemData)       ||
                (action.equals(IntentAction.Resposta_BroadCastErrorMessage))    ||
                (action.equals(IntentAction.Resposta_BroadCastSeekToCompleted)) ||
                (action.equals(IntentAction.Resposta_BroadCastInformaPlaylistIni)) ||
                (action.equals(IntentAction.Resposta_BroadCastInformaPlaylistEnd))) {

            app.helpers.AppUtils.appendLog(getContext(),  "RD_1007" , SmallScreenPlayerFragment.class.getName(), "resposta", "mLastFileSolicitedOnService","mIsOnStopCalled", action,AudioPlayer.currentUrl, stopped);
            sessionStartTime = 0;

            // Holds the previous URL, taken before mediaInfo is replaced, so a change of track can
            // be detected.
            String curFileName = "";

            if (extras != null) {

                try {
                    if (mediaInfo != null) {
                        curFileName = mediaInfo.getString(ExtraKey.MediaURL.name());
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    try {
                        FirebaseCrashlytics.getInstance().setCustomKey("name", mediaInfo.getString(ExtraKey.Title.name()));
                        FirebaseCrashlytics.getInstance().setCustomKey("artist", mediaInfo.getString(ExtraKey.ArtistName.name()));
                    } catch (Exception ex2) {
                    }

                    app.helpers.AppUtils.logError(true, ex, getContext());
                }

                // Bundle.clone makes a shallow copy, so the cache is a separate Bundle from the
                // event's extras.
                mediaInfo = ((Bundle) extras.clone());

                String fileSource = mediaInfo.getString(ExtraKey.MediaURL.name());

                // An empty URL is logged as invalid unless the isNoMusicInService flag says no
                // track is loaded.
                if (((fileSource == null) || (fileSource.equals(""))) && (mediaInfo.getBoolean(ExtraKey.isNoMusicInService.toString()) == false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("ArquivoAtual_null", fileSource == null);
                    FirebaseCrashlytics.getInstance().setCustomKey("FileInService", AudioPlayer.playerInfo);
                    FirebaseCrashlytics.getInstance().setCustomKey("extras", String.valueOf((extras.toString())));

                    app.helpers.AppUtils.appendLog(getContext(), "Invalid music file", SmallScreenPlayerFragment.class.getName(), "extras", "mIsOnStopCalled", "resposta", extras, stopped, action);
                    app.helpers.AppUtils.logError(true, new Exception("Invalid music file"), getContext());
                }

                // -1 marks a missing state; updateButtonState ignores it and the click handlers
                // refuse it.
                playbackState = mediaInfo.getInt(ExtraKey.PlaybackObj_StateCompatInt.toString(), -1);
                positionMs = mediaInfo.getLong(ExtraKey.PlaybackObj_getPositionLong.toString());
                positionUpdateTimeMs = mediaInfo.getLong(ExtraKey.PlaybackObj_getLastPositionUpdateTimeLong.toString());
                playbackSpeed = mediaInfo.getFloat(ExtraKey.PlaybackObj_getPlaybackSpeedFloat.toString());

                // Logging of a missing state happens only when RemoteConfig.contextToken contains
                // the playingStateAtual marker.
                if (playbackState == -1) {

                    if (( RemoteConfig.contextToken != null) &&
                            (!RemoteConfig.contextToken.equals("")) &&
                            (RemoteConfig.contextToken.contains("playingStateAtual"))) {
                        FirebaseCrashlytics.getInstance().setCustomKey("ArquivoAtual_null", fileSource == null);
                        FirebaseCrashlytics.getInstance().setCustomKey("playingStateAtual", playbackState);
                        FirebaseCrashlytics.getInstance().setCustomKey("FileInService", AudioPlayer.playerInfo);
                        FirebaseCrashlytics.getInstance().setCustomKey("extras", String.valueOf((extras.toString())));

                        app.helpers.AppUtils.appendLog(getContext(), "Invalid playingStateAtual", SmallScreenPlayerFragment.class.getName(), "extras", "mIsOnStopCalled","resposta", extras, stopped, action);
                        app.helpers.AppUtils.logError(true, new Exception("Invalid playingStateAtual"), getContext());
                    }
                }

                // Runs for every reply, even for the same track, so the icon and the timer always
                // follow the latest state.
                updateButtonState(playbackState);

                if (mediaInfo != null) {
                    // Same URL as before: the title, art and duration are not redrawn. A
                    // seek-completed reply for the current track therefore updates only the
                    // button, the timer and the progress.
                    if ((fileSource != null) && (fileSource.equals(curFileName))) {
                        return;
                    }
                }

                updateUi(mediaInfo);
            }

            return;
        }

        // A metadata update replaces the cache and redraws the track views. Clearing lastMediaUrl
        // forces the art to reload even for the same URL. The playback snapshot fields are not
        // changed here.
        if (action.equals(IntentAction.Resposta_BroadCastMetadataUpdate)) {

            app.helpers.AppUtils.appendLog(getContext(),  "RD_1007" , SmallScreenPlayerFragment.class.getName(), "resposta", "mLastFileSolicitedOnService","mIsOnStopCalled", action,AudioPlayer.currentUrl, stopped);
            mediaInfo = ((Bundle) extras.clone());

            lastMediaUrl = "";
            updateUi(mediaInfo);
        }
    }

    @Override
    public void onPause() {

        // Only logs; the timer and the event subscription live in onStart and onStop.
        super.onPause();

        app.helpers.AppUtils.appendLog(getContext(), "RD_1001", SmallScreenPlayerFragment.class.getName(), "", "", "",null, null, null);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Only logs.
        app.helpers.AppUtils.appendLog(getContext(),  "RD_1004", SmallScreenPlayerFragment.class.getName(), "", "", "",null, null, null);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Cleared first so that the null-context checks and loadAlbumArt treat the fragment as
        // active again.
        stopped = false;

        // A new executor is needed because onStop shut down the previous one. It is created before
        // registering, since an event can call startProgressTimer.
        progressScheduler = Executors.newSingleThreadScheduledExecutor();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Clearing the cache makes canPlay refuse clicks until the service replies. Clearing
        // lastMediaUrl makes the first reply load the art.
        mediaInfo = null;
        lastMediaUrl = "";
        // Starts the wait that a reply zeroes and that onStop measures.
        sessionStartTime = System.currentTimeMillis();

        app.helpers.AppUtils.appendLog(getContext(), "RD_1003", SmallScreenPlayerFragment.class.getName(), "mLastFileSolicitedOnService","mIsOnStopCalled", "",AudioPlayer.currentUrl, stopped, null);
        requestCurrentItem("RD_1003");

    }

    @Override
    public void onStop() {

        // Setting stopped first makes later null-context checks skip their error logging.
        super.onStop();

        stopped = true;
        app.helpers.AppUtils.appendLog(getContext(),  "RD_1005", SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile", "mLastFileSolicitedOnService", "mIsOnStopCalled",mediaInfo,AudioPlayer.currentUrl, stopped);

        // Unregistered before the timer is stopped, so no event can start a new task on a
        // scheduler that is about to shut down.
        EventBus.getDefault().unregister(this);

        // A nonzero value means no reply has arrived since onStart. The check runs only when
        // RemoteConfig.contextToken contains the Session marker.
        if (sessionStartTime > 0)
            if ((RemoteConfig.contextToken != null) && (!RemoteConfig.contextToken.equals(""))) {
                if (RemoteConfig.contextToken.contains("Session")) {
                    // The field is reused to hold the elapsed wait. For example, 14,500 − 10,000 =
                    // 4,500 ms, which is over 3,000, so it is reported if AudioPlayer.playerInfo
                    // is non-empty.
                    sessionStartTime = ((System.currentTimeMillis()) - sessionStartTime);
                    if (sessionStartTime > 3000) {

                        if (!AudioPlayer.playerInfo.equals("")) {
                            FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                            FirebaseCrashlytics.getInstance().setCustomKey("FileSolicited", AudioPlayer.currentUrl);
                            FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", sessionStartTime);

                            app.helpers.AppUtils.appendLog(getContext(),   "RD_1017", SmallScreenPlayerFragment.class.getName(), "mLastDataOfFile", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, sessionStartTime);
                            app.helpers.AppUtils.logError(true, new Exception("RD_1017"), getContext());
                        }
                    }

                    // Zeroed after measuring, whether or not anything was reported.
                    sessionStartTime = 0;
                }
            }

        // Reset the timer state so it can be restarted on the next scheduler
        stopProgressTimer();

        try {
            // Shutdown does not interrupt a tick that is already running, and it blocks new
            // scheduling until onStart creates a new executor.
            progressScheduler.shutdown();
        } catch (Exception ex) {

        }

        // Removes the entry under this class name, the same name passed with SetAction.Add in the
        // service requests above.
        AppUtils.removeConnectedItem(getContext(), SmallScreenPlayerFragment.class.getName());
    }
}
