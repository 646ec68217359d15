/*
 * Tests the search screen's result list on a library of three WAV files from MakeAudio.songs, the
 * third in a Rock subfolder. The search helper types text into the SearchView and takes the result
 * list from Lists.list at the expected row count. A tap or a menu choice is then judged by what it
 * sends out: the next started activity intent, the service command for a new playlist, or an
 * EventBus queue command caught by Commands. Songs are identified by Lists.idOf.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchView;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import host.Commands;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The search screen's result list: typed text gives sections of songs, albums, artists, folders; a tap plays or opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostMedia.install(MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav", "Rock/c.wav"));
    }

    /**
     * rows counts section titles as well: "Beta" gives the songs section title plus one song,
     * hence 2.
     */
    private RecyclerView search(SearchActivity a, String text, int rows) {
        ((SearchView) a.findViewById(R.id.activity_search_searchView)).setQuery(text, false);
        return Lists.list(a, R.id.search_activity_recyclerViewLayout, rows);
    }

    @Test
    public void tappedSongPlaysItselfThenTheLibraryAndRepeatedTapsGiveTheSameList() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        RecyclerView rv = search(a, "Beta", 2);
        // the section's title over it
        View header = Lists.row(rv, R.id.activity_search_line_model_titulo_secao, context.getString(R.string.tabMusicasName));
        assertTrue(header.findViewById(R.id.activity_search_line_model_titulo_secao).isShown());
        View song = Lists.row(rv, R.id.activity_search_line_model_nome_musica, "Beta");
        List<String> first = null;
        // The song is tapped twice, and the second id list must equal the first, so repeated taps
        // neither grow nor reorder it.
        for (int tap = 0; tap < 2; tap++) {
            song.performClick();
            Intent player = Lists.nextStarted(a);
            assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
            // Copied so that first keeps its own list from the first tap.
            List<String> ids = new ArrayList<>(player.getStringArrayListExtra("lista_ids"));
            // the search result, then every song of the library
            assertEquals(4, ids.size());
            assertEquals(Lists.idOf("Beta"), ids.get(0));
            // The tapped result is at the head of the list, so playback starts at index 0.
            assertEquals(0, player.getIntExtra("position_clicked", -1));
            if (first == null) first = ids;
            else assertEquals(first, ids);
        }
    }

    @Test
    public void artistRowOpensTheArtistsAlbums() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        RecyclerView rv = search(a, "Bob", 3);
        Lists.row(rv, R.id.activity_search_line_model_nome_musica, "Bob").performClick();
        Intent next = Lists.nextStarted(a);
        assertEquals(tabAlbunsAsActivity.class.getName(), next.getComponent().getClassName());
        // The artist's name is passed under the enum constant's name as the extra key.
        assertEquals("Bob", next.getCharSequenceExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name()).toString());
    }

    /**
     * Taps the row's options icon and returns the popup that Robolectric's ShadowPopupMenu saw
     * last.
     */
    private PopupMenu rowMenu(RecyclerView rv, String title) {
        Lists.row(rv, R.id.activity_search_line_model_nome_musica, title).findViewById(R.id.activity_search_line_model_options_icon).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the popup's click listener directly with the chosen item, as a user's choice would.
     */
    private static void choose(PopupMenu popup, int item) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void folderRowMenuPlaysTheFolder() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        choose(rowMenu(search(a, "Rock", 2), "Rock"), R.id.menu_options_file_play);
        Intent service = Lists.serviceCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist.toString());
        // The Rock folder holds only the third file, so the playlist is Gamma alone.
        assertEquals(List.of(Lists.idOf("Gamma")), service.getStringArrayListExtra("lista_ids"));
    }

    @Test
    public void albumRowMenuQueuesTheAlbum() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        // Commands collects the AddToQueue commands posted on the default EventBus. It is
        // unregistered in finally, so a failed assertion does not leave it subscribed for later
        // tests.
        Commands bus = new Commands(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue);
        EventBus.getDefault().register(bus);
        try {
            choose(rowMenu(search(a, "Second", 2), "Second"), R.id.menu_options_file_add_fila);
            // The queue command arrives asynchronously, so the test waits for it before reading.
            Lists.waitFor(() -> !bus.commands.isEmpty(), "the queue command");
            // Compared as sets, because this test does not fix the order of the album's songs.
            assertEquals(Set.of(Lists.idOf("Beta"), Lists.idOf("Gamma")), new HashSet<>(bus.commands.get(0).intent.getStringArrayListExtra("lista_ids")));
        } finally {
            EventBus.getDefault().unregister(bus);
        }
    }
}
