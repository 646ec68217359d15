package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Artists tab: artists sorted as saved; a tap opens the artist's albums; play all and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class ArtistsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetDatabase();
        File music = tmp.newFolder("Music");
        MakeAudio.write(new File(music, "a.wav"), "Alpha", "Ann", "First", "Jazz", 1, 2);
        MakeAudio.write(new File(music, "b.wav"), "Beta", "Bob", "Second", "Rock", 1, 2);
        MakeAudio.write(new File(music, "c.wav"), "Gamma", "Bob", "Second", "Rock", 2, 2);
        HostMedia.install(music);
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
    }

    private static void resetDatabase() throws Exception {
        Field instance = MusicDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        MusicDatabase old = (MusicDatabase) instance.get(null);
        if (old != null) old.close();
        instance.set(null, null);
    }

    private RecyclerView artists(Activity a) {
        return Lists.list(a, R.id.activity_main_recycler_view_base_recyclerViewLayout, 2);
    }

    @Test
    public void artistsAreListedAsSavedAndATapOpensTheirAlbums() {
        Activity a = Lists.section(ViewType.Artistas);
        RecyclerView rv = artists(a);
        assertEquals(List.of("Ann", "Bob"), Lists.column(rv, R.id.fragment_artistas_card_view_nome_artista));

        Lists.row(rv, R.id.fragment_artistas_card_view_nome_artista, "Bob").performClick();
        Intent next = Lists.nextStarted(a);
        assertEquals(tabAlbunsAsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bob", next.getCharSequenceExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name()).toString());
        assertTrue(next.getStringExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name()).length() > 0);

        MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.InverseForArtist, "true");
        rv = artists(Lists.section(ViewType.Artistas));
        assertEquals(List.of("Bob", "Ann"), Lists.column(rv, R.id.fragment_artistas_card_view_nome_artista));
    }

    @Test
    public void playAllAndShuffleGiveThePlayerEverySong() {
        Activity a = Lists.section(ViewType.Artistas);
        RecyclerView rv = artists(a);
        a.findViewById(R.id.activity_open_pd_fragments_container_playcontinuo).performClick();
        Intent player = Lists.nextStarted(a);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        assertEquals(0, player.getIntExtra("position_clicked", -1));

        Lists.waitFor(() -> ((ArtistAdapter) rv.getAdapter()).lastClickTime == 0, "the end of the first action");
        a.findViewById(R.id.activity_open_pd_fragments_container_shuffle).performClick();
        player = Lists.nextStarted(a);
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        assertEquals(1, player.getIntExtra("position_clicked", -1));
        assertTrue(player.getBooleanExtra("LigarShuffleNovaLista", false));
    }
}
