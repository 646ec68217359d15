/*
 * Robolectric tests for the genre section, each run against a cleared database and three generated
 * songs that the host media helpers install. setUp registers a Commands subscriber on the global
 * EventBus, and tearDown unregisters it, so the test can see commands the section posts. Each test
 * opens the section through Lists.section and reads its list through genres(). The tests check the
 * list order before and after the InverseForGenre setting is saved, the albums screen a tap
 * starts, the queue command and recent entry from the row menu, and the ids that play-all hands to
 * the player.
 */
package app.genres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.Map;

import app.dialogs.FreshDatabase;
import host.Commands;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Genres tab: genres sorted as saved; a tap opens the genre's albums; the row menu queues its songs. */
@RunWith(RobolectricTestRunner.class)
public class GenresTest {
    /**
     * JUnit gives each test method a new folder for the generated songs and deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    /**
     * JUnit builds a new test instance for each method, so each test collects commands into its
     * own list.
     */
    private final Commands bus = new Commands();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // forget runs here and again in tearDown, so it brackets each test, including the recents
        // count checked later.
        FreshDatabase.forget();
        HostMedia.install(MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav", "c.wav"));
        // Registration happens before any click, so a command posted by the row menu is caught.
        // EventBus.getDefault() is process-wide, which is why tearDown must remove this instance.
        EventBus.getDefault().register(bus);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(bus);
        FreshDatabase.forget();
    }

    /**
     * Each new section activity is read through this one helper, so every call uses the same list
     * index.
     */
    private RecyclerView genres(Activity a) {
        return Lists.list(a, 2);
    }

    @Test
    public void genresAreListedAsSavedAndATapOpensTheirAlbums() {
        Activity a = Lists.section(ViewType.Generos);
        RecyclerView rv = genres(a);
        // With no saved setting, Jazz comes before Rock.
        assertEquals(List.of("Jazz", "Rock"), Lists.column(rv, R.id.fragment_tab_generos_nome_genero));

        Lists.row(rv, R.id.fragment_tab_generos_nome_genero, "Rock").performClick();
        // The row tap does not open anything in this test, so the started intent is read back from
        // the activity.
        Intent next = Lists.nextStarted(a);
        assertEquals(tabAlbunsAsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Rock", next.getCharSequenceExtra(tabAlbunsAsActivity.ExtraKey.NomeGenero.name()).toString());

        // The list already on screen was built before this setting existed, so a new section
        // activity is opened to read the reversed order.
        MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.InverseForGenre, "true");
        rv = genres(Lists.section(ViewType.Generos));
        assertEquals(List.of("Rock", "Jazz"), Lists.column(rv, R.id.fragment_tab_generos_nome_genero));
    }

    @Test
    public void rowMenuQueuesTheGenresSongsAndRecordsIt() {
        Activity a = Lists.section(ViewType.Generos);
        RecyclerView rv = genres(a);
        Lists.row(rv, R.id.fragment_tab_generos_nome_genero, "Rock").findViewById(R.id.fragment_tab_generos_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.menu_options_file_video_player).isVisible()); // no handler here
        // The popup is never really tapped, so the item is sent straight to the listener the
        // shadow recorded.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_file_add_fila));
        // The command can arrive after the click returns, so the test polls until one is
        // collected.
        Lists.waitFor(() -> !bus.commands.isEmpty(), "the queue command");
        assertEquals(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, bus.commands.get(0).action);
        // Two of the three installed songs belong to Rock, so the queue command carries two ids.
        assertEquals(2, bus.commands.get(0).intent.getStringArrayListExtra("lista_ids").size());
        List<?> recents = MusicDatabase.getInstance(context).getRecentItems();
        assertEquals(1, recents.size());
        // The recent's type is saved as the decimal text of the Genre ordinal, not as the enum
        // name.
        assertEquals(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()), ((Map) recents.get(0)).get("TYPE"));
    }

    @Test
    public void playAllPlaysEveryGenreWithoutARecentWithNoId() {
        Activity a = Lists.section(ViewType.Generos);
        genres(a);
        a.findViewById(R.id.activity_open_pd_fragments_container_playcontinuo).performClick();
        Intent player = Lists.nextStarted(a);
        // All three installed songs are sent, one list across every genre.
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        for (Object recent : MusicDatabase.getInstance(context).getRecentItems()) {
            // The recent itself is the failure message, so a failing run shows which entry lacked
            // an ID.
            assertTrue(recent.toString(), ((Map) recent).get("ID") != null);
        }
    }
}
