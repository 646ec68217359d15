/*
 * Tests the dialog that either opens the companion app or offers its store page. The first test
 * installs the package in the shadow package manager with a launcher activity. It then expects the
 * constructor to start that activity with the artist inside the "nome" extra, and to show no
 * dialog. Without the package, the constructor shows a dialog and starts nothing. Its OK button
 * then starts an ACTION_VIEW whose Uri carries the package name in its id query parameter.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "Watch the video" from a song row's menu or the full player: the companion app, or its store page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchOrDownloadDialogTest {
    private static final String COMPANION = "com.lorverix.youtubeplayer";
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void opensTheCompanionWhenInstalled() {
        ComponentName main = new ComponentName(COMPANION, COMPANION + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = COMPANION;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Adds the activity and its MAIN/LAUNCHER filter so the package manager can resolve a
        // launcher activity for the installed package.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);

        new LaunchOrDownloadDialog(activity, "First Light", "The Sines", "Morning Tone");
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue(started.getStringExtra("nome").contains("The Sines"));
        // Null because the companion was started directly and no dialog was shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherwiseOffersItsStorePage() {
        new LaunchOrDownloadDialog(activity, "First Light", "The Sines", "Morning Tone");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is started before OK is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.findViewById(R.id.dialog_download_ythd_btnok).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(COMPANION, started.getData().getQueryParameter("id"));
        assertTrue(!dialog.isShowing());
    }
}
