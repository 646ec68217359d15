/*
 * Tests deletion of one indexed WAV. delete() builds a MediaFileDeleter with the song's id and
 * checks that an IntentSender request was started. The request code must come from
 * nextDeleteRequestCode and lie in 43001 to 44000, and the ids must be kept as pending.
 * HostMedia.answerLastRequest then answers the request: yes removes both the file and its media
 * store row, and no keeps both. The two-argument constructor only asks for confirmation, reports
 * the answer through DeleteCallback, and on the negative button deletes nothing.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** "Delete from device" from a song row's menu: the phone's delete request, answered by the user. */
@RunWith(RobolectricTestRunner.class)
public class MediaFileDeleterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private File song;
    private long id;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File music = tmp.newFolder("Music");
        song = MakeAudio.write(new File(music, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        HostMedia.install(music);
        id = Lists.idOf(song);
    }

    /**
     * Counts every audio row in the media store; only one file is indexed, so the result is 1 or
     * 0.
     */
    private int rows() {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** As PlayingListAdapter's delete does on Android 11 and later: the ids go to the phone's request. */
    private void delete() {
        ArrayList<Long> ids = new ArrayList<>(List.of(id));
        // The system request is started inside the constructor, so it can be read back on the next
        // line with no looper idle.
        new MediaFileDeleter(activity, activity, null, null, false, false, null, ids);
        int code = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // the host tells its result by this code and finds the ids again
        assertEquals(MediaFileDeleter.nextDeleteRequestCode(false, null), code);
        assertTrue(code > 43000 && code <= 44000);
        assertEquals(ids, MediaFileDeleter.getPendingDeletes());
    }

    @Test
    public void allowedRequestDeletesTheFileAndItsRow() {
        delete();
        HostMedia.answerLastRequest(activity, true);
        assertFalse(song.exists());
        assertEquals(0, rows());
    }

    @Test
    public void refusedRequestKeepsTheFile() {
        delete();
        HostMedia.answerLastRequest(activity, false);
        assertTrue(song.exists());
        assertEquals(1, rows());
    }

    @Test
    public void confirmationOnlyReportsTheAnswer() {
        List<Boolean> answers = new ArrayList<>();
        // Only onConfirmed is recorded; the deletion callbacks are left empty.
        DeleteCallback callback = new DeleteCallback() {
            @Override
            public void onConfirmed(boolean yes) {
                answers.add(yes);
            }

            @Override
            public void onDeleted(String path) {
            }

            @Override
            public void onFailed(String path) {
            }

            @Override
            public void onSkipped(String path) {
            }
        };
        // This form shows an app dialog rather than the phone's request, so the answer comes from
        // its buttons.
        new MediaFileDeleter(activity, callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), answers);
        assertTrue(song.exists());
    }
}
