/*
 * Drives the playlist dialogs in a Robolectric activity against the MusicDatabase singleton, with
 * FreshDatabase.forget() run before and after each test. Each test builds a dialog with the two
 * song ids and a callback that increments saved. It uses shown() to pump the main looper and take
 * the newest dialog, and typeAndOk() to enter a name and press OK. It then checks the database,
 * the toast, any follow-up dialog and the counter. A count of 1 means the save path ran to the
 * callback; 0 means the dialog stopped at a warning or a prompt.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** "Add to playlist" from a list row's menu: the picker, the new-playlist dialog and its overwrite prompt. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogsTest {
    private AppCompatActivity activity;
    private MusicDatabase db;
    /**
     * The ids "11" then "12" are compared as a whole list with getPlaylistSongIds, so both the
     * content and the order must come back unchanged.
     */
    private final ArrayList<String> songs = new ArrayList<>(Arrays.asList("11", "12"));
    /**
     * Counts completion callbacks; JUnit builds a new instance per test, so it starts at 0 each
     * time.
     */
    private int saved;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance below, so the database this test gets is the one forget() leaves
        // rather than the previous test's.
        FreshDatabase.forget();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        db = MusicDatabase.getInstance(activity.getApplicationContext());
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /**
     * Dialogs are shown through the main looper, so idling first makes pending ones appear; the
     * result is whatever dialog is newest, which may be a follow-up warning rather than the one
     * just opened.
     */
    private AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets any dialog, toast or save the click posts happen before the
     * caller checks.
     */
    private void typeAndOk(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.input_dialog_templade_edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickerAddsTheSongsToTheTappedPlaylist() {
        long road = db.createPlaylist("Road");
        new PlaylistPickerDialog(activity, songs, () -> saved++);
        AlertDialog picker = shown();
        ListView list = picker.findViewById(R.id.playlist_select_dialog_listview);
        int row = -1;
        // Searches the adapter for the row whose item is "Road" instead of assuming a position,
        // since the picker may list other rows before it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("Road".equals(list.getAdapter().getItem(i))) row = i;
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();

        // createPlaylist returns a long while getPlaylistSongIds takes an int, hence the cast.
        assertEquals(songs, db.getPlaylistSongIds((int) road, false));
        assertEquals(activity.getString(R.string.msg_sucesso_enqueue), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved);
    }

    @Test
    public void createNewFromThePickerSavesTheTrimmedNameWithTheSongs() {
        new PlaylistPickerDialog(activity, songs, () -> saved++);
        // The picker's positive button leads to the new-playlist dialog, which the next shown()
        // returns.
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name has surrounding spaces, so finding plain "Night" below proves it was trimmed.
        typeAndOk(shown(), "  Night  ");

        String id = db.checkPlaylistName("Night");
        assertNotNull(id);
        assertEquals(songs, db.getPlaylistSongIds(Integer.parseInt(id), false));
        assertEquals(1, saved);
    }

    @Test
    public void blankNameOnlyWarns() {
        new NewPlaylistDialog(activity, songs, () -> saved++);
        AlertDialog dialog = shown();
        typeAndOk(dialog, "   ");
        AlertDialog warning = shown();
        // A different dialog must have replaced the input one; its text sits in the standard
        // AlertDialog message view.
        assertTrue(warning != dialog);
        assertEquals(activity.getString(R.string.dialog_Empty_Name), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, saved);
    }

    @Test
    public void usedNameAsksAndYesOverwrites() {
        long old = db.createPlaylist("Road");
        db.addTracksToPlaylist(String.valueOf(old), new ArrayList<>(Arrays.asList("1")));
        new NewPlaylistDialog(activity, songs, () -> saved++);
        // "Road" already exists holding track "1", so OK must ask first; saved stays 0 until yes
        // is pressed.
        typeAndOk(shown(), "Road");
        AlertDialog ask = shown();
        assertEquals(0, saved);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String id = db.checkPlaylistName("Road");
        assertEquals(songs, db.getPlaylistSongIds(Integer.parseInt(id), false));
        // The id found by name now holds the new songs and the old id holds none; this holds
        // whether the old playlist was emptied or replaced by a new one.
        assertEquals(0, db.getPlaylistSongIds((int) old, false).size());
        assertEquals(1, saved);
    }

    @Test
    public void theFavouritesNameIsOnlyRefused() {
        new NewPlaylistDialog(activity, songs, () -> saved++);
        typeAndOk(shown(), activity.getString(R.string.favorite));
        AlertDialog notice = shown();
        assertEquals(activity.getString(R.string.dialog_Used_Playlist_Name), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Only the dismiss path is left, and the favourites list must stay empty.
        assertEquals(android.view.View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility()); // no overwrite offered
        assertEquals(0, saved);
        assertEquals(0, db.getPlaylistSongIds(MusicDatabase.FAVORITES_ID, false).size());
    }

    @Test
    public void nameIsCutAtFifteenCharacters() {
        // Null songs and callback: the dialog must still create the playlist.
        new NewPlaylistDialog(activity, null, null);
        typeAndOk(shown(), "A very long playlist name");
        // The first fifteen characters of "A very long playlist name" are "A very long pla" (A,
        // space, very, space, long, space, pla = 1+1+4+1+4+1+3).
        assertNotNull(db.checkPlaylistName("A very long pla"));
        assertNull(db.checkPlaylistName("A very long playlist name"));
    }
}
