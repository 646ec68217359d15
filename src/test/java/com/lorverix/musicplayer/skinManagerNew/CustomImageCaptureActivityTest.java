/*
 * Exercises the image-tuning screen under Robolectric, with native graphics so the blur can draw
 * on a real Canvas. setUp writes a 200x200 JPEG split blue and yellow as "_TempImgHD2_" in the
 * app's external files directory. It then builds the activity and blocks on the previewLoaded
 * check until the private previewBitmap field is non-null. Each test drives one control and then
 * checks the preview bitmap (read by reflection), a view property, or the result Intent that the
 * Apply button sets. tearDown calls FreshDatabase.forget after every test.
 */
package com.lorverix.musicplayer.skinManagerNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Lists.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import app.dialogs.FreshDatabase;

/** The tuning of the user's cropped image: icon and text colours, blur, transparency; Apply or pick again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // drawing on a Canvas (the blur's downscale) needs the real graphics
public class CustomImageCaptureActivityTest {
    /**
     * Built anew in setUp for every test, so no test sees another's slider positions or result.
     */
    private CustomImageCaptureActivity tuning;

    @Before
    public void setUp() throws Exception {
        // the crop's output: left half blue, right half yellow
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Columns x < 100 get 0xff0000ff and the other 100 get 0xffffff00, so the vertical midline
        // at x = 100 is a hard edge that the blur test probes.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, x < 100 ? 0xff0000ff : 0xffffff00);
        // The name matches the file NewSkinManagerActivityTest expects the crop step to leave, so
        // the activity finds a crop result without running the cropper; JPEG is lossy, which is
        // why the pixel checks below use thresholds, not exact colours.
        ImageIO.write(image, "jpg", new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "_TempImgHD2_"));
        // setup() runs the activity through create, start and resume, so its views and listeners
        // exist before any test clicks.
        tuning = Robolectric.buildActivity(CustomImageCaptureActivity.class).setup().get();
        // previewLoaded is the package-visible helper from NewSkinManagerActivityTest, shared so
        // both tests use the same readiness condition.
        waitFor(() -> NewSkinManagerActivityTest.previewLoaded(tuning));
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so this reset happens after every test.
        FreshDatabase.forget();
    }

    /**
     * Returns whatever object the activity holds right now, so comparing references with != tells
     * when a new bitmap has replaced the old one.
     */
    private Bitmap preview() throws Exception {
        Field f = CustomImageCaptureActivity.class.getDeclaredField("previewBitmap");
        f.setAccessible(true);
        return (Bitmap) f.get(tuning);
    }

    /**
     * Bundles the Apply click with the RESULT_OK check, so every caller gets both; the extras come
     * from the shadow's recorded result Intent.
     */
    private Intent apply() {
        tuning.findViewById(R.id.activity_custom_image_capture_container_btn_aplicarThema).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tuning).getResultCode());
        return shadowOf(tuning).getResultIntent();
    }

    @Test
    public void aColourPickedForTheIconsIsReturnedByName() {
        tuning.findViewById(R.id.activity_custom_image_capture_container_btn_iconColor).performClick();
        // Idling the main looper lets the pending fragment transaction commit, so
        // findFragmentByTag can see the "colorPicker" dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) tuning.getSupportFragmentManager().findFragmentByTag("colorPicker")).getDialog();
        GridView grid = findGrid(dialog.getWindow().getDecorView());
        int red = -1;
        // Items are colour resource ids; the loop keeps the last index whose item equals
        // R.color.red1 and leaves -1 if none does.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if ((Integer) grid.getAdapter().getItem(i) == R.color.red1) red = i;
        grid.performItemClick(null, red, red);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the icon colour was changed, so the text colour and transparency extras must keep
        // their starting values, "white_android" and 1f.
        Intent result = apply();
        assertEquals("Salvar", result.getStringExtra("Action"));
        assertEquals("red1", result.getStringExtra("UserIconColorName"));
        assertEquals("white_android", result.getStringExtra("UserTextColorName"));
        // The -1 default lets a missing extra fail the check instead of passing as some real
        // value.
        assertEquals(1f, result.getFloatExtra("UserImageTransparenciaValue", -1), 0f);
    }

    @Test
    public void blurSoftensTheImageThatIsSaved() throws Exception {
        // Kept so the test can see when the reference changes and can compare the old pixels
        // against the new ones.
        Bitmap sharp = preview();
        int w = sharp.getWidth();
        ((SeekBar) tuning.findViewById(R.id.activity_custom_image_capture_seekbarBlur)).setProgress(40);
        waitFor(() -> {
            try {
                // Reference inequality: the check turns true once the blur has stored a new Bitmap
                // object, not when pixels change in place.
                return preview() != sharp;
            } catch (Exception e) {
                // Reflection errors become an unchecked AssertionError, so a broken field lookup
                // fails the test instead of being hidden in the lambda.
                throw new AssertionError(e);
            }
        });
        Bitmap blurred = preview();
        assertNotSame(sharp, blurred);
        // a few pixels left of the edge between blue and yellow: pure blue before, a blend after
        int x = blurred.getWidth() / 2 - 3, y = blurred.getHeight() / 2;
        // Pure blue has red 0, and the limit of 30 leaves room for JPEG noise near the edge.
        assertTrue(Color.red(sharp.getPixel(w / 2 - 3, sharp.getHeight() / 2)) < 30);
        // A red channel above 40 shows that yellow (red 255) has spread across the edge into the
        // blue side.
        assertTrue(Color.red(blurred.getPixel(x, y)) > 40);
        apply();
        // Apply writes the tuned image as "_TempImgHD3_"; checking that file shows the blur
        // reaches the saved output, not only the preview.
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(new File(tuning.getExternalFilesDir(null), "_TempImgHD3_").getPath());
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 2 - 3, saved.getHeight() / 2)) > 40);
    }

    @Test
    public void transparencyFadesThePreview() {
        SeekBar seek = tuning.findViewById(R.id.activity_custom_image_capture_seekbarTransparencia);
        View background = tuning.findViewById(R.id.main_screen_example_for_theme_layout_background);
        seek.setProgress(50);
        // Both checks fit alpha = 1 - progress / 50: progress 50 gives 0, and progress 10 gives 1
        // - 0.2 = 0.8.
        assertEquals(0f, background.getAlpha(), 0f);
        seek.setProgress(10);
        assertEquals(0.8f, background.getAlpha(), 0.001f);
        // The returned value equals the preview's alpha, so what is saved matches what the user
        // saw.
        assertEquals(0.8f, apply().getFloatExtra("UserImageTransparenciaValue", -1), 0.001f);
    }

    @Test
    public void labelsAreLightOnTheBlackScreenAndTheNotificationRowIsHiddenWithTheForegroundService() {
        // No step in this test changes the row, so it is expected to be GONE as soon as the screen
        // is built.
        assertEquals(View.GONE, tuning.findViewById(R.id.activity_custom_image_container_notificacao).getVisibility());
        View blur = tuning.findViewById(R.id.activity_custom_image_capture_seekbarBlur);
        ViewGroup controls = (ViewGroup) blur.getParent();
        // The label is found as the sibling just before the blur SeekBar in their shared parent;
        // moving the label in the layout breaks this lookup.
        assertEquals(Color.WHITE, ((TextView) controls.getChildAt(controls.indexOfChild(blur) - 1)).getCurrentTextColor());
    }

    @Test
    public void backAsksForAnotherImage() {
        // Back still reports RESULT_OK, with the Action extra "ReSelecionarImagem" instead of
        // "Salvar", and it finishes the activity.
        tuning.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(tuning).getResultCode());
        assertEquals("ReSelecionarImagem", shadowOf(tuning).getResultIntent().getStringExtra("Action"));
        assertTrue(tuning.isFinishing());
    }

    /**
     * Depth-first search in child order; returns the first GridView found, or null if the tree has
     * none.
     */
    private static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }
}
