/*
 * Robolectric tests drive the settings activity's preference fragment by calling its click and
 * change listeners directly, as a tap would. setUp writes one tagged audio file under external
 * Music, installs that folder as host media, turns video files off in the shared preferences and
 * builds the activity. tearDown turns video files off again, clears the scanner's static flag and
 * resets FreshDatabase, so no test's state reaches the next. After each action the tests idle the
 * main looper and then check dialogs, toasts, started intents, stored preferences or the media
 * store.
 */
package com.lorverix.musicplayer.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Lists.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.billing.AppPreferences;
import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.MakeAudio;
import mediascan.MediaLibraryScanner;

/** The settings screen: video files, restore purchases, rescan, hidden folders, translation mail. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
    private PrefActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        MakeAudio.write(new File(music, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        HostMedia.install(music);
        AppPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setShowVideoFiles(false);
        activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // Runs any work posted to the main looper during setup before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment sits in the activity's content container.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        // AppPreferences is a singleton shared by all tests, so a test that turns video files on
        // must not leak that value into the next.
        AppPreferences.getInstance(activity).setShowVideoFiles(false);
        // The flag is static, so it is reset here in case a test ends with a scan still marked as
        // running.
        MediaLibraryScanner.isScanning = false;
        FreshDatabase.forget();
    }

    /**
     * Fires the row's click listener and then idles the looper, so any dialog or toast it posts
     * exists before the test checks for it. A key with no matching preference makes this throw.
     */
    private Preference click(String key) {
        Preference p = fragment.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    @Test
    public void videoFilesAreShownOnlyAfterTheConfirmAndThePermission() {
        Preference video = fragment.findPreference("ShowVideoFiles");
        // Returning false keeps the new value from being stored, so turning video files on has to
        // wait for the confirm dialog and the permission.
        assertFalse(video.getOnPreferenceChangeListener().onPreferenceChange(video, true)); // not yet
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.getInstance(activity).isShowVideoFiles());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request code 11 is the same code the test later passes back to
        // onRequestPermissionsResult.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(AppPreferences.getInstance(activity).isShowVideoFiles());

        // A grant is simulated by calling the result callback directly with code 11 and
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppPreferences.getInstance(activity).isShowVideoFiles());
        // The success toast uses the string resource named equalizer_save_preset_success.
        assertEquals(activity.getString(R.string.equalizer_save_preset_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing()); // back to the main screen
    }

    @Test
    public void videoFilesRefusedPermissionChangesNothing() {
        Preference video = fragment.findPreference("ShowVideoFiles");
        video.getOnPreferenceChangeListener().onPreferenceChange(video, true);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A denial with the same request code must leave the preference off and show the denied
        // toast.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(AppPreferences.getInstance(activity).isShowVideoFiles());
        assertEquals(activity.getString(R.string.permission_denided), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoFilesOffApplyAtOnce() {
        AppPreferences.getInstance(activity).setShowVideoFiles(true);
        Preference video = fragment.findPreference("ShowVideoFiles");
        // Turning video files off returns true and is stored at once, with no confirm dialog.
        assertTrue(video.getOnPreferenceChangeListener().onPreferenceChange(video, false));
        assertFalse(AppPreferences.getInstance(activity).isShowVideoFiles());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void restoreWhileUnpaidFindsNoPurchase() {
        click("btnRestaurar");
        assertEquals(activity.getString(R.string.msg_tem_premium_try_restore), ShadowToast.getTextOfLatestToast());
        // A toast count of exactly 1 shows that only the try-restore message appeared.
        assertEquals(1, ShadowToast.shownToastCount()); // no "you have premium" on top
        MusicDatabase db = MusicDatabase.getInstance(activity);
        String base = db.getSetting(MusicDatabase.SettingKey.EqPresetBase);
        // A null or empty EqPresetBase setting is taken to mean no purchase was recorded.
        assertTrue(base == null || base.isEmpty());
    }

    @Test
    public void rescanIndexesNewFilesAndSaysWhenDone() throws Exception {
        // The file is written after setUp installed the media, so only a rescan can index it.
        MakeAudio.write(new File(Environment.getExternalStorageDirectory(), "Music/c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        Preference rescan = fragment.findPreference("btnRescan");
        assertNotEquals(rescan.getTitle(), fragment.findPreference("btnRebuild").getTitle()); // two rows, two titles
        rescan.getOnPreferenceClickListener().onPreferenceClick(rescan);
        // The summary changes to the updating text synchronously, inside the click listener.
        assertEquals(activity.getString(R.string.dialog_Updating), rescan.getSummary().toString());
        System.gc(); // the scanner holds its callback weakly: the screen has to keep it
        System.gc();
        // Polls until the summary shows the completion text, which is set when the scan finishes.
        waitFor(() -> activity.getString(R.string.act_rescan_complete_description).equals(rescan.getSummary().toString()));
        assertEquals(activity.getString(R.string.msg_success_rescan), ShadowToast.getTextOfLatestToast());
        // Querying the media store by title and finding exactly one row shows the new file was
        // indexed once.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{"Low Hum"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void hiddenFoldersOpensItsDialog() {
        click("btnHideFolder");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void translateWritesAMailWhenAMailAppExists() {
        click("btnTranslate");
        // With no app that handles mailto, the first click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "mail.app.Compose";
        // Registers a handler for ACTION_SENDTO with a mailto URI, so the second click finds a
        // mail app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
        click("btnTranslate");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject holds the translate title text, not necessarily only that text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.act_translate_title)));
    }

    @Test
    public void backGoesToTheMainScreen() {
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // A non-zero result means the intent carries FLAG_ACTIVITY_CLEAR_TASK.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
