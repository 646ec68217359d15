/*
 * Opens the share dialog for a generated WAV, taps one of its entries and unwraps the
 * ACTION_CHOOSER intent the activity started to see what is sent. share() does the opening,
 * tapping and chooser checks. readShared() checks the file entry's stream: audio type, read grant
 * and the app's provider authority. It also checks that the bytes read back through the content
 * resolver match the file's length.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.musicplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

import host.MakeAudio;

/** "Share" from a song row's menu or the full player: the app, the song's name or the song file. */
@RunWith(RobolectricTestRunner.class)
public class SharePickerDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private File song;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The title and artist written into the file are the same ones handed to the dialog in
        // share().
        song = MakeAudio.write(new File(Environment.getExternalStorageDirectory(), "Music/a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
    }

    /** Opens the dialog as a song row does, taps an entry and returns the intent inside the chooser. */
    private Intent share(int entry) {
        return share(entry, song);
    }

    private Intent share(int entry, File song) {
        // Path, title and artist are passed as a song row passes them; the title and artist are
        // what the name entry sends.
        new SharePickerDialog(activity, song.getPath(), "Morning Tone", "The Sines");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(entry)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an entry must close the dialog before the chooser is started.
        assertTrue(!dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesTheAppLink() {
        Intent send = share(R.id.dialog_share_picker_shareapp);
        assertEquals("text/plain", send.getType());
        // The shared text must end in "id=" followed by this app's package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));
    }

    @Test
    public void sharesTheSongName() {
        Intent send = share(R.id.dialog_share_picker_share_name_music);
        // The leading space shows the text has something before "title - artist".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" Morning Tone - The Sines"));
    }

    @Test
    public void sharesTheSongFileThroughTheAppsFileProvider() throws Exception {
        assertEquals(song.length(), readShared(share(R.id.dialog_share_picker_share_music_file)));
    }

    @Test
    public void sharesASongFromTheSdCardToo() throws Exception {
        // a removable card is outside the phone's shared storage (here: outside the emulated one)
        File card = MakeAudio.write(tmp.newFile("b.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        // TemporaryFolder is outside Environment.getExternalStorageDirectory(), so the provider
        // must still serve a path from elsewhere.
        assertEquals(card.length(), readShared(share(R.id.dialog_share_picker_share_music_file, card)));
    }

    private long readShared(Intent send) throws Exception {
        assertEquals("audio/*", send.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorverix.musicplayer.provider", uri.getAuthority());
        // the receiving app reads the very file
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertNotNull(in);
            // Returns the byte count so callers compare it with File.length(), which proves the
            // whole file is served.
            return in.readAllBytes().length;
        }
    }
}
