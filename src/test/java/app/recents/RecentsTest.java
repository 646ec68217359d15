/*
 * Robolectric tests for the recents list that LibraryFragment shows inside a plain
 * AppCompatActivity. setUp clears the database and installs two generated songs, Alpha and Beta,
 * each on its own album and genre. Tests seed recents through addRecent with a MediaKind ordinal
 * and an id, then check the list and what it saves back. They also check the intents and queue
 * commands sent by taps, selection, menus and a playback state event. tearDown resets the minimum
 * song length and clears the database again, so no test sees another's recents or settings.
 */
package app.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import app.billing.AppPreferences;
import app.dialogs.FreshDatabase;
import app.dialogs.MediaFileDeleter;
import host.Commands;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Recents tab: the items the user played last, topped up with the newest songs; a tap plays. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private MusicDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forget();
        db = MusicDatabase.getInstance(context);
        File dir = tmp.newFolder("Music");
        // Alpha belongs to album First and Beta to album Second. A later test taps a row by the
        // album title.
        MakeAudio.write(new File(dir, "a.wav"), "Alpha", "Ann", "First", "Jazz", 1, 2);
        MakeAudio.write(new File(dir, "b.wav"), "Beta", "Bob", "Second", "Rock", 1, 3);
        HostMedia.install(dir);
    }

    @After
    public void tearDown() throws Exception {
        // The minimum length is reset so a value set in one test does not apply to the next.
        AppPreferences.getInstance(context).setMinSecsMusic("0");
        FreshDatabase.forget();
    }

    private AppCompatActivity showRecents() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment right away, so its list can be read as soon as this
        // returns.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LibraryFragment()).commitNow();
        return a;
    }

    /**
     * This returns the stored recent IDs in the order the database gives them, so tests can check
     * both content and order.
     */
    private List<String> savedIds() {
        List<String> ids = new ArrayList<>();
        for (Object o : db.getRecentItems()) ids.add((String) ((Map) o).get("ID"));
        return ids;
    }

    @Test
    public void playedSongIsListedFirstAndATapPlaysIt() {
        // Recents store their kind as the decimal text of a MediaKind ordinal. The last argument
        // is left null.
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), Lists.idOf("Beta"), null);
        AppCompatActivity a = showRecents();
        RecyclerView rv = Lists.list(a);
        List<String> titles = Lists.column(rv, R.id.fragment_recents_card_view_titulo_principal);
        assertEquals("Beta", titles.get(0));
        // Alpha was never added as a recent, yet the list still shows it after Beta.
        assertTrue(titles.contains("Alpha"));

        Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Beta").performClick();
        Intent player = Lists.nextStarted(a);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        ArrayList<String> ids = player.getStringArrayListExtra("lista_ids");
        // The player gets the whole list, and position_clicked points at Beta's id in it.
        assertEquals(Lists.idOf("Beta"), ids.get(player.getIntExtra("position_clicked", -1)));
    }

    @Test
    public void songAsLongAsTheMinimumStaysInRecents() {
        // Alpha lasts 2 s: with a 2 s minimum it still counts as music
        AppPreferences.getInstance(context).setMinSecsMusic("2");
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), Lists.idOf("Alpha"), null);
        Lists.list(showRecents());
        // Opening the list keeps Alpha's saved entry as the only recent, rather than dropping it.
        assertEquals(List.of(Lists.idOf("Alpha")), savedIds());
    }

    @Test
    public void selectedRecentsGoToTheQueue() {
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), Lists.idOf("Beta"), null);
        AppCompatActivity a = showRecents();
        RecyclerView rv = Lists.list(a);
        Commands bus = new Commands(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue);
        EventBus.getDefault().register(bus);
        try {
            // The long press starts selection on Beta, and the next plain tap adds Alpha to the
            // selection.
            Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Beta").performLongClick();
            Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Alpha").performClick();
            RecentsAdapter adapter = (RecentsAdapter) rv.getAdapter();
            assertFalse(adapter.actionMode.getMenu().findItem(R.id.menu_options_multi_select_action_bar_shuffle).isVisible()); // no handler here
            // The action mode menu item runs by id, because the test never taps the menu itself.
            adapter.actionMode.getMenu().performIdentifierAction(R.id.menu_options_multi_select_action_bar_addqueue, 0);
            Lists.waitFor(() -> !bus.commands.isEmpty(), "the queue command");
            // Only which ids are queued is checked, not their order.
            assertEquals(Set.of(Lists.idOf("Alpha"), Lists.idOf("Beta")), new HashSet<>(bus.commands.get(0).intent.getStringArrayListExtra("lista_ids")));
        } finally {
            EventBus.getDefault().unregister(bus);
        }
    }

    @Test
    public void theSongThePlayerIsPlayingIsMarked() {
        AppCompatActivity a = showRecents();
        RecyclerView rv = Lists.list(a);
        Bundle now = new Bundle();
        now.putString(BroadcastRegistry.ExtraKey.IDMusic.name(), Lists.idOf("Beta"));
        // The value 3 is PlaybackStateCompat.STATE_PLAYING.
        now.putInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name(), 3);
        EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData, now));
        View row = Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Beta");
        int accent = a.getResources().getColor(app.dialogs.AppUtils.accentLightColor);
        // The title colour changes after the event is handled, so the test polls until it matches
        // the accent.
        Lists.waitFor(() -> ((TextView) row.findViewById(R.id.fragment_recents_card_view_titulo_principal)).getCurrentTextColor() == accent, "the accent title");
        assertEquals(View.VISIBLE, row.findViewById(R.id.fragment_recents_playing_indicator).getVisibility());
        TextView other = Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Alpha").findViewById(R.id.fragment_recents_card_view_titulo_principal);
        assertTrue(other.getCurrentTextColor() != accent);
    }

    private String albumIdOf(String title) {
        // This picks the album id of the first row whose title matches. Callers pass titles
        // written in setUp, because a title with no row makes getString throw.
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void deleteResultBeforeTheListLoadsIsIgnored() {
        // The activity is created and started but never resumed, so the list has not loaded when
        // the delete result comes in.
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).create().start().get();
        LibraryFragment recents = new LibraryFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recents).commitNow();
        recents.onActivityResult(MediaFileDeleter.nextDeleteRequestCode(false, null), Activity.RESULT_OK, null);
        // The fragment must still be attached after a delete result that arrives before there is a
        // list to change.
        assertTrue(recents.isAdded());
    }

    @Test
    public void aPlayedAlbumIsListedAndATapPlaysItsSongs() {
        // An album recent is stored under the MediaStore album id of Beta's album.
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), albumIdOf("Beta"), null);
        AppCompatActivity a = showRecents();
        RecyclerView rv = Lists.list(a);
        // The album row is found by its album title, and the tap plays only that album's single
        // song.
        Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Second").performClick();
        Intent player = Lists.nextStarted(a);
        assertEquals(List.of(Lists.idOf("Beta")), player.getStringArrayListExtra("lista_ids"));
    }

    @Test
    public void aRecentWhoseSongIsGoneLeavesRecents() {
        // The id 999 matches no song, so opening the list leaves no saved recents.
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), "999", null);
        Lists.list(showRecents());
        assertEquals(List.of(), savedIds());
    }

    @Test
    public void aRecentSongIsSharedFromItsMenu() {
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), Lists.idOf("Beta"), null);
        AppCompatActivity a = showRecents();
        RecyclerView rv = Lists.list(a);
        Lists.row(rv, R.id.fragment_recents_card_view_titulo_principal, "Beta").findViewById(R.id.fragment_recents_card_view_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_file_share));
        // The share choices open after the menu click returns, so the test polls until that dialog
        // is showing.
        Lists.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the share choices");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_picker_share_music_file).performClick();
        Intent chooser = Lists.nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent that carries an audio stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void selectingFarDownTheListMarksEveryVisibleRow() throws Exception {
        File more = tmp.newFolder("More");
        // Sixteen more songs make the list longer than the screen, so it can scroll away from the
        // top.
        for (int i = 0; i < 16; i++) MakeAudio.write(new File(more, "s" + i + ".wav"), "Song " + i, "Ann", "First", "Jazz", 1, 1);
        // The parent folder is installed so that both the Music and More folders are included.
        HostMedia.install(more.getParentFile());
        AppCompatActivity a = showRecents();
        RecyclerView rv = Lists.list(a);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        Lists.layout(a);
        // After scrolling to the end, row 0 has no view holder, which shows the top of the list is
        // off screen.
        assertTrue(rv.findViewHolderForAdapterPosition(0) == null);
        View pressed = rv.getChildAt(rv.getChildCount() - 1);
        int pressedAt = rv.getChildAdapterPosition(pressed);
        pressed.performLongClick();
        Lists.layout(a);
        Drawable.ConstantState unchecked = ContextCompat.getDrawable(a, R.drawable.checkbox_unchecked_31dp).getConstantState();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // The pressed row becomes selected, so only the other visible rows are checked.
            if (rv.getChildAdapterPosition(row) == pressedAt) continue;
            ImageView icon = row.findViewById(R.id.fragment_recents_card_view_options_icon);
            // Each drawable loaded from a resource is a separate object, so rows are compared by
            // constant state rather than by identity.
            assertEquals(unchecked, icon.getDrawable().getConstantState());
        }
    }
}
