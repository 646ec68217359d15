package search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchView;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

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
        File dir = tmp.newFolder("Music");
        MakeAudio.write(new File(dir, "a.wav"), "Alpha", "Ann", "First", "Jazz", 1, 2);
        MakeAudio.write(new File(dir, "b.wav"), "Beta", "Bob", "Second", "Rock", 1, 2);
        MakeAudio.write(new File(dir, "Rock/c.wav"), "Gamma", "Bob", "Second", "Rock", 2, 2);
        HostMedia.install(dir);
    }

    private RecyclerView search(SearchActivity a, String text, int rows) {
        ((SearchView) a.findViewById(R.id.activity_search_searchView)).setQuery(text, false);
        return Lists.list(a, R.id.search_activity_recyclerViewLayout, rows);
    }

    private String idOf(String title) {
        try (android.database.Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void tappedSongPlaysItselfThenTheLibraryAndRepeatedTapsGiveTheSameList() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        RecyclerView rv = search(a, "Beta", 2);
        View song = Lists.row(rv, R.id.activity_search_line_model_nome_musica, "Beta");
        List<String> first = null;
        for (int tap = 0; tap < 2; tap++) {
            song.performClick();
            Intent player = Lists.nextStarted(a);
            assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
            List<String> ids = new ArrayList<>(player.getStringArrayListExtra("lista_ids"));
            // the search result, then every song of the library
            assertEquals(4, ids.size());
            assertEquals(idOf("Beta"), ids.get(0));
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
        assertEquals("Bob", next.getCharSequenceExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name()).toString());
    }

    private PopupMenu rowMenu(RecyclerView rv, String title) {
        Lists.row(rv, R.id.activity_search_line_model_nome_musica, title).findViewById(R.id.activity_search_line_model_options_icon).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int item) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void folderRowMenuPlaysTheFolder() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        choose(rowMenu(search(a, "Rock", 2), "Rock"), R.id.menu_options_file_play);
        Intent service = Lists.serviceCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist.toString());
        assertEquals(List.of(idOf("Gamma")), service.getStringArrayListExtra("lista_ids"));
    }

    /** Hears the commands the screens send the playback service. */
    public static class Bus {
        final List<PlaybackCommand> commands = new ArrayList<>();

        @Subscribe
        public void onCommand(PlaybackCommand c) {
            if (c.action == BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue) commands.add(c);
        }
    }

    @Test
    public void albumRowMenuQueuesTheAlbum() {
        SearchActivity a = Lists.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        try {
            choose(rowMenu(search(a, "Second", 2), "Second"), R.id.menu_options_file_add_fila);
            Lists.waitFor(() -> !bus.commands.isEmpty(), "the queue command");
            assertEquals(Set.of(idOf("Beta"), idOf("Gamma")), new HashSet<>(bus.commands.get(0).intent.getStringArrayListExtra("lista_ids")));
        } finally {
            EventBus.getDefault().unregister(bus);
        }
    }
}
