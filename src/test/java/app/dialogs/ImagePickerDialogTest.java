/*
 * Tests the image picker dialog opened with show2 on a plain activity. For the gallery, with
 * READ_MEDIA_IMAGES denied, a click shows a toast and asks for the permission under request code
 * 99888 while the dialog stays open. Once the permission is granted, the same click starts an
 * ACTION_PICK for images under code 11 and closes the dialog. For the camera, a click starts
 * ACTION_IMAGE_CAPTURE under code 10 with an output Uri from the app's file provider. Bytes
 * written through that Uri land in eqCamPic.JPEG under the external files directory.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

/** "Change image" from a row's menu: a picture from the gallery or the camera goes back to the host screen. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerDialogTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** As the search list's row opens it, with its activity as host. */
    private AlertDialog open() {
        // The callback ignores the chosen path, since these tests check only the intents started
        // and the dialog's state.
        new ImagePickerDialog().show2(activity, "Album", "The Sines", "First Light", path -> { });
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void galleryAsksForThePhotosPermissionFirst() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AlertDialog dialog = open();
        dialog.findViewById(R.id.dialog_image_picker_from_gallery).performClick();
        assertEquals(activity.getString(R.string.permission_denided), ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission request; 99888 is the code the host matches when the
        // result comes back.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99888, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        // the system's permission screen, and no gallery yet
        assertEquals(99888, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Null here shows the gallery intent was not started while the permission was missing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(dialog.isShowing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        dialog.findViewById(R.id.dialog_image_picker_from_gallery).performClick();
        // The same button, pressed now that the permission is granted, starts the gallery pick
        // instead.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cameraWritesTheAppsPhotoFileThroughItsFileProvider() throws Exception {
        AlertDialog dialog = open();
        dialog.findViewById(R.id.dialog_image_picker_from_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority names the app's file provider, so the camera app writes into the app's own
        // storage through this Uri.
        assertEquals("com.lorverix.musicplayer.provider", out.getAuthority());
        // the camera app writes the photo there; the host then finds it in its own files
        try (OutputStream photo = activity.getContentResolver().openOutputStream(out)) {
            photo.write(new byte[]{1, 2, 3});
        }
        // Three bytes written through the Uri show up as a three-byte file, which proves the Uri
        // maps to eqCamPic.JPEG in getExternalFilesDir.
        assertEquals(3, new File(activity.getExternalFilesDir(null), "eqCamPic.JPEG").length());
        assertFalse(dialog.isShowing());
    }
}
