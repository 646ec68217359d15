/*
 * Tests MediaLibraryScanner against Robolectric's MediaStore. Each test starts with a.wav and
 * b.wav under external storage's Music folder, both already indexed, then changes files, runs a
 * scan and reads back the indexed titles. The scan helper starts a scan with the shared callback
 * and waits for both the callback count to rise and the static isScanning flag to drop. That flag
 * is static and outlives a test, so setUp and tearDown both clear it. The update and rebuild modes
 * are checked against new, deleted, hidden and .nomedia entries, and the silent mode against
 * running with no callback.
 */
package mediascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static host.Lists.waitFor;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.global.database.MusicDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.MakeAudio;

/** The media scan: the phone's storage walked and compared with the MediaStore, the differences rescanned. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryScannerTest {
    private Activity activity;
    private File music;
    /**
     * Counts callback calls over the whole test; scan compares with the value before its own call,
     * so each wait sees only the end of its own scan.
     */
    private int finished;
    private MediaLibraryScanner.ScanCallback callback = () -> finished++; // held here: the scanner keeps it weakly

    @Before
    public void setUp() throws Exception {
        MediaLibraryScanner.isScanning = false; // a scan an earlier test's screen started is not this one's
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        MakeAudio.write(new File(music, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        MakeAudio.write(new File(music, "b.wav"), "Second Wave", "The Sines", "First Light", "Ambient", 2, 2);
        HostMedia.install(music); // both already indexed
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        MediaLibraryScanner.isScanning = false;
        FreshDatabase.forget();
    }

    /**
     * Titles come back ordered by TITLE, so assertions can compare fixed lists: after a.wav is
     * deleted and c.wav added, "Low Hum" comes before "Second Wave".
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, null, null, MediaStore.Audio.Media.TITLE)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private void scan(MediaLibraryScanner.ScanMode mode) {
        int before = finished;
        MediaLibraryScanner.getInstance().scan(activity, mode, callback, -1, -1);
        // The flag alone would already be false before the scan begins, because setUp clears it,
        // so the count must also have grown.
        waitFor(() -> finished > before && !MediaLibraryScanner.isScanning);
    }

    @Test
    public void updateIndexesNewFilesAndDropsDeletedOnes() throws Exception {
        // The new file sits in a subfolder, so the walk has to descend into folders to find it.
        MakeAudio.write(new File(music, "Albums/c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        assertTrue(new File(music, "a.wav").delete());

        scan(MediaLibraryScanner.ScanMode.UpdateAndShow);

        assertEquals(List.of("Low Hum", "Second Wave"), titles());
        MusicDatabase db = MusicDatabase.getInstance(activity);
        // The UpdateScan setting holds a time in milliseconds; it must fall within the last
        // minute, that is, it was written by this scan.
        assertTrue(Long.parseLong(db.getSetting(MusicDatabase.SettingKey.UpdateScan)) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void anUpdateDropsADeletedSongEvenWithNoNewFiles() {
        // Only a deletion here, so the update must drop the stale entry even though it finds
        // nothing new to index.
        assertTrue(new File(music, "a.wav").delete());

        scan(MediaLibraryScanner.ScanMode.UpdateAndShow);

        assertEquals(List.of("Second Wave"), titles());
    }

    @Test
    public void anUpdateWithNothingChangedStillReportsTheEnd() {
        // scan returns only once the callback has raised finished, so reaching these assertions
        // shows the end is reported when no file changed.
        scan(MediaLibraryScanner.ScanMode.UpdateAndShow);
        assertEquals(List.of("Morning Tone", "Second Wave"), titles());
    }

    @Test
    public void rebuildSkipsHiddenAndNoMediaFolders() throws Exception {
        // Voice is a plain subfolder and must be indexed. Ringtones gets a .nomedia file and
        // .trash is hidden by its leading dot, so "Ring" and "Gone" must not appear in the list
        // below.
        MakeAudio.write(new File(music, "Voice/c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        MakeAudio.write(new File(music, "Ringtones/d.wav"), "Ring", "Square Root", "Tones", "Electronic", 3, 1);
        assertTrue(new File(music, "Ringtones/.nomedia").createNewFile());
        MakeAudio.write(new File(music, ".trash/e.wav"), "Gone", "Square Root", "Bin", "Electronic", 4, 1);

        scan(MediaLibraryScanner.ScanMode.RebuildAndShow);

        assertEquals(List.of("Low Hum", "Morning Tone", "Second Wave"), titles());
        assertFalse(MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.CompleteScan).isEmpty());
    }

    @Test
    public void aSilentScanIndexesWithoutACallback() throws Exception {
        MakeAudio.write(new File(music, "c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        // With a null callback finished cannot move, so the wait is on the new title instead. The
        // final assertion then shows that the shared callback was never called.
        MediaLibraryScanner.getInstance().scan(activity, MediaLibraryScanner.ScanMode.SilenceRebuild, null, -1, -1);
        waitFor(() -> titles().contains("Low Hum") && !MediaLibraryScanner.isScanning);
        assertEquals(0, finished);
    }
}
