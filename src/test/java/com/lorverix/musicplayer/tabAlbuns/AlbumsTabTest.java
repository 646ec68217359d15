/*
 * Checks the Albums tab under Robolectric on a tall 360x1280 dp configuration. setUp resets the
 * database with FreshDatabase.forget, writes three WAV files into a temporary Music folder with
 * MakeAudio.songs and installs them as the device's media through HostMedia. The test opens the
 * Albums section, reads the album-name column, selects two albums, adds them to a playlist and
 * reads the favourites back from MusicDatabase.
 */
package com.lorverix.musicplayer.tabAlbuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Albums tab: every album sorted as saved; several selected go to a playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AlbumsTabTest {
    /**
     * A fresh temporary folder per test, deleted afterwards, holds the generated audio files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forget();
        HostMedia.install(MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav", "d.wav"));
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    @Test
    public void albumsAreListedAsSavedAndSelectedOnesGoToAPlaylist() {
        Activity a = Lists.section(ViewType.Albuns);
        // Asks for the list with 3 rows, one per installed file's album.
        RecyclerView rv = Lists.list(a, 3);
        assertEquals(List.of("First", "Second", "Third"), Lists.column(rv, R.id.fragment_albuns_card_view_album_name));

        // The long click starts selection mode on First; the plain click then adds Third to the
        // selection.
        Lists.row(rv, R.id.fragment_albuns_card_view_album_name, "First").performLongClick();
        Lists.row(rv, R.id.fragment_albuns_card_view_album_name, "Third").performClick();
        AlbumsAdapter adapter = (AlbumsAdapter) rv.getAdapter();
        // A non-null actionMode shows that selection mode really started before its menu is used.
        assertNotNull(adapter.actionMode);
        adapter.actionMode.getMenu().performIdentifierAction(R.id.menu_options_multi_select_action_bar_addplaylist, 0);
        // The playlist picker opens asynchronously, so the test blocks until an AlertDialog is
        // showing.
        Lists.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "the playlist picker");
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.playlist_select_dialog_listview);
        // the favourites, the only playlist
        choices.performItemClick(null, 0, 0);
        Set<Object> saved = new HashSet<>(MusicDatabase.getInstance(context).getPlaylistSongIds(MusicDatabase.FAVORITES_ID, false));
        // First and Third hold one song each, Alpha and Delta; sets are compared so the order in
        // which they were saved does not matter.
        assertEquals(Set.of(Lists.idOf("Alpha"), Lists.idOf("Delta")), saved);
    }
}
