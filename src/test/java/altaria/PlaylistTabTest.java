/*
 * Drives the Playlists section through its real views and checks the outcomes in the database and
 * in the started intents. setUp builds one known state: two songs on disk and a playlist "Road"
 * that holds them in non-alphabetical order. The tests then find rows by their visible names,
 * click them, and wait on Lists.waitFor, because some results reach the screen later than the
 * click. Every test uses that setup together with the list returned by playlists(a).
 */
package altaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Playlists tab: the saved playlists; a tap opens the playlist's songs in its saved order; delete. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application context, used to read string resources the way the screens do.
     */
    private Context context;
    /**
     * Kept so the tests can check the stored playlists after they act on the screen.
     */
    private MusicDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Forgetting the database before getInstance means each test opens a fresh one and not the
        // instance left by an earlier test.
        FreshDatabase.forget();
        db = MusicDatabase.getInstance(context);
        HostMedia.install(MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav"));
        long road = db.createPlaylist("Road");
        // Beta goes in before Alpha, the reverse of alphabetical order, so a list that shows Beta,
        // Alpha proves the saved order is used and not a sort.
        db.addTracksToPlaylist(String.valueOf(road), new ArrayList<>(List.of(Lists.idOf("Beta"), Lists.idOf("Alpha"))));
    }

    @After
    public void tearDown() throws Exception {
        // Forgotten again so the next test class doesn't inherit the playlists made here.
        FreshDatabase.forget();
    }

    /**
     * Every test reaches the playlists through this one helper, so a change to the section's list
     * position is made here only.
     */
    private RecyclerView playlists(Activity a) {
        return Lists.list(a, 3);
    }

    @Test
    public void aTapOpensThePlaylistsSongsInTheirSavedOrder() {
        Activity a = Lists.section(ViewType.AllPlaylists);
        RecyclerView rv = playlists(a);
        // The row is chosen by the text in its name view, so the test doesn't depend on where the
        // row sits.
        Lists.row(rv, R.id.fragment_tab_playlists_nome, "Road").performClick();
        Intent next = Lists.nextStarted(a);
        assertEquals(tabMusicasAsActivity.class.getName(), next.getComponent().getClassName());
        // The song screen is started from the captured intent, which carries the extras the tap
        // put in.
        tabMusicasAsActivity songs = Lists.start(tabMusicasAsActivity.class, next);
        rv = Lists.list(songs, 2);
        // Matches the insertion order from setUp, Beta then Alpha.
        assertEquals(List.of("Beta", "Alpha"), Lists.column(rv, R.id.fragment_tab_musicas_nome_musica));
    }

    @Test
    public void anEmptyPlaylistSaysSoInsteadOfOpening() {
        Activity a = Lists.section(ViewType.AllPlaylists);
        RecyclerView rv = playlists(a);
        // The row titled by R.string.favorite is a playlist that setUp never fills, so it has no
        // songs.
        Lists.row(rv, R.id.fragment_tab_playlists_nome, context.getString(R.string.favorite)).performClick();
        // The toast can arrive after the click, so the test waits for one before it reads the
        // text.
        Lists.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "a toast");
        assertEquals(context.getString(R.string.msg_no_musics_in_playlist), ShadowToast.getTextOfLatestToast());
        // No activity was queued, so the empty playlist did not open.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deleteAsksThenRemovesThePlaylist() {
        Activity a = Lists.section(ViewType.AllPlaylists);
        RecyclerView rv = playlists(a);
        Lists.row(rv, R.id.fragment_tab_playlists_nome, "Road").findViewById(R.id.fragment_tab_playlists_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the delete item, which takes the place of a
        // tap on the shown popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_delete_playlist));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted before this confirmation dialog is answered.
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop lays the activity out again on each check, because the removed row only
        // disappears from the RecyclerView's children after a new layout.
        Lists.waitFor(() -> { Lists.layout(a); return !Lists.column(rv, R.id.fragment_tab_playlists_nome).contains("Road"); }, "the row removed");
        // One playlist is left, the favorite one, so only "Road" was removed.
        assertEquals(1, db.getPlaylists(false, true, false, null).size());
    }

    @Test
    public void theCreateCardSavesANewPlaylistAndTheListShowsIt() {
        Activity a = Lists.section(ViewType.AllPlaylists);
        RecyclerView rv = playlists(a);
        // The first child of the list is the create card, not a playlist row.
        rv.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_templade_edittext)).setText("Night");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // playlists(a) is looked up again on every check instead of reusing a captured list.
        Lists.waitFor(() -> { Lists.layout(a); return Lists.column(playlists(a), R.id.fragment_tab_playlists_nome).contains("Night"); }, "the new playlist listed");
    }

    @Test
    public void playAllPlaysEveryPlaylistWithoutARecentWithNoId() {
        Activity a = Lists.section(ViewType.AllPlaylists);
        playlists(a);
        a.findViewById(R.id.activity_open_pd_fragments_container_playcontinuo).performClick();
        Intent player = Lists.nextStarted(a);
        // The ids are exactly Road's songs in saved order, since the favorite playlist adds none.
        assertEquals(List.of(Lists.idOf("Beta"), Lists.idOf("Alpha")), player.getStringArrayListExtra("lista_ids"));
        // Each recent item is read as a Map, and the assertion message prints the item that has no
        // "ID".
        for (Object recent : db.getRecentItems()) {
            // The raw Map cast works because only get("ID") is called on it.
            assertTrue(recent.toString(), ((java.util.Map) recent).get("ID") != null);
        }
    }
}
