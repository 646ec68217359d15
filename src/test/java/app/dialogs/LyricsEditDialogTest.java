/*
 * Tests the lyrics dialog on an indexed WAV that has no lyrics tag. setUp drops the MusicDatabase
 * singleton so no purchase carries over, and RemoteConfig.regionFlag is reset to false before and
 * after each test. With no premium and the flag off, the text box stays disabled and the neutral
 * button shows the premium offer. With the flag on, the neutral button enables editing instead.
 * Saving goes through the phone's write request: the test answers yes, calls saveTags as the
 * player would, waits for the result toast, and reads the lyrics back from the file and from a
 * reopened dialog.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.musicplayer.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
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
import java.nio.file.Files;

import app.billing.RemoteConfig;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The full player's "lyrics": shown to everyone, edited with premium (or where the region switch allows). */
@RunWith(RobolectricTestRunner.class)
public class LyricsEditDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private File song;
    private long id;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.forget(); // no purchase from an earlier test
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File music = tmp.newFolder("Music");
        song = MakeAudio.write(new File(music, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        HostMedia.install(music);
        id = Lists.idOf(song);
        // Reset in both setUp and tearDown because it is a static field shared by every test.
        RemoteConfig.regionFlag = false;
    }

    @After
    public void tearDown() {
        RemoteConfig.regionFlag = false;
    }

    /** As the full player's cover menu opens it. */
    private AlertDialog open(LyricsEditDialog[] editor) {
        editor[0] = new LyricsEditDialog(activity, song.getPath(), "Morning Tone", null, id);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void editingStaysLockedWithoutPremium() {
        AlertDialog dialog = open(new LyricsEditDialog[1]);
        EditText lyrics = dialog.findViewById(R.id.dialog_lyrics_letra);
        // With no lyrics, the box shows the "no lyric" text rather than an empty string.
        assertEquals(activity.getString(R.string.dialog_no_lyric), lyrics.getText().toString());
        assertFalse(lyrics.isEnabled());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens a second dialog, the premium offer, instead of enabling the
        // box.
        assertNotSame(dialog, offer);
        assertEquals(activity.getString(R.string.msg_premium_feature), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertFalse(lyrics.isEnabled());
    }

    @Test
    public void anUnreadableFileShowsNoLyricsRatherThanItsPath() throws Exception {
        // Points the dialog at a file that holds plain text rather than audio, so reading its tag
        // cannot succeed.
        song = tmp.newFile("broken.mp3");
        Files.write(song.toPath(), "not audio".getBytes());
        AlertDialog dialog = open(new LyricsEditDialog[1]);
        assertEquals(activity.getString(R.string.dialog_no_lyric), ((EditText) dialog.findViewById(R.id.dialog_lyrics_letra)).getText().toString());
    }

    @Test
    public void whereTheRegionSwitchAllowsItTheLyricsAreWrittenToTheFile() throws Exception {
        RemoteConfig.regionFlag = true;
        LyricsEditDialog[] editor = new LyricsEditDialog[1];
        AlertDialog dialog = open(editor);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText lyrics = dialog.findViewById(R.id.dialog_lyrics_letra);
        assertTrue(lyrics.isEnabled());
        // Once editing is enabled the placeholder text is gone, leaving an empty box to type into.
        assertEquals("", lyrics.getText().toString());
        lyrics.setText("la la la\n");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the phone's write request; on yes the full player calls saveTags()
        assertEquals(MediaFileDeleter.EditType.EditLyric, MediaFileDeleter.getEditType());
        HostMedia.answerLastRequest(activity, true);
        editor[0].saveTags();
        String done = activity.getString(R.string.msg_no_sucesso_edit_Metadata);
        // Saving reports through a toast, so the test polls up to 100 times, 50 ms apart, draining
        // the looper until that text appears.
        for (int i = 0; i < 100 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // The trailing newline that was typed is not in the stored tag.
        assertEquals("la la la", AudioFileIO.read(song).getTag().getFirst(FieldKey.LYRICS));

        // and read back next time
        dialog = open(editor);
        assertEquals("la la la", ((EditText) dialog.findViewById(R.id.dialog_lyrics_letra)).getText().toString());
    }
}
