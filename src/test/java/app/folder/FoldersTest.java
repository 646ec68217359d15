/*
 * Builds the Folders section of the main screen over songs generated in a temporary Music folder
 * with a Rock subfolder, registered through HostMedia. It works the screen through the host
 * helpers in Lists. The tests cover folder names and song counts in the saved order and in
 * reverse, and a tap opening the folder's song list. They also cover multi-select sending ids to
 * the queue and the row menu's play command going to the service with no activity started. The
 * last two are the camera path that stores a folder image, and the fast scroller.
 * FreshDatabase.forget() runs before and after each test, so saved settings and images do not leak
 * between tests.
 */
package app.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;

import org.greenrobot.eventbus.EventBus;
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
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.Commands;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The Folders tab: each folder holding songs, sorted as saved; tap, multi-select and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    /**
     * Music holds a.wav and b.wav; its subfolder Rock holds c.wav.
     */
    private File music, rock;
    /**
     * Collects commands posted on the default EventBus between its registration in setUp and
     * tearDown.
     */
    private final Commands bus = new Commands();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forget();
        music = MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav", "Rock/c.wav");
        rock = new File(music, "Rock");
        HostMedia.install(music);
        EventBus.getDefault().register(bus);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(bus);
        FreshDatabase.forget();
    }

    private List<String> names(RecyclerView rv) {
        return Lists.column(rv, R.id.fragment_tab_pastas_nome_pasta);
    }

    @Test
    public void foldersAreListedAsSavedAndATapOpensTheFoldersSongs() {
        Activity a = Lists.section(ViewType.Pastas);
        RecyclerView rv = Lists.list(a, 2);
        assertEquals(List.of("Music", "Rock"), names(rv));
        // Music's own two songs and Rock's one; counts() keeps only the digits of each count
        // label.
        assertEquals(List.of("2", "1"), counts(rv));

        Lists.row(rv, R.id.fragment_tab_pastas_nome_pasta, "Rock").performClick();
        Intent next = Lists.nextStarted(a);
        assertEquals(tabMusicasAsActivity.class.getName(), next.getComponent().getClassName());
        // The folder's full path travels under the enum constant's name.
        assertEquals(rock.getPath(), next.getStringExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name()));

        // the inverse order the sort menu saves
        MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.InverseForFolder, "true");
        // The section is rebuilt so the changed setting is read again.
        rv = Lists.list(Lists.section(ViewType.Pastas), 2);
        assertEquals(List.of("Rock", "Music"), names(rv));
    }

    private List<String> counts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Strips every non-digit so the check does not hang on the label's wording: a label such
        // as "2 songs" gives "2".
        for (String s : Lists.column(rv, R.id.fragment_tab_pastas_qtde_musicas)) out.add(s.replaceAll("\\D", ""));
        return out;
    }

    @Test
    public void selectedFoldersGoToTheQueue() {
        Activity a = Lists.section(ViewType.Pastas);
        RecyclerView rv = Lists.list(a, 2);
        // A long click starts selection with Music; a plain click while selecting adds Rock.
        Lists.row(rv, R.id.fragment_tab_pastas_nome_pasta, "Music").performLongClick();
        Lists.row(rv, R.id.fragment_tab_pastas_nome_pasta, "Rock").performClick();
        FolderAdapter adapter = (FolderAdapter) rv.getAdapter();
        assertNotNull(adapter.actionMode);
        // Fires the add-to-queue action as a tap in the selection bar would.
        adapter.actionMode.getMenu().performIdentifierAction(R.id.menu_options_multi_select_action_bar_addqueue, 0);
        Lists.waitFor(() -> !bus.commands.isEmpty(), "the queue command");
        PlaybackCommand c = bus.commands.get(0);
        assertEquals(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, c.action);
        // Music's two songs plus Rock's one make 3 ids.
        assertEquals(3, c.intent.getStringArrayListExtra("lista_ids").size());
    }

    @Test
    public void rowMenuPlaysTheFolderWithoutOpeningThePlayer() {
        Activity a = Lists.section(ViewType.Pastas);
        RecyclerView rv = Lists.list(a, 2);
        View row = Lists.row(rv, R.id.fragment_tab_pastas_nome_pasta, "Rock");
        row.findViewById(R.id.fragment_tab_pastas_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_file_play));
        Intent service = Lists.serviceCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist.toString());
        // Rock holds one song, so one id is sent.
        assertEquals(1, service.getStringArrayListExtra("lista_ids").size());
        // Playing from the row menu must not start the player screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void rowMenuPlaysEveryFileOfAFolderThatItsSubfolderSplits() throws Exception {
        // by path, a_live/d.wav comes between a.wav and b.wav, so Music's files come in two runs
        HostMedia.install(MakeAudio.songs(music, "a_live/d.wav"));
        RecyclerView rv = Lists.list(Lists.section(ViewType.Pastas), 2);
        Lists.row(rv, R.id.fragment_tab_pastas_nome_pasta, "Music").findViewById(R.id.fragment_tab_pastas_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_file_play));
        Intent service = Lists.serviceCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist.toString());
        // Two ids: both of Music's own files, across the split, and not the subfolder's d.wav.
        assertEquals(2, service.getStringArrayListExtra("lista_ids").size());
    }

    @Test
    public void aPhotoTakenForAFolderBecomesItsImage() throws Exception {
        Activity a = Lists.section(ViewType.Pastas);
        RecyclerView rv = Lists.list(a, 2);
        Lists.row(rv, R.id.fragment_tab_pastas_nome_pasta, "Rock").findViewById(R.id.fragment_tab_pastas_options_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_file_edit_img));
        // Choosing the camera in the image picker starts an activity for result with an output
        // URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_picker_from_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // the camera app writes its photo where it was asked to
        try (OutputStream photo = a.getContentResolver().openOutputStream((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.write(Files.readAllBytes(png().toPath()));
        }
        // RESULT_OK is delivered with the capture intent, so the screen takes the photo written to
        // the output URI.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The image is saved in the background, so the test waits until getAlbumData for Rock's
        // path is non-null.
        Lists.waitFor(() -> MusicDatabase.getInstance(context).getAlbumData(rock.getPath()) != null, "the folder's image saved");
        // The "ART" entry is a file path and must name a file that exists.
        File art = new File((String) MusicDatabase.getInstance(context).getAlbumData(rock.getPath()).get("ART"));
        assertTrue(art.isFile());
    }

    private File png() throws Exception {
        File f = tmp.newFile("photo.png");
        // A 4×4 bitmap is enough to produce a valid PNG.
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void draggingTheFastScrollerShowsTheFolderLetterAndScrolls() {
        Activity a = Lists.section(ViewType.Pastas);
        RecyclerView rv = Lists.list(a, 2);
        View scroller = a.findViewById(R.id.activity_main_recycler_view_base_fastscroller);
        View handle = scroller.findViewById(R.id.fastscroller_handle);
        // Pressing one pixel above the scroller's bottom, over the handle, aims at the end of the
        // list.
        float x = handle.getX() + 1, bottom = scroller.getHeight() - 1;
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bottom, 0));
        TextView bubble = scroller.findViewById(R.id.fastscroller_bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The end of the list is Rock, so the bubble shows "R".
        assertEquals("R", bubble.getText().toString());
        Lists.layout(a);
        // After layout the last visible position is 1, Rock's row.
        assertEquals(1, ((androidx.recyclerview.widget.LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bottom, 0));
        // Lifting the finger hides the bubble again.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }
}
