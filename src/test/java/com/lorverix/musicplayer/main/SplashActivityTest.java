/*
 * Drives the start screen through Robolectric into the two permission answers other than "allow
 * all". Media access is asked under request code 10 and notifications under 11, and the test calls
 * onRequestPermissionsResult itself with a one-entry result. started() drains the screens started
 * so far, so each check sees only what happened since the previous one. A refused media request
 * closes the app with a toast, while a refused notification request still leads to Main.
 */
package com.lorverix.musicplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.FreshDatabase;

/** The start's permission answers other than "allow all" (the start itself is tested elsewhere). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /** The screens started since the last look, the system's permission prompts left out. */
    private static java.util.List<String> started(SplashActivity splash) {
        java.util.List<String> out = new java.util.ArrayList<>();
        android.content.Intent i;
        while ((i = shadowOf(splash).getNextStartedActivity()) != null) {
            // Permission prompts are started without a component and are dropped here; only named
            // screens are counted.
            if (i.getComponent() != null) out.add(i.getComponent().getClassName());
        }
        return out;
    }

    private static int[] answer(boolean allow) {
        // One result entry, matching the single permission each request asks for.
        return new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
    }

    /** Opens the start and presses OK on the explanation: the media permission is asked. */
    private SplashActivity askMedia() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the posted work that shows the explanation dialog before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK press posted, which sends the media request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
        return splash;
    }

    @Test
    public void refusingMediaAccessClosesTheApp() {
        SplashActivity splash = askMedia();
        // The request code and the permission match the request asserted in askMedia.
        splash.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, answer(false));
        assertEquals(splash.getString(R.string.permission_denided), ShadowToast.getTextOfLatestToast());
        // No screen follows the refusal.
        assertEquals(java.util.List.of(), started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusingNotificationsStillOpensTheMainScreen() {
        // Granted before the start, so the last request is for notifications, without the OK press
        // that askMedia needs.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Main is not started until the notification answer arrives.
        assertEquals(java.util.List.of(), started(splash)); // waits for the answer
        splash.onRequestPermissionsResult(11, new String[]{Manifest.permission.POST_NOTIFICATIONS}, answer(false));
        // Refused notifications still lead to Main, and the start screen closes.
        assertEquals(java.util.List.of(Main.class.getName()), started(splash));
        assertTrue(splash.isFinishing());
    }
}
