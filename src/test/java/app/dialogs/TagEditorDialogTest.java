/*
 * Runs the tag editor dialog on a generated WAV that HostMedia registers in the MediaStore. A
 * Player subscriber on the default EventBus collects each PlaybackCommand posted. The first test
 * edits the title, answers the write request the dialog launched and calls save() itself. Once a
 * command arrives it checks the file tag through jaudiotagger, the MediaStore row, the caller's
 * row map and the command's extras. The second test gives the dialog a three-byte file it cannot
 * read and checks that nothing is requested or written.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.billing.RemoteConfig;
import host.HostMedia;
import host.MakeAudio;

/** "Edit tags" from a song row's menu: the file's tags and its MediaStore row, after the phone's write request. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private File song;
    private long id;
    /**
     * The default EventBus is process-wide, so this subscriber is registered in setUp and removed
     * in tearDown to keep one test's commands out of another's list.
     */
    private final Player player = new Player();

    /** What the playback service and the player screens hear. */
    public static class Player {
        final List<PlaybackCommand> heard = new ArrayList<>();

        @Subscribe
        public void onCommand(PlaybackCommand command) {
            heard.add(command);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File music = tmp.newFolder("Music");
        song = MakeAudio.write(new File(music, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        // Registers the folder's files so column() can find the song's row by its path.
        HostMedia.install(music);
        // The song's MediaStore _id, which the dialog receives.
        id = column("_id", Long.class);
        EventBus.getDefault().register(player);
        RemoteConfig.rule54 = 1; // the default: the write runs behind a progress dialog
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(player);
    }

    /**
     * Reads one column of the row whose _data is the song's path, as a Long or a String; the row
     * must exist, since moveToFirst's result is not checked.
     */
    private <T> T column(String name, Class<T> type) {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{name},
                "_data = ?", new String[]{song.getPath()}, null);
        c.moveToFirst();
        Object v = type == Long.class ? (Object) c.getLong(0) : c.getString(0);
        c.close();
        return type.cast(v);
    }

    /**
     * Polls up to 100 times at 50 ms each (about 5 s) and idles the main looper each round so
     * posted work runs; on timeout it returns quietly and the caller's asserts fail instead.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void editedTagsReachTheFileTheMediaStoreTheListAndThePlayer() throws Exception {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // One empty row map at index 0; the editor is expected to put the new title in it under
        // the TITLE key.
        rows.add(new HashMap<>());
        // as the songs tab's row menu opens it
        TagEditorDialog editor = new TagEditorDialog(activity, null, id, song.getPath(), rows, 0, 0,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, null, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.tag_edit_dialog_editNome);
        assertEquals("Morning Tone", title.getText().toString());
        assertEquals("The Sines", ((EditText) dialog.findViewById(R.id.tag_edit_dialog_editArtista)).getText().toString());
        // Surrounding spaces are typed; the file and the MediaStore must end up with "Evening
        // Tone", so the value is trimmed.
        title.setText(" Evening Tone ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the phone asks the user; on yes the host calls save()
        assertEquals(MediaFileDeleter.nextEditRequestCode(false, null, null), shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(MediaFileDeleter.EditType.EditTag, MediaFileDeleter.getEditType());
        // Answers yes to the system's write request; the test then does the host's part by calling
        // save() directly.
        HostMedia.answerLastRequest(activity, true);
        editor.save();
        // Waits for the first command as the sign the save has finished.
        waitFor(() -> !player.heard.isEmpty());

        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Evening Tone", tag.getFirst(FieldKey.TITLE));
        // The year, empty in the dialog, stays empty in the file.
        assertEquals("", tag.getFirst(FieldKey.YEAR));
        assertEquals("Evening Tone", column("title", String.class));
        assertEquals("Evening Tone", rows.get(0).get(MediaStore.Audio.Media.TITLE));
        PlaybackCommand update = player.heard.get(0);
        assertEquals(BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, update.action);
        // The update carries the song's path under "caminhoMusica" and the new title under "nome".
        assertEquals(song.getPath(), update.intent.getStringExtra("caminhoMusica"));
        assertEquals("Evening Tone", update.intent.getStringExtra("nome"));
    }

    @Test
    public void unreadableFileCannotBeSaved() throws Exception {
        File broken = new File(song.getParentFile(), "broken.mp3");
        // Three arbitrary bytes are no readable audio file, so reading its tags fails.
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        new TagEditorDialog(activity, null, id, broken.getPath(), null, 0, 0, null, null, null, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No tag could be read, so the name field starts empty.
        assertEquals("", ((EditText) dialog.findViewById(R.id.tag_edit_dialog_editNome)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.dialog_Impossible_Edit_Metadata), ShadowToast.getTextOfLatestToast());
        // No write request is made, and the real song keeps its title.
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() == null);
        assertEquals("Morning Tone", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
    }
}
