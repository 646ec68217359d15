/*
 * Shows the playback queue in a PlaylistFragment and rebuilds it from replies sent by the music
 * service. When the activity starts, it resets its cached queue, starts a timer and loads a
 * background image; once that load is done, or straight away when there is no background view, it
 * asks the service for the playlist. Replies arrive as PlaybackCommand events on the main thread.
 * They replace the fragment only when the queue or current item differs, and they forward
 * playback-state changes to it. If no playlist reply clears the timer before onStop, a reply
 * slower than 3000 ms is reported through Crashlytics.
 */
package com.lorverix.musicplayer.listPlaying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.banner.InterstitialManager;
import app.billing.RemoteConfig;
import app.helpers.AppUtils;
import app.helpers.CrashReporter;
import app.playlist.PlaylistFragment;
import app.dialogs.ImageLoader;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.AudioPlayer;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ListPlayingActivity extends AppCompatActivity {

    /**
     * Public and static, so it outlives this instance; onStart resets it to 0, and
     * updateFragmentForState compares against it.
     */
    public static int playbackState = 0;

    /**
     * Holds the onStart timestamp until a playlist reply arrives or the activity is finishing,
     * when it is set to 0. onStop reuses it to hold the elapsed milliseconds.
     */
    private long sessionStartTime = 0;
    /**
     * Holds the last applied queue and item id; "-1" means nothing has been applied yet.
     */
    private ArrayList playlistItems = null;
    private String currentMusicId = "-1";

    public InterstitialManager interstitialAdController;

    SimpleDraweeView backgroundView;
    private ImageLoader backgroundLoader;

    /**
     * Logs the player's last info, then asks the music service for the playlist; the reply is
     * handled in onMessageEvent. A failure to start the service is logged, not thrown.
     */
    private void requestPlaylist() {
        synchronized ((ListPlayingActivity.this)) {
            AppUtils.appendLog(this, "Pedido status", ListPlayingActivity.class.getName(),
                    "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed",
                    AudioPlayer.playerInfo, AudioPlayer.currentUrl, sessionStartTime);
            try {
                app.dialogs.AppUtils.startMusicService(ListPlayingActivity.this, null, BroadcastRegistry.IntentAction.Entrada_BroadComand_GetPlaylist,
                        ListPlayingActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
            } catch (Exception e) {
                AppUtils.logError(true, e, ListPlayingActivity.this);
            }
        }
    }

    /**
     * Only onDone acts, so the playlist request waits until the background load has finished.
     */
    ImageLoader.ImageCallback imageListener = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap b) {

        }

        @Override
        public void onSuccessWithPath(Bitmap b, String path) {

        }

        @Override
        public void onDone(Boolean flag) {
            // The view reference is dropped here before the playlist is requested.
            backgroundView = null;
            requestPlaylist();
        }
    };

    /**
     * Runs right after the background load starts: the app bar becomes transparent and the title
     * takes the light text color.
     */
    private void applyToolbarColors() {
        findViewById(R.id.activity_list_playing_appbar).setBackground(new ColorDrawable(getResources().getColor(app.dialogs.AppUtils.transparentColor)));
        ((TextView)findViewById(R.id.activity_list_playing_toolbar_title)).setTextColor(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
    }

    /**
     * Acts only on a change. For example, a stored 0 and an incoming 3 store 3 and refresh the
     * fragment's indicator, while a second 3 does nothing. The fragment in the container is cast
     * to PlaylistFragment.
     */
    private void updateFragmentForState(int playbackStateNotification) {
        if(playbackStateNotification != playbackState) {
            playbackState = playbackStateNotification;

            androidx.fragment.app.Fragment currentFragmentToUpdate = getSupportFragmentManager().findFragmentById(R.id.activity_list_playing_aqui_vai_fragment_lista_musicas);
            if(currentFragmentToUpdate != null) {
                ((PlaylistFragment)currentFragmentToUpdate).updateAnimationIndicator();
            }
        }
    }

    /**
     * Public setter for the values that the duplicate check in onMessageEvent compares against.
     */
    public void setPlaylist(ArrayList currentQueue, String current_music_id) {
        playlistItems = currentQueue;
        currentMusicId = current_music_id;
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings back a player activity already in the task instead of stacking a new
        // one, and NO_ANIMATION suppresses the switch animation.
        finishAfterTransition();
        app.dialogs.AppUtils.mode = 0;
        Intent i = new Intent(ListPlayingActivity.this, FullScreenPlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(getApplicationContext(), false);
        app.dialogs.AppUtils.setScreenName(getLocalClassName());

        backgroundLoader = ImageLoader.getInstance(getApplicationContext());

        setContentView(R.layout.activity_list_playing);

        Toolbar toolbar = (Toolbar)findViewById(R.id.activity_list_playing_toolbar);
        TextView titleTextView = (TextView)findViewById(R.id.activity_list_playing_toolbar_title);
        titleTextView.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
        titleTextView.setAlpha(app.dialogs.AppUtils.alphaHigh);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Created only once per instance; onDestroy releases it and clears the field.
        if(interstitialAdController == null) {
            interstitialAdController = new InterstitialManager(this);
        }
    }

    @Override
    protected void onDestroy() {
        if(interstitialAdController != null) {
            interstitialAdController.release(false);
        }
        interstitialAdController = null;
        super.onDestroy();
    }

    /**
     * Delivered on the main thread and always queued, even when posted from it. Registration lasts
     * only from onStart to onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PlaybackCommand event) {

        Bundle result_data = event.intent.getExtras();
        BroadcastRegistry.IntentAction action = event.action;

        // Clearing the timer here keeps onStop from reporting a slow reply for an activity that is
        // finishing.
        if (isFinishing()) {
            sessionStartTime = 0;
            return;
        }

        if(action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData)) {

            AppUtils.appendLog(this, "resposta", ListPlayingActivity.class.getName(), "extras", "resposta", "mDebugTimerForSessionEventFailed", result_data, action, sessionStartTime);

            // A current-item change triggers a fresh playlist request rather than an in-place
            // update.
            requestPlaylist();
        }
        else if(action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCast_GetPlayList)){

            AppUtils.appendLog(this, "resposta", ListPlayingActivity.class.getName(), "extras", "resposta", "mDebugTimerForSessionEventFailed", result_data, action, sessionStartTime);
            // Zero marks that a playlist reply arrived, so onStop will not report it.
            sessionStartTime = 0;

            if (result_data == null) {
                return;
            }

            // The cloned Bundle becomes the new fragment's arguments.
            Bundle b = (Bundle) result_data.clone();

            androidx.fragment.app.Fragment currentFragment = new PlaylistFragment();
            currentFragment.setArguments(b);

            ArrayList<String> updatedPlaylist = b.getStringArrayList(BroadcastRegistry.ExtraKey.CompletePlaylist.toString());
            // Despite its name, this holds the current music id, defaulting to "-1".
            String durationStatus = b.getString(BroadcastRegistry.ExtraKey.IDMusic.name(), "-1");
            int playbackStatus = b.getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name(), 0);

            // A single entry that starts with the file-explorer key skips both the state update
            // and the fragment rebuild.
            if(updatedPlaylist != null && updatedPlaylist.size() == 1 && updatedPlaylist.get(0).startsWith(BroadcastRegistry.ExtraKey.URL_File_Open_Explorer.toString())) {
                return;
            }else {
                updateFragmentForState(playbackStatus);
            }
            // Skips the rebuild when both the queue and the id are unchanged. Because onStart sets
            // the id to "-1", the first reply after each start always rebuilds.
            if(playlistItems != null && updatedPlaylist != null && !currentMusicId.equals("-1") && playlistItems.equals(updatedPlaylist) && currentMusicId.equals(durationStatus)) {
                return;
            }

            playlistItems = updatedPlaylist;
            currentMusicId = durationStatus;
            try {
                // Transitions are cleared and commitNow is used, so the old fragment is gone
                // without animation before the new one is added.
                androidx.fragment.app.Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.activity_list_playing_aqui_vai_fragment_lista_musicas);
                if (oldFragment != null) {
                    oldFragment.setEnterTransition(null);
                    oldFragment.setExitTransition(null);
                    getSupportFragmentManager().beginTransaction().remove(oldFragment).commitNow();
                }

                // This add is committed asynchronously, unlike the removal above.
                getSupportFragmentManager().beginTransaction().add(R.id.activity_list_playing_aqui_vai_fragment_lista_musicas, currentFragment).commit();

            }catch (Exception e) {
                AppUtils.logError(true, e, this);
            }

        }
        else if(action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastSeekToCompleted) ||
                action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni) ||
                action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd) ||
                action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage)) {

            // These replies only refresh the playing indicator and never rebuild the list.
            Bundle b = (Bundle) result_data.clone();
            updateFragmentForState(b.getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name(), 0));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.appendLog(this, "RD_1003", ListPlayingActivity.class.getName(), null, null, null, null, null, null);

        // A one-shot flag: it is cleared and the activity closes before registering or requesting
        // anything.
        if(app.dialogs.AppUtils.flagTwo) {
            app.dialogs.AppUtils.flagTwo = false;
            finish();
            return;
        }

        backgroundView = (SimpleDraweeView)findViewById(R.id.activity_list_playing_background);

        // The guard is needed because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The reset makes the next playlist reply rebuild the fragment.
        playlistItems = null;
        currentMusicId = "-1";
        playbackState = 0;

        sessionStartTime = System.currentTimeMillis();

        if (backgroundView != null) {
            backgroundLoader.applyBackground(backgroundView, imageListener);
            applyToolbarColors();
        }else {
            requestPlaylist();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        AppUtils.appendLog(this, "RD_1005", ListPlayingActivity.class.getName(), null, null, null, null, null, null);

        EventBus.getDefault().unregister(this);

        // Reports only when no playlist reply cleared the timer and the remote token contains
        // "Session".
        if(sessionStartTime > 0 && RemoteConfig.contextToken != null && !RemoteConfig.contextToken.equals("") && RemoteConfig.contextToken.contains("Session")) {
            // For example, a start at 10000 ms and a stop at 14500 ms give 4500, which exceeds
            // 3000 and reports if player info is non-empty.
            sessionStartTime = System.currentTimeMillis() - sessionStartTime;
            if(sessionStartTime > 3000) {
                if (!AudioPlayer.playerInfo.equals("")) {
                    FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                    FirebaseCrashlytics.getInstance().setCustomKey("FileSolicited", AudioPlayer.currentUrl);
                    FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", sessionStartTime);
                    AppUtils.appendLog(this, "RD_1017", ListPlayingActivity.class.getName(), "mLastPlayerInfos", "mLastFileSolicitedOnService", "mDebugTimerForSessionEventFailed", AudioPlayer.playerInfo, AudioPlayer.currentUrl, sessionStartTime);
                    AppUtils.logError(true, new Exception("RD_1017"), this);
                }
            }
            sessionStartTime = 0;
        }

        // Removes this activity's entry from the connected items on every stop.
        app.dialogs.AppUtils.removeConnectedItem(this, ListPlayingActivity.class.getName());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation follows the same path as back and counts as handled.
        onBackPressed();
        return true;
    }
}
