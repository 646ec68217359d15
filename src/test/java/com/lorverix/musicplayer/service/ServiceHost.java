package com.lorverix.musicplayer.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.HostMedia;
import host.MakeAudio;
import app.dialogs.AppUtils;
import app.dialogs.FreshDatabase;

/**
 * The playback side for the tests: a folder of three songs (Alpha, Bravo, Charlie, 150 s each)
 * registered with the MediaStore stand-in, MusicService run through Robolectric's
 * ServiceController, and everything the service answers on the bus. Commands go the app's way,
 * AppUtils.startMusicService: a service start while the engine is not on the bus,
 * else a bus post; started services are handed to the controller by pump().
 */
public class ServiceHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> ids = new ArrayList<>();
    public final List<PlaybackCommand> heard = new ArrayList<>();
    public ServiceController<MusicService> controller;
    private int startId = 1;

    public ServiceHost(File dir) throws Exception {
        MakeAudio.write(new File(dir, "a.wav"), "Alpha", "ArtA", "AlbA", "Rock", 1, 150);
        MakeAudio.write(new File(dir, "b.wav"), "Bravo", "ArtB", "AlbA", "Rock", 2, 150);
        MakeAudio.write(new File(dir, "c.wav"), "Charlie", "ArtC", "AlbA", "Rock", 3, 150);
        HostMedia.install(dir);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, "_display_name ASC")) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        resetStatics();
        EventBus.getDefault().register(this);
    }

    /** State that outlives a test in the sandbox: the database on an older context, the engine. */
    public static void resetStatics() throws Exception {
        FreshDatabase.forget();
        // screens and engines of earlier tests still on the default bus would answer this one's
        // service
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object stale : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(stale);
        }
        PlaybackService.sInstance = null;
        AppUtils.connectedItems.clear();
    }

    @Subscribe
    public void on(PlaybackCommand event) {
        heard.add(event);
    }

    public MusicService start() {
        controller = Robolectric.buildService(MusicService.class).create();
        // the service comes up preparing the saved (or newest) song; a command sent while that is
        // under way races with it
        waitFor(() -> controller.get().player.getPlaybackState() != PlaybackStateCompat.STATE_NONE, "the start-up song prepared");
        return controller.get();
    }

    public PlaybackService engine() {
        return controller.get().player;
    }

    /** A command as the app sends it. */
    public void send(IntentAction action, Bundle extras) {
        AppUtils.startMusicService(app, extras, action, "test", AppUtils.SetAction.Add);
        pump();
    }

    /** Hands every service start the app made to the running service, then runs the main looper. */
    public void pump() {
        for (int k = 0; k < 5; k++) {
            idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (controller != null && started.getComponent() != null
                        && MusicService.class.getName().equals(started.getComponent().getClassName())) {
                    controller.withIntent(started).startCommand(0, startId++);
                }
            }
        }
        idle();
    }

    public Bundle playlist(int position, String... which) {
        Bundle b = new Bundle();
        b.putStringArrayList("lista_ids", new ArrayList<>(which.length == 0 ? ids : List.of(which)));
        b.putInt("position_clicked", position);
        return b;
    }

    /** A new playlist of the three songs from this position, as a tap on a row sends it; waits until it plays. */
    public void playFrom(int position) {
        send(IntentAction.Entrada_BroadComand_New_Playlist, playlist(position));
        waitFor(() -> engine().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING, "playing");
    }

    /** The last current-item answer the service gave. */
    public Bundle current() {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).action == IntentAction.Resposta_BroadCastCurrentItemData) return heard.get(i).intent.getExtras();
        }
        return null;
    }

    /** The queue as the service tells it (GetPlaylist, as the playing-list screen asks). */
    public List<String> queue() {
        int from = heard.size();
        send(IntentAction.Entrada_BroadComand_GetPlaylist, null);
        for (PlaybackCommand c : heard.subList(from, heard.size())) {
            if (c.action == IntentAction.Resposta_BroadCast_GetPlayList) return c.intent.getStringArrayListExtra(BroadcastRegistry.ExtraKey.CompletePlaylist.toString());
        }
        return null;
    }

    public String title() {
        Bundle b = current();
        return b == null ? null : b.getString(BroadcastRegistry.ExtraKey.Title.name());
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.destroy();
        controller = null;
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; a few seconds at most. */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 6000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            SystemClock.sleep(20);
        }
    }
}
