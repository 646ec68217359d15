/*
 * Exercises MusicService through ServiceHost. Each test starts the service on three 150-second
 * songs, sends commands the way the app does, and advances the main looper. It then checks the
 * playback state, the title the service last reported on the bus, the queue it reports, saved
 * settings and the foreground notification. Timed behaviour (the play count, the sleep timer, a
 * song ending, a headset double press) is driven by idling Robolectric's main looper for set
 * spans. ServiceHost.waitFor idles the looper between checks and fails after six seconds of real
 * time.
 */
package com.lorverix.musicplayer.service;

import static com.lorverix.musicplayer.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The playback service's jobs, driven the app's way (startMusicService, the bus, broadcasts):
 * play, pause, next, previous, seek, shuffle, loop, the queue and its saving, the sleep timer,
 * headset and media buttons, the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceHost host;
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        // A fresh folder and host per test. start() returns only after the start-up song is
        // prepared, so commands do not race with it.
        host = new ServiceHost(tmp.newFolder("Music"));
        service = host.start();
    }

    @After
    public void tearDown() throws Exception {
        // The host comes off the bus and its service is destroyed first. resetStatics then
        // unregisters remaining subscribers and clears the engine instance, database and connected
        // items left by this test.
        host.destroy();
        ServiceHost.resetStatics();
    }

    private int state() {
        // Reads the engine's own playback state rather than the media session's.
        return host.engine().getPlaybackState();
    }

    private void awaitTitle(String title) {
        // A matching title alone would also hold for a paused or stopped song, so the wait also
        // requires the playing state.
        waitFor(() -> title.equals(host.title()) && state() == PlaybackStateCompat.STATE_PLAYING, title + " playing, heard " + host.title());
    }

    @Test
    public void newPlaylistPlaysTheClickedSongInTheForeground() {
        // The ids are sorted by display name, so position 1 is Bravo (b.wav).
        host.playFrom(1);
        awaitTitle("Bravo");
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Bravo", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Three actions while playing; once paused, the next test sees a fourth, the close button.
        assertEquals(3, n.actions.length);
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.engine().mediaSession.getController().getPlaybackState().getState());
    }

    @Test
    public void notificationButtonsCommandTheService() throws Exception {
        host.playFrom(0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Sending an action only records a service start, which pump() hands to the controller.
        // Action 2 moves from Alpha to Bravo, and action 1 then pauses.
        n.actions[2].actionIntent.send();
        host.pump();
        awaitTitle("Bravo");
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        host.pump();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, "paused from the notification");
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A paused service has left the foreground, so the notification is read from the
        // NotificationManager, where it has four actions. The fourth removes it.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1 && shadowOf(manager).getAllNotifications().get(0).actions.length == 4, "a close button once paused");
        shadowOf(manager).getAllNotifications().get(0).actions[3].actionIntent.send();
        host.pump();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void thirtySecondsOfPlayingCountAsAPlay() {
        host.playFrom(1);
        // 20 s of play is below the 30 s mark, so nothing is counted. Twelve more seconds bring it
        // to 32 s, and Bravo's id must then appear among the most played.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(MusicDatabase.getInstance(host.app).getMostPlayedIds().isEmpty());
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        waitFor(() -> MusicDatabase.getInstance(host.app).getMostPlayedIds().contains(host.ids.get(1)), "Bravo counted");
    }

    @Test
    public void playPauseTogglesAndPauseLeavesTheForeground() {
        host.playFrom(0);
        host.send(IntentAction.Entrada_BroadComandPlayPause, null);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, "paused");
        // Pausing leaves the foreground; playing again does not need the service to be restarted.
        assertTrue(shadowOf(service).isForegroundStopped());
        host.send(IntentAction.Entrada_BroadComandPlayPause, null);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING, "playing again");
    }

    @Test
    public void nextAndPreviousMoveThroughTheQueue() {
        host.playFrom(0);
        host.send(IntentAction.Entrada_BroadComandSkipToNext, null);
        awaitTitle("Bravo");
        // The forced previous goes straight back to Alpha. The plain previous first restarts the
        // song, as a later test shows.
        host.send(IntentAction.Entrada_BroadComandSkipToPreviousForce, null);
        awaitTitle("Alpha");
    }

    @Test
    public void seekMovesThePlayer() {
        host.playFrom(0);
        Bundle seek = new Bundle();
        // 42000 ms lies within Alpha's 150 s, so the player can reach it.
        seek.putLong(ExtraKey.PositionForSeekBar.toString(), 42000);
        host.send(IntentAction.Entrada_BroadComand_SeekTo, seek);
        waitFor(() -> host.engine().getMediaPlayer().getCurrentPosition() >= 42000, "at 42 s");
    }

    @Test
    public void shuffleAndLoopAreToggledAndSaved() {
        host.playFrom(0);
        host.send(IntentAction.Entrada_BroadComand_UpdateShuffle, null);
        // The shuffle toggle is saved by the time send() returns, with no wait needed.
        assertEquals(PlaybackService.ShuffleState.Enabled.name(), MusicDatabase.getInstance(host.app).getSetting(MusicDatabase.SettingKey.ShuffleButtonState));
        // the song playing stays first of the shuffled queue
        assertEquals("Alpha", host.title());
        host.send(IntentAction.Entrada_BroadComand_UpdateLoop, null);
        // One loop press from the default gives CompletePlayList. Later tests show that two give
        // MusicOnly and three give NextPlaylist.
        assertEquals("CompletePlayList", MusicDatabase.getInstance(host.app).getSetting(MusicDatabase.SettingKey.LoopButtonState));
    }

    @Test
    public void completePlaylistLoopWrapsFromTheLastSong() {
        // The loop mode is set before playing, so skipping next from Charlie, the last song, wraps
        // to Alpha.
        host.send(IntentAction.Entrada_BroadComand_UpdateLoop, null);
        host.playFrom(2);
        host.send(IntentAction.Entrada_BroadComandSkipToNext, null);
        awaitTitle("Alpha");
    }

    @Test
    public void addToQueueAppendsAndQueueIsRestoredAfterRestart() throws Exception {
        // A playlist of Alpha alone. Appending Bravo and Charlie (ids 1 and 2) makes the queue
        // equal to all three ids in order.
        host.send(IntentAction.Entrada_BroadComand_New_Playlist, host.playlist(0, host.ids.get(0)));
        awaitTitle("Alpha");
        Bundle add = new Bundle();
        add.putStringArrayList("lista_ids", new ArrayList<>(host.ids.subList(1, 3)));
        host.send(IntentAction.Entrada_BroadComand_AddToQueue, add);
        assertEquals(host.ids, host.queue());
        host.send(IntentAction.Entrada_BroadComandSkipToNext, null);
        awaitTitle("Bravo");

        // the system destroys the service; the next one comes back at the saved song, not playing
        host.controller.destroy();
        // Clearing the controller and the heard answers makes start() build a fresh service and
        // makes title() read only what the new one reports.
        host.controller = null;
        host.heard.clear();
        service = host.start();
        // heard was emptied, so the new service is asked to report its current item.
        host.send(IntentAction.Entrada_BroadComand_Get_CurrentItem, null);
        waitFor(() -> "Bravo".equals(host.title()), "Bravo restored, heard " + host.title());
        assertEquals(host.ids, host.queue());
        assertTrue(state() != PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void deleteCurrentFileDropsItAndPlaysTheNext() {
        host.playFrom(0);
        Bundle del = new Bundle();
        del.putString(ExtraKey.IDMusic.toString(), host.ids.get(0));
        // Deleting the playing Alpha leaves Bravo and Charlie queued and starts Bravo.
        host.send(IntentAction.Entrada_BroadComand_DeleteCurrentFile, del);
        awaitTitle("Bravo");
        assertEquals(host.ids.subList(1, 3), host.queue());
    }

    @Test
    public void sleepTimerPausesAfterItsMinutes() {
        host.playFrom(0);
        Bundle t = new Bundle();
        t.putInt("timer", 1);
        // One minute: 59 s in the song is still playing, and 5 s more (64 s in total) pauses it.
        host.send(IntentAction.Entrada_BroadComand_SetCountDownTimer, t);
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, "paused by the timer");
    }

    @Test
    public void headsetUnpluggedPauses() {
        host.playFrom(0);
        // The headset-unplugged broadcast reaches the service without a pump.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, "paused on noisy");
    }

    private void pressHeadsetButton() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The interceptor is called directly, and pump() delivers the service start it makes.
        new ExternalBroadcastInterceptor().onReceive(host.app, press);
        host.pump();
    }

    @Test
    public void mediaButtonOnePressTogglesTwoPressesSkip() {
        host.playFrom(0);
        // the clock starts near 0: a first press needs the 400 ms window since "no press" over
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pressHeadsetButton();
        // 500 ms passes the 400 ms window, so a single press resolves to play/pause.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, "paused by one press");

        // Two presses within the window, then the window passes: they resolve to next, moving from
        // paused Alpha to Bravo playing.
        pressHeadsetButton();
        pressHeadsetButton();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        awaitTitle("Bravo");
    }

    @Test
    public void previousFirstRestartsTheSongThenGoesBack() {
        host.playFrom(1);
        // 5 s into Bravo, previous restarts Bravo at under 1 s instead of going back. A second
        // previous right after moves to Alpha.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        host.send(IntentAction.Entrada_BroadComandSkipToPrevious, null);
        waitFor(() -> host.engine().getMediaPlayer().getCurrentPosition() < 1000, "Bravo from its start");
        awaitTitle("Bravo");
        host.send(IntentAction.Entrada_BroadComandSkipToPrevious, null);
        awaitTitle("Alpha");
    }

    @Test
    public void lastSongEndingWithLoopOffStopsAtItsStart() {
        host.playFrom(2);
        // 151 s covers Charlie's 150 s. With loop off, the last song ends paused at position 0,
        // with the end-of-list toast.
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, "stopped");
        assertEquals("Charlie", host.title());
        assertEquals(0, host.engine().getMediaPlayer().getCurrentPosition());
        assertEquals(host.app.getString(com.lorverix.musicplayer.R.string.fimdalistaautomatico), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatOneReplaysTheSong() {
        host.send(IntentAction.Entrada_BroadComand_UpdateLoop, null);
        // Two presses from the default give MusicOnly.
        host.send(IntentAction.Entrada_BroadComand_UpdateLoop, null);
        assertEquals("MusicOnly", MusicDatabase.getInstance(host.app).getSetting(MusicDatabase.SettingKey.LoopButtonState));
        host.playFrom(0);
        // Once Alpha's 150 s have passed, the same song plays again from under 5 s.
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && host.engine().getMediaPlayer().getCurrentPosition() < 5000, "Alpha again");
        assertEquals("Alpha", host.title());
    }

    @Test
    public void nextPlaylistLoopGoesOnWithTheWholeLibrary() {
        for (int i = 0; i < 3; i++) host.send(IntentAction.Entrada_BroadComand_UpdateLoop, null);
        assertEquals("NextPlaylist", MusicDatabase.getInstance(host.app).getSetting(MusicDatabase.SettingKey.LoopButtonState));
        // The playlist holds only Charlie. Skipping next from it queues the whole library in id
        // order and plays Alpha.
        host.send(IntentAction.Entrada_BroadComand_New_Playlist, host.playlist(0, host.ids.get(2)));
        awaitTitle("Charlie");
        host.send(IntentAction.Entrada_BroadComandSkipToNext, null);
        waitFor(() -> host.ids.equals(host.queue()), "the library queued");
        awaitTitle("Alpha");
    }

    @Test
    public void aSongWhoseFileIsGoneIsSkipped() throws Exception {
        host.controller.destroy();
        // The first service is destroyed, and a new one starts after Alpha's file is deleted.
        // Playing from Alpha then lands on Bravo.
        assertTrue(new java.io.File(tmp.getRoot(), "Music/a.wav").delete());
        service = host.start();
        host.playFrom(0);
        awaitTitle("Bravo");
    }
}
