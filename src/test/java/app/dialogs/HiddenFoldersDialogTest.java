/*
 * Tests the hidden-folders item of the settings screen using two indexed WAV files, one under
 * Songs and one under WhatsApp Audio. The dialog is opened through the preference's own click
 * listener. listed() queries titles with the same exclusion filter the lists use. The
 * excluded-folders setting is reset to empty before and after each test, because AppPreferences is
 * a singleton. Saved entries are lower-cased, an entry that is too short is dropped, and a folder
 * name holding a quote must leave the query working.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorverix.musicplayer.preferences.PrefActivity;

import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.billing.AppPreferences;
import host.HostMedia;
import host.MakeAudio;

/** Settings, "hidden folders": the chosen folders leave the lists. */
@RunWith(RobolectricTestRunner.class)
public class HiddenFoldersDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PrefActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // Starts from no hidden folders, whatever an earlier test left in the singleton.
        AppPreferences.getInstance(activity).setExcludeFolders(new ArrayList<>());
        File music = tmp.newFolder("Music");
        MakeAudio.write(new File(music, "Songs/a.wav"), "Kept", "X", "Y", "Z", 1, 1);
        MakeAudio.write(new File(music, "WhatsApp Audio/b.wav"), "Voice Note", "X", "Y", "Z", 1, 1);
        HostMedia.install(music);
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance(activity).setExcludeFolders(new ArrayList<>()); // a singleton: the other lists show everything again
    }

    /**
     * Finds the PreferenceFragment shown in the content area and calls its btnHideFolder item's
     * click listener directly, then idles the looper so the dialog is shown.
     */
    private AlertDialog open() {
        // the settings screen's "hidden folders" item
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference item = settings.findPreference("btnHideFolder");
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The songs a list shows (RecentsAdapter's selection). */
    private List<String> listed() {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"},
                "is_music AND duration >= 0" + AppUtils.buildExcludeFilter(activity, false), null, "title");
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    @Test
    public void chosenFoldersLeaveTheListsAndAreShownNextTime() {
        assertEquals(List.of("Kept", "Voice Note"), listed());
        AlertDialog dialog = open();
        assertEquals(activity.getString(R.string.main_pref_hide_folder), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_hide_folders_option1)).setText("WhatsApp");
        ((EditText) dialog.findViewById(R.id.dialog_hide_folders_option2)).setText("ab"); // too short: dropped
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Kept"), listed());
        Set<String> saved = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("ExcludeFolders", null);
        // Only "whatsapp" is stored, because "WhatsApp" is saved lower-cased and "ab" is dropped.
        assertEquals(new TreeSet<>(List.of("whatsapp")), saved);
        // Reopening shows the saved folder in the first field and leaves the second field empty.
        dialog = open();
        assertEquals("whatsapp", ((EditText) dialog.findViewById(R.id.dialog_hide_folders_option1)).getText().toString());
        assertEquals("", ((EditText) dialog.findViewById(R.id.dialog_hide_folders_option2)).getText().toString());
    }

    @Test
    public void aQuoteInAFolderNameDoesNotBreakTheQuery() {
        AlertDialog dialog = open();
        ((EditText) dialog.findViewById(R.id.dialog_hide_folders_option1)).setText("Rock'n roll");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Kept", "Voice Note"), listed());
    }
}
