/*
 * Tests the now-playing screen while no playback service runs. A Sink on the default EventBus
 * records every PlaybackCommand, startedServiceActions() drains the service starts the screen
 * made, and answer() posts the service's replies on the same bus and runs the main looper. open()
 * builds the screen and then empties both records, so each test sees only what its own taps cause.
 * item() builds a reply from the media-store row of the one song written in setUp, with a chosen
 * state, a position of 1000 ms and a speed of 1. Some controls reach the service by a bus post,
 * such as pause, loop and seek, and others by a service start, such as play, the skips and
 * shuffle; each test checks the channel its control uses.
 */
package com.lorverix.musicplayer.player;

import static app.dialogs.AppUtils.accentColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.utils.ViewPagerFixed;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.equalizer.EqualizerActivity;
import com.lorverix.musicplayer.listPlaying.ListPlayingActivity;
import com.lorverix.musicplayer.preferences.PrefActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
import com.lorverix.musicplayer.service.MusicService;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.service.PlaybackService;
import com.lorverix.musicplayer.skinManagerNew.NewSkinManagerActivity;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.MakeAudio;

/**
 * The now-playing screen: what it sends to the playback service (bus events, or service starts
 * through app.dialogs.AppUtils.startMusicService) and how it shows the service's answers. The
 * service itself is not running: the test answers for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Every command and answer on the bus. */
    public static class Sink {
        /**
         * Filled in posting order; open() clears it, so counts cover only the current test's
         * actions.
         */
        public final List<PlaybackCommand> got = new ArrayList<>();

        @Subscribe
        public void on(PlaybackCommand c) {
            got.add(c);
        }

        /**
         * Counts the entries with this action; zero when none was posted.
         */
        int count(IntentAction action) {
            int n = 0;
            for (PlaybackCommand c : got) if (c.action == action) n++;
            return n;
        }

        /**
         * Returns the latest entry with this action, or null when none was posted; callers that
         * read .intent on it then throw.
         */
        PlaybackCommand last(IntentAction action) {
            PlaybackCommand found = null;
            for (PlaybackCommand c : got) if (c.action == action) found = c;
            return found;
        }
    }

    private Application app;
    private File dir;
    private File song;
    private Sink sink;
    /**
     * Set by open() or by the test itself; tearDown stops it only when one was built.
     */
    private ActivityController<FullScreenPlayerActivity> controller;
    private FullScreenPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("Music");
        // The only song; item() finds its media-store row by this file's path.
        song = MakeAudio.write(new File(dir, "morning.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 3);
        // Makes the file known to the media store, which item() queries.
        HostMedia.install(dir);
        // Cleared before each test, so the screen starts with no service instance set.
        PlaybackService.sInstance = null;
        sink = new Sink();
        // Registered before any screen is built, so commands sent while the screen starts are
        // recorded too.
        EventBus.getDefault().register(sink);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered before the screen stops, so nothing posted during the stop reaches the
        // sink.
        EventBus.getDefault().unregister(sink);
        // stopped, not destroyed: ArtworkLoader.shutdown (onDestroy) quits the main looper, which
        // throws on a phone but would shut Robolectric's down for the tests that follow
        if (controller != null) controller.pause().stop();
        FreshDatabase.forget();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FullScreenPlayerActivity open() {
        controller = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup();
        activity = controller.get();
        idle();
        // Draining the start-up service starts and clearing the bus record leave each test with
        // empty records.
        startedServiceActions();
        sink.got.clear();
        return activity;
    }

    /** The song's row in the media store, as the service sends it, with the given state. */
    private Bundle item(int state) {
        // Keys and values as the screen reads them from the service's reply.
        Bundle b = new Bundle();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album_id", "artist_id", "title", "artist", "album", "duration"},
                "_data = ?", new String[]{song.getPath()}, null)) {
            // Fails if the media store has no row for the song's path.
            assertTrue(c.moveToFirst());
            // Columns are read by index in the projection's order: 0 id, 1 album id, 2 artist id,
            // 3 title, 4 artist, 5 album, 6 duration.
            b.putString(ExtraKey.IDMusic.toString(), c.getString(0));
            b.putString(ExtraKey.AlbumID.toString(), c.getString(1));
            b.putString(ExtraKey.ArtistID.toString(), c.getString(2));
            b.putString(ExtraKey.Title.toString(), c.getString(3));
            b.putString(ExtraKey.ArtistName.toString(), c.getString(4));
            b.putString(ExtraKey.NameAlbum.toString(), c.getString(5));
            b.putLong(ExtraKey.Duration.toString(), c.getLong(6));
        }
        b.putString(ExtraKey.MediaURL.toString(), song.getPath());
        // With these loop and shuffle values the screen shows both controls as off; the loop test
        // checks the disabled loop icon.
        b.putString(ExtraKey.LoopState.toString(), "Disable");
        b.putString(ExtraKey.ShuffleState.toString(), "Disabled");
        b.putInt(ExtraKey.PlaybackObj_StateCompatInt.toString(), state);
        // The position of 1000 ms is stamped with the current elapsed-realtime value and a speed
        // of 1, so for a playing reply the screen moves the bar on from one second.
        b.putLong(ExtraKey.PlaybackObj_getPositionLong.toString(), 1000L);
        b.putLong(ExtraKey.PlaybackObj_getLastPositionUpdateTimeLong.toString(), SystemClock.elapsedRealtime());
        b.putFloat(ExtraKey.PlaybackObj_getPlaybackSpeedFloat.toString(), 1f);
        return b;
    }

    private String songId() {
        // The id is the same whatever state is passed.
        return item(0).getString(ExtraKey.IDMusic.toString());
    }

    private void answer(IntentAction action, Bundle extras) {
        EventBus.getDefault().post(new PlaybackCommand(action, extras));
        // Idled so the screen's reaction to the reply runs before the caller asserts.
        idle();
    }

    /** The actions of the service starts since the last call (a start without action is ""). */
    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Every drained start must target MusicService; a start of any other service fails
            // here.
            assertEquals(MusicService.class.getName(), i.getComponent().getClassName());
            // A start without an action is recorded as "", which the start test expects for the
            // screen's plain start.
            actions.add(i.getAction() == null ? "" : i.getAction());
        }
        return actions;
    }

    private boolean shows(ImageView view, int drawable) {
        Drawable shown = view.getDrawable();
        // The expected drawable comes fresh from the resources, so it is never the same object as
        // the one on the view.
        Drawable expected = ContextCompat.getDrawable(activity, drawable);
        // a tinted icon is a mutated copy of the resource's drawable, with the same picture
        if (shown instanceof BitmapDrawable && expected instanceof BitmapDrawable)
            return ((BitmapDrawable) shown).getBitmap().sameAs(((BitmapDrawable) expected).getBitmap());
        // Other drawables match when they share the resource's constant state; a view with no
        // drawable never matches.
        return shown != null && shown.getConstantState() == expected.getConstantState();
    }

    private static MotionEvent touch(int action) {
        // One event at point (1,1), with down time and event time both now and no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
    }

    private void menu(int id) {
        activity.findViewById(R.id.activity_full_player_btn_options).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // The listener must report the item as handled; the idle then runs what the item posted.
        assertTrue(shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id)));
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startAsksTheServiceAndShowsItsAnswer() {
        // Built without open(), so the start-up traffic is still in both records.
        controller = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup();
        activity = controller.get();
        idle();
        // a screen opened without a file asks for the current item and starts the service
        assertEquals(1, sink.count(IntentAction.Entrada_BroadComand_Get_CurrentItem));
        // Exactly one service start, with no action.
        assertEquals(List.of(""), startedServiceActions());

        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        // The title, artist and album labels follow the reply.
        assertEquals("Morning Tone", text(activity, R.id.activity_full_player_titulo_musica));
        assertEquals("The Sines", text(activity, R.id.activity_full_player_artista_musica));
        assertEquals("First Light", text(activity, R.id.activity_full_player_titulo_album));
        // A duration of 3000 ms is shown as "00:03" and becomes the seek bar's maximum, so the bar
        // counts milliseconds.
        assertEquals("00:03", text(activity, R.id.activity_full_player_Tempo_End));
        SeekBar bar = activity.findViewById(R.id.activity_full_player_SeekBar);
        assertEquals(3000, bar.getMax());
        // Playing shows the pause icon, and the heart is empty because the song is not a favourite
        // yet.
        assertTrue(shows(activity.findViewById(R.id.activity_full_player_btn_play_pause), R.drawable.pause64dpborda_noshadow));
        assertTrue(shows(activity.findViewById(R.id.activity_full_player_btn_favorito), R.drawable.coracao_vazio30dp));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_full_player_sub_main_content).getVisibility());

        // after a tag or image edit the service sends the new data, shown at once
        Bundle edited = item(PlaybackStateCompat.STATE_PLAYING);
        // Only the title differs from the first reply.
        edited.putString(ExtraKey.Title.toString(), "Morning Tone (Live)");
        answer(IntentAction.Resposta_BroadCastMetadataUpdate, edited);
        assertEquals("Morning Tone (Live)", text(activity, R.id.activity_full_player_titulo_musica));

        // the ticker moves the bar on from the reported position while playing
        int before = bar.getProgress();
        // Polls for up to three seconds of wall time, sleeping 100 ms and running the looper each
        // round, and stops as soon as the progress passes its first value.
        long end = System.currentTimeMillis() + 3000;
        while (bar.getProgress() <= before && System.currentTimeMillis() < end) {
            SystemClock.sleep(100);
            idle();
        }
        assertTrue(bar.getProgress() > before);
    }

    @Test
    public void playAndPauseGoToTheServiceAndTheIconFollowsItsAnswer() {
        open();
        ImageView play = activity.findViewById(R.id.activity_full_player_btn_play_pause);
        // A paused reply shows the play icon.
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PAUSED));
        assertTrue(shows(play, R.drawable.play64dpborda_noshadow));

        play.performClick();
        // Play goes out as a service start with the OnlyPlay action.
        assertEquals(List.of(IntentAction.Entrada_BroadComandOnlyPlay.toString()), startedServiceActions());
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        assertTrue(shows(play, R.drawable.pause64dpborda_noshadow));

        play.performClick();
        idle();
        // Pause goes out on the bus only, with no service start.
        assertEquals(1, sink.count(IntentAction.Entrada_BroadComandOnlyPause));
        assertTrue(startedServiceActions().isEmpty());
    }

    @Test
    public void tapSkipsAndHoldSeeksUntilReleased() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        View next = activity.findViewById(R.id.activity_full_player_btn_proximo);
        View previous = activity.findViewById(R.id.activity_full_player_btn_anterior);

        // A down followed at once by an up is a tap, and a tap skips.
        next.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        next.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        previous.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        previous.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // One start per tap, in tap order.
        assertEquals(List.of(IntentAction.Entrada_BroadComandSkipToNext.toString(),
                IntentAction.Entrada_BroadComandSkipToPrevious.toString()), startedServiceActions());

        // held: fast forward after 500 ms, then every SkipIntervalMs; the release does not skip
        next.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // With 500 + 2 × SkipIntervalMs elapsed, fast seeks fire at 500, at 500 + SkipIntervalMs
        // and at 500 + 2 × SkipIntervalMs, which makes three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 + 2 * PlaybackService.SkipIntervalMs));
        assertEquals(3, sink.count(IntentAction.Entrada_BroadComand_FastFoward));
        next.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // Two more seconds after the release add nothing, so the release stopped the repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, sink.count(IntentAction.Entrada_BroadComand_FastFoward));
        assertTrue(startedServiceActions().isEmpty());

        previous.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // 600 ms is past the 500 ms start, and exactly one rewind is sent before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        previous.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(1, sink.count(IntentAction.Entrada_BroadComand_FastRewind));
        assertTrue(startedServiceActions().isEmpty());
    }

    @Test
    public void cancelledHoldStopsSeekingWithoutSkipping() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        View next = activity.findViewById(R.id.activity_full_player_btn_proximo);

        next.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // As in the hold test, 600 ms gives one fast forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, sink.count(IntentAction.Entrada_BroadComand_FastFoward));
        // A cancel, which the system sends when a touch is taken from the view, ends the hold like
        // a release.
        next.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Three more seconds add nothing after the cancel.
        assertEquals(1, sink.count(IntentAction.Entrada_BroadComand_FastFoward));
        assertTrue(startedServiceActions().isEmpty());
    }

    @Test
    public void swipingTheCoverSkipsToTheNextOrPreviousSong() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        ViewPagerFixed pager = activity.findViewById(R.id.activity_full_player_paginas_capa);
        // The pager is put on page 1 without animation and any starts this causes are drained, so
        // the checks below begin from the middle page.
        pager.setCurrentItem(1, false);
        idle();
        startedServiceActions();

        pager.setCurrentItem(2, false);
        idle();
        // Moving from page 1 to page 2 sends one SkipToNext.
        assertEquals(List.of(IntentAction.Entrada_BroadComandSkipToNext.toString()), startedServiceActions());
        pager.setCurrentItem(1, false);
        idle();
        pager.setCurrentItem(0, false);
        idle();
        // Over the moves to page 1 and then page 0, the only start collected is
        // SkipToPreviousForce.
        assertEquals(List.of(IntentAction.Entrada_BroadComandSkipToPreviousForce.toString()), startedServiceActions());
    }

    @Test
    public void loopAndShuffleAreAskedOfTheServiceAndShowItsAnswer() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        ImageView loop = activity.findViewById(R.id.activity_full_player_btn_loop);
        ImageView shuffle = activity.findViewById(R.id.activity_full_player_btn_shuffle);
        // The reply's "Disable" loop state shows the disabled loop icon.
        assertTrue(shows(loop, R.drawable.loop_branco30dp_disabled));
        // a status answer shows no toast
        assertNull(ShadowToast.getTextOfLatestToast());

        loop.performClick();
        idle();
        // Loop goes out on the bus; the new icon is checked only after the answer below.
        assertEquals(1, sink.count(IntentAction.Entrada_BroadComand_UpdateLoop));
        Bundle loopAnswer = new Bundle();
        loopAnswer.putString(ExtraKey.LoopState.toString(), "MusicOnly");
        answer(IntentAction.Resposta_BroadCastLoopChange, loopAnswer);
        // "MusicOnly" shows the first enabled loop icon and a toast that names the mode.
        assertTrue(shows(loop, R.drawable.loop_branco30dp_enabled_1));
        assertEquals(activity.getString(R.string.loopMusicOnly), ShadowToast.getTextOfLatestToast());

        shuffle.performClick();
        // Shuffle, unlike loop, goes out as a service start.
        assertEquals(List.of(IntentAction.Entrada_BroadComand_UpdateShuffle.toString()), startedServiceActions());
        Bundle shuffleAnswer = new Bundle();
        shuffleAnswer.putString(ExtraKey.ShuffleState.toString(), "Enabled");
        answer(IntentAction.Resposta_BroadCastShuffleChange, shuffleAnswer);
        // "Enabled" tints the shuffle icon with the accent colour in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(accentColor), PorterDuff.Mode.SRC_IN),
                shuffle.getColorFilter());
    }

    @Test
    public void seekBarSendsThePositionInMilliseconds() {
        open();
        SeekBar bar = activity.findViewById(R.id.activity_full_player_SeekBar);
        // The listener is taken from the bar's shadow and called directly, standing for the user's
        // touch.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // no duration known yet: nothing is sent
        listener.onStartTrackingTouch(bar);
        listener.onStopTrackingTouch(bar);
        idle();
        // With no duration known, a release sends no seek.
        assertEquals(0, sink.count(IntentAction.Entrada_BroadComand_SeekTo));

        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PAUSED));
        listener.onStartTrackingTouch(bar);
        // Set while tracking, as a drag would; the elapsed label shows 2500 ms as "00:02", in
        // whole seconds.
        bar.setProgress(2500);
        assertEquals("00:02", text(activity, R.id.activity_full_player_Tempo_Ini));
        listener.onStopTrackingTouch(bar);
        idle();
        // The position goes out as a long in the bar's unit, milliseconds; a missing extra would
        // read as -1.
        assertEquals(2500L, sink.last(IntentAction.Entrada_BroadComand_SeekTo).intent.getLongExtra(ExtraKey.PositionForSeekBar.toString(), -1));
    }

    @Test
    public void heartAddsTheSongToFavouritesAndTakesItOut() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        ImageView heart = activity.findViewById(R.id.activity_full_player_btn_favorito);

        heart.performClick();
        // After one tap the FAVORITES_ID playlist holds the song id.
        assertTrue(MusicDatabase.getInstance(activity).getPlaylistSongIds(MusicDatabase.FAVORITES_ID, false).contains(songId()));
        assertTrue(shows(heart, R.drawable.coracao_cheio30dp));
        // The tap also starts the service with Get_CurrentItem.
        assertEquals(List.of(IntentAction.Entrada_BroadComand_Get_CurrentItem.toString()), startedServiceActions());

        heart.performClick();
        // A second tap takes the song out and the heart empties again.
        assertFalse(MusicDatabase.getInstance(activity).isFavorite(songId(), false));
        assertTrue(shows(heart, R.drawable.coracao_vazio30dp));
    }

    @Test
    public void shareOffersTheSongName() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        activity.findViewById(R.id.activity_full_player_btn_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());

        share.findViewById(R.id.dialog_share_picker_share_name_music).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the title, " - " and the artist.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("Morning Tone - The Sines"));
    }

    /**
     * Pages are searched in child order and the first cover card that takes a long press is used;
     * with none, the test fails with this message.
     */
    private View coverCard() {
        ViewGroup pager = activity.findViewById(R.id.activity_full_player_paginas_capa);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View card = pager.getChildAt(i).findViewById(R.id.activity_full_player_img_capa_cardview_image);
            if (card != null && card.isLongClickable()) return card;
        }
        throw new AssertionError("no cover card with a long press");
    }

    @Test
    public void coverLongPressOpensTheTagAndLyricEditorsWithLyricEditingForPremiumOnly() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));

        coverCard().performLongClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.dialog_capa_options_edit_metadata).performClick();
        idle();
        // Choosing the tag editor closes the options dialog first.
        assertFalse(options.isShowing());
        Dialog tags = ShadowDialog.getLatestDialog();
        // The tag editor opens with the song's current title.
        assertEquals("Morning Tone", ((EditText) tags.findViewById(R.id.tag_edit_dialog_editNome)).getText().toString());
        tags.dismiss();

        coverCard().performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_capa_options_edit_lyrics).performClick();
        idle();
        AlertDialog lyrics = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = lyrics.findViewById(R.id.dialog_lyrics_letra);
        // The lyrics field starts locked for a free user.
        assertFalse(field.isEnabled());
        // editing is for premium users: the free user gets the premium offer and a locked field
        lyrics.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(field.isEnabled());
        // A different dialog is now the latest one, and the field stays locked.
        assertNotSame(lyrics, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensTheAlbumArtistAndFolderOfTheSong() {
        open();
        Bundle item = item(PlaybackStateCompat.STATE_PLAYING);
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item);

        menu(R.id.mmenu_options_full_player_open_album_from_file);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(tabMusicasAsActivity.class.getName(), album.getComponent().getClassName());
        // The album list gets the reply's album id and the album name.
        assertEquals(item.getString(ExtraKey.AlbumID.toString()), album.getStringExtra(tabMusicasAsActivity.ExtraKey.idAlbum.name()));
        assertEquals("First Light", album.getStringExtra(tabMusicasAsActivity.ExtraKey.NomeAlbum.name()));
        // Leaving for the album also finishes the player; the next menu calls still go to the same
        // activity object.
        assertTrue(activity.isFinishing());

        menu(R.id.menu_options_full_player_open_artist_from_file);
        Intent artist = shadowOf(activity).getNextStartedActivity();
        assertEquals(tabAlbunsAsActivity.class.getName(), artist.getComponent().getClassName());
        // The albums screen gets the reply's artist id and the artist name.
        assertEquals(item.getString(ExtraKey.ArtistID.toString()), artist.getStringExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name()));
        assertEquals("The Sines", artist.getStringExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name()));

        menu(R.id.menu_options_full_player_open_folder_from_file);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(tabMusicasAsActivity.class.getName(), folder.getComponent().getClassName());
        // The full path is the song's folder, and the display name is that folder's own name,
        // "Music".
        assertEquals(dir.getPath(), folder.getStringExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name()));
        assertEquals("Music", folder.getStringExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name()));
    }

    @Test
    public void menuAddsTheSongToAPlaylist() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        // Created before the menu opens, so the dialog lists it.
        long playlist = MusicDatabase.getInstance(activity).createPlaylist("Road");
        menu(R.id.menu_options_full_player_add_to_playlist);
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.playlist_select_dialog_listview);
        int row = -1;
        // The row is found by the playlist's name, not by its position in the list.
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if ("Road".equals(lists.getAdapter().getItem(i))) row = i;
        // Clicks that row, with the row index passed as both position and id.
        lists.performItemClick(null, row, row);
        idle();
        // The playlist then holds exactly the one song.
        assertEquals(List.of(songId()), MusicDatabase.getInstance(activity).getPlaylistSongIds((int) playlist, false));
    }

    @Test
    public void menuOpensTheCompanionVideoAppOrItsStorePage() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        menu(R.id.menu_options_full_player_video_player);
        // With the companion app not installed, OK in the dialog opens a page whose address ends
        // with the app's package name.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_ythd_btnok).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getData().toString().endsWith("com.lorverix.youtubeplayer"));

        android.content.pm.PackageInfo companionApp = new android.content.pm.PackageInfo();
        companionApp.packageName = "com.lorverix.youtubeplayer";
        // Installing the package and a launcher activity for it makes the same menu entry open the
        // app itself.
        shadowOf(app.getPackageManager()).installPackage(companionApp);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lorverix.youtubeplayer");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.lorverix.youtubeplayer";
        info.activityInfo.name = "com.lorverix.youtubeplayer.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        menu(R.id.menu_options_full_player_video_player);
        Intent companion = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lorverix.youtubeplayer", companion.getComponent().getPackageName());
        // The "nome" extra carries the artist and the album joined by a space.
        assertEquals("The Sines First Light", companion.getStringExtra("nome"));
    }

    private void allowWritingSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package through the AppOpsManager
        // shadow.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneIsSetOnceWritingSettingsIsAllowed() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        // Errored mode leaves the app unable to write settings.
        allowWritingSettings(android.app.AppOpsManager.MODE_ERRORED);
        menu(R.id.menu_options_full_player_set_as_ringtone);
        // The screen asks for the permission by starting the settings screen for a result, and no
        // ringtone is set meanwhile.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        allowWritingSettings(android.app.AppOpsManager.MODE_ALLOWED);
        // The result arrives after the mode was switched to allowed, and the screen then sets the
        // ringtone.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        // The ringtone is the song's media-store content URI, built from its id.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId()),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sleepTimerSendsTheChosenTimeToTheService() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        menu(R.id.menu_options_full_player_temporizador);
        Dialog timer = ShadowDialog.getLatestDialog();
        ((NumberPicker) timer.findViewById(R.id.dialog_number_picker_numberpicker)).setValue(15);
        ((AlertDialog) timer).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button sends the value picked in the dialog.
        idle();
        // 15 arrives in the "timer" int extra; a missing extra would read as -1.
        assertEquals(15, sink.last(IntentAction.Entrada_BroadComand_SetCountDownTimer).intent.getIntExtra("timer", -1));
    }

    @Test
    public void deleteAsksTheUserThenRemovesTheFileAndTellsTheService() {
        open();
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        String id = songId();
        menu(R.id.menu_options_full_player_delete_from_device);
        // Deleting waits for the answer to the request, and the file stays until then.
        assertTrue(song.exists());

        // Answers the screen's last request with consent.
        HostMedia.answerLastRequest(activity, true);
        idle();
        assertFalse(song.exists());
        // Once the file is gone, the bus carries DeleteCurrentFile with the deleted song's id.
        assertEquals(id, sink.last(IntentAction.Entrada_BroadComand_DeleteCurrentFile).intent.getStringExtra(ExtraKey.IDMusic.toString()));
    }

    @Test
    public void equalizerQueueAndSettingsLeaveForTheirScreens() {
        open();
        activity.findViewById(R.id.activity_full_player_btn_equalizer).performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The equalizer leaves the player finishing, and the later clicks still go to the same
        // activity object.
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.activity_full_player_btn_playlist).performClick();
        assertEquals(ListPlayingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        answer(IntentAction.Resposta_BroadCastCurrentItemData, item(PlaybackStateCompat.STATE_PLAYING));
        menu(R.id.menu_options_full_player_options);
        assertEquals(PrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newSkinsNoticeIsPostedOnceAnHourAfterTheStoredTime() {
        // 61 minutes back is 61 × 60 × 1000 = 3,660,000 ms, just past the hour.
        MusicDatabase.getInstance(app).saveSetting(MusicDatabase.SettingKey.imgPackAcess, String.valueOf(System.currentTimeMillis() - 61 * 60 * 1000L));
        open();
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The notice is looked up under id 10119.
        android.app.Notification n = shadowOf(nm).getNotification(10119);
        assertNotNull(n);
        assertEquals(NewSkinManagerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Posting the notice replaces the stored time with "true".
        assertEquals("true", MusicDatabase.getInstance(app).getSetting(MusicDatabase.SettingKey.imgPackAcess));

        // shown once: the next start posts nothing
        nm.cancelAll();
        // The notices are cleared and the screen is stopped before the second open, so any notice
        // found afterwards is a new post.
        controller.pause().stop();
        open();
        // With "true" stored, the second start posts nothing.
        assertNull(shadowOf(nm).getNotification(10119));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null
        // when there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void bannerIsRequestedForTheFreeUserOnATallScreen() {
        // At 360 by 800 dp the screen builds a banner; at the default size used by the next test
        // it builds none.
        open();
        AdView banner = find(activity.getWindow().getDecorView(), AdView.class);
        assertNotNull(banner);
        // the ad network's stand-in has no fill: the banner stays hidden and its slot closes
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // The footer slot under the banner has a height of 0.
        assertEquals(0, activity.findViewById(R.id.activity_full_player_adView_Espaco_Rodape).getLayoutParams().height);
    }

    @Test
    public void bannerSlotStaysClosedOnAShortScreen() {
        open();
        // No AdView anywhere in the window at this size.
        assertNull(find(activity.getWindow().getDecorView(), AdView.class));
        assertEquals(0, activity.findViewById(R.id.activity_full_player_adView_Espaco_Rodape).getLayoutParams().height);
    }

    @Test
    public void fileHandedInFromOutsideIsSentAsANewPlaylist() {
        // The screen reads this action and the "URL_FILE" extra, a media-store path that ends in
        // the song's id, as a file handed in.
        Intent intent = new Intent(app, FullScreenPlayerActivity.class).setAction("carvalho.explorer");
        intent.putExtra("URL_FILE", "/external/audio/media/" + songId());
        controller = Robolectric.buildActivity(FullScreenPlayerActivity.class, intent).setup();
        activity = controller.get();
        idle();
        // Read directly rather than drained, so the first service start must be the new playlist.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(IntentAction.Entrada_BroadComand_New_Playlist.toString(), start.getAction());
        assertEquals(List.of(songId()), start.getStringArrayListExtra("lista_ids"));
        // A one-song list, played from index 0.
        assertEquals(0, start.getIntExtra("position_clicked", -1));
    }
}
