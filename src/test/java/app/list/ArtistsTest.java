/*
 * Robolectric tests for the artist section, each run against a cleared database and three
 * generated songs from the host media helpers. Each test opens the section through Lists.section
 * and reads the artist list through artists(). The tests check the list order before and after
 * InverseForArtist is saved, the albums screen a tap starts with the artist's name and id, the ids
 * and start position that play-all and shuffle send to FullScreenPlayerActivity, and that an image
 * picked from the gallery through the row menu is stored as the artist's picture file.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Artists tab: artists sorted as saved; a tap opens the artist's albums; play all and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class ArtistsTest {
    /**
     * JUnit gives each test a new folder, and generated songs and the gallery picture both go
     * there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forget();
        HostMedia.install(MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav", "c.wav"));
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    private RecyclerView artists(Activity a) {
        // Each new section activity is read through this one helper, so every call uses the same
        // list index.
        return Lists.list(a, 2);
    }

    @Test
    public void artistsAreListedAsSavedAndATapOpensTheirAlbums() {
        Activity a = Lists.section(ViewType.Artistas);
        RecyclerView rv = artists(a);
        // With no saved setting, Ann comes before Bob.
        assertEquals(List.of("Ann", "Bob"), Lists.column(rv, R.id.fragment_artistas_card_view_nome_artista));

        Lists.row(rv, R.id.fragment_artistas_card_view_nome_artista, "Bob").performClick();
        Intent next = Lists.nextStarted(a);
        assertEquals(tabAlbunsAsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bob", next.getCharSequenceExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name()).toString());
        // Alongside the name, the albums screen gets a non-empty artist id as a string extra.
        assertTrue(next.getStringExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name()).length() > 0);

        MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.InverseForArtist, "true");
        rv = artists(Lists.section(ViewType.Artistas));
        // A new section activity is opened because the earlier list was built before the setting
        // was saved.
        assertEquals(List.of("Bob", "Ann"), Lists.column(rv, R.id.fragment_artistas_card_view_nome_artista));
    }

    @Test
    public void playAllAndShuffleGiveThePlayerEverySong() {
        Activity a = Lists.section(ViewType.Artistas);
        RecyclerView rv = artists(a);
        a.findViewById(R.id.activity_open_pd_fragments_container_playcontinuo).performClick();
        Intent player = Lists.nextStarted(a);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Play-all sends all three installed songs and starts at position 0.
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        assertEquals(0, player.getIntExtra("position_clicked", -1));

        // The shuffle click is made only after the adapter's lastClickTime is back to 0. The test
        // treats that as the end of the first action and waits for it.
        Lists.waitFor(() -> ((ArtistAdapter) rv.getAdapter()).lastClickTime == 0, "the end of the first action");
        a.findViewById(R.id.activity_open_pd_fragments_container_shuffle).performClick();
        player = Lists.nextStarted(a);
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        // Shuffle also sends all three ids, but starts at position 1 and sets
        // LigarShuffleNovaLista.
        assertEquals(1, player.getIntExtra("position_clicked", -1));
        assertTrue(player.getBooleanExtra("LigarShuffleNovaLista", false));
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheArtistsImage() throws Exception {
        File png = tmp.newFile("photo.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // This writes a 4 by 4 PNG for the media scanner to index as a picture.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri[] picture = new Uri[1];
        // The scan callback stores the content uri in a one-slot array, because a lambda cannot
        // assign a local variable.
        MediaScannerConnection.scanFile(context, new String[]{png.getPath()}, null, (path, uri) -> picture[0] = uri);
        // Access to READ_MEDIA_IMAGES is granted up front, so reading the gallery is not blocked
        // by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        Activity a = Lists.section(ViewType.Artistas);
        RecyclerView rv = artists(a);
        View row = Lists.row(rv, R.id.fragment_artistas_card_view_nome_artista, "Bob");
        // The artist id comes from the tag on the name view, and the stored file is named from
        // that id.
        String artistId = row.findViewById(R.id.fragment_artistas_card_view_nome_artista).getTag().toString();
        row.findViewById(R.id.fragment_artistas_card_view_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never really tapped, so the edit-image item is sent straight to the
        // recorded listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_file_edit_img));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_picker_from_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The gallery's answer is delivered as the result of the pick the app started, carrying
        // the scanned picture's uri.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture[0]));

        File art = new File(a.getExternalFilesDir(null), "ART_HD_" + artistId);
        // The file is written after the result arrives, so the test polls until it exists under
        // ART_HD_ plus the id.
        Lists.waitFor(art::isFile, "the artist's image stored");
    }
}
