/*
 * Drives the skin-choosing screen under Robolectric. setUp clears two static RemoteConfig flags,
 * builds the activity, takes the MusicDatabase instance and waits until the card grid has an
 * adapter. tearDown clears the flags again, closes the database and calls FreshDatabase.drop.
 * Tests tap grid cards by their "VALUE" entry and then check stored settings, started intents,
 * shown dialogs or sent broadcasts. The user-image test chains three screens by hand: it fakes the
 * camera result, runs a real UCropActivity, then runs CustomImageCaptureActivity, feeding each
 * result back with receiveResult. previewLoaded is shared with CustomImageCaptureActivityTest.
 */
package com.lorverix.musicplayer.skinManagerNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Lists.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.skinManager.SkinManagerAsActivity.ImageType;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.imageio.ImageIO;

import app.billing.RemoteConfig;
import app.dialogs.FreshDatabase;

/** The skin screen: a background chosen from the grid, or the user's own image cropped and tuned. */
@RunWith(RobolectricTestRunner.class)
public class NewSkinManagerActivityTest {
    private NewSkinManagerActivity skins;
    private MusicDatabase db;

    @Before
    public void setUp() {
        // Static fields outlive each test instance, so they are reset both here and in tearDown; a
        // test that sets regionFlag would otherwise affect later tests.
        RemoteConfig.regionFlag = false;
        RemoteConfig.flag17 = false;
        skins = Robolectric.buildActivity(NewSkinManagerActivity.class).setup().get();
        // The same database the screen writes to; settings are asserted through it and it is
        // closed in tearDown.
        db = MusicDatabase.getInstance(skins);
        // Tests read cards from the adapter, so setUp does not return until the grid has one.
        waitFor(() -> grid().getAdapter() != null);
    }

    @After
    public void tearDown() throws Exception {
        RemoteConfig.regionFlag = false;
        RemoteConfig.flag17 = false;
        db.close();
        FreshDatabase.drop();
    }

    /**
     * Looked up on every call rather than cached, so it always reads the current activity's view.
     */
    private RecyclerView grid() {
        return skins.findViewById(R.id.activity_skin_manager_view_itens);
    }

    /** Taps the grid card whose item has this VALUE. */
    private void tap(String value) {
        RecyclerView grid = grid();
        BaseQuickAdapter adapter = (BaseQuickAdapter) grid.getAdapter();
        // Keeps the last card whose VALUE matches; -1 means no match, and the assertion reports
        // the missing value as its message.
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (value.equals(((HashMap) adapter.getItem(i)).get("VALUE"))) position = i;
        }
        assertTrue(value, position >= 0);
        // A RecyclerView only creates view holders for laid-out children, so the grid is given an
        // exact 1080x1920 size and laid out first.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.scrollToPosition(position);
        // Measuring and laying out again after scrollToPosition binds the rows around the target,
        // so the holder lookup below does not return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the main-looper work the click posted, so settings and dialogs are in place before
        // the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingABuiltInBackgroundKeepsIt() {
        tap("img_bkg3");
        // A built-in card stores its own VALUE as the background, clears the user image URL and
        // sets ForceBlackFont to "false".
        assertEquals("img_bkg3", db.getSetting(MusicDatabase.SettingKey.PathBackGroundImage));
        assertEquals("", db.getSetting(MusicDatabase.SettingKey.ImageUserURL));
        assertEquals("false", db.getSetting(MusicDatabase.SettingKey.ForceBlackFont));

        skins.onBackPressed();
        // Back leaves the screen by starting Main.
        assertEquals(Main.class.getName(), shadowOf(skins).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationColourIsKeptAndTheNotificationTold() {
        View entry = skins.findViewById(R.id.activity_skin_manager_toolbar_container_notificacao);
        assertEquals(View.INVISIBLE, entry.getVisibility()); // remote switch 53 hides it by default
        // rule53 is static and shared across tests, so its value is saved here and restored in
        // finally even if an assertion fails.
        int rule53 = RemoteConfig.rule53;
        RemoteConfig.rule53 = 0;
        try {
            // The screen from setUp was built with the default rule53, so a second screen is built
            // with rule53 = 0 to get the visible entry.
            NewSkinManagerActivity screen = Robolectric.buildActivity(NewSkinManagerActivity.class).setup().get();
            entry = screen.findViewById(R.id.activity_skin_manager_toolbar_container_notificacao);
            assertEquals(View.VISIBLE, entry.getVisibility());
            entry.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("colorPicker")).getDialog();
            android.widget.GridView colours = findGrid(dialog.getWindow().getDecorView());
            int red = -1;
            // Finds the adapter index whose item is the R.color.red1 resource id; the last match
            // wins.
            for (int i = 0; i < colours.getAdapter().getCount(); i++) if ((Integer) colours.getAdapter().getItem(i) == R.color.red1) red = i;
            colours.performItemClick(null, red, red);
            shadowOf(Looper.getMainLooper()).idle();
            // The setting holds the resolved colour int as a decimal string, unlike the tuning
            // screen, which returns colour names.
            assertEquals(String.valueOf(screen.getColor(R.color.red1)), db.getSetting(MusicDatabase.SettingKey.NotificationColorKey));
            boolean told = false;
            // Scans every broadcast sent through the application; told becomes true if any one has
            // the change-colour action and is limited to this app's package.
            for (Intent sent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
                told |= sent.getAction().equals(com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction.Entrada_BroadComandChangeColorNotification.toString())
                        && screen.getPackageName().equals(sent.getPackage());
            }
            assertTrue(told);
        } finally {
            RemoteConfig.rule53 = rule53;
        }
    }

    /**
     * Depth-first search in child order; returns the first GridView, or null. Package-visible so
     * other tests here can use it.
     */
    static android.widget.GridView findGrid(View v) {
        if (v instanceof android.widget.GridView) return (android.widget.GridView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void theUsersOwnImageIsAPremiumFeature() {
        // Card TYPE entries are stored as the ordinal in string form, so the check compares
        // against String.valueOf of CompraImage's ordinal.
        BaseQuickAdapter cards = (BaseQuickAdapter) grid().getAdapter();
        for (int i = 0; i < cards.getItemCount(); i++) { // no bought packs are offered while unpaid
            assertNotEquals(String.valueOf(ImageType.CompraImage.ordinal()), ((HashMap) cards.getItem(i)).get("TYPE"));
        }
        tap("img_user");
        // The most recently created dialog, which the img_user tap is expected to have opened.
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        assertEquals(View.GONE, premium.findViewById(R.id.dialog_premium_free_free).getVisibility()); // no ad route
        premium.findViewById(R.id.dialog_premium_free_buy).performClick();
        // The buy button starts SelfAds_License.
        assertEquals(SelfAds_License.class.getName(), shadowOf(skins).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUsersPhotoIsCroppedTunedAndApplied() throws Exception {
        RemoteConfig.regionFlag = true; // the remote switch that gives the picker without premium
        tap("img_user");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.dialog_image_picker_from_camera).performClick();
        // The camera is started for a result with request code 10 and the ACTION_IMAGE_CAPTURE
        // action.
        ShadowActivity.IntentForResult camera = shadowOf(skins).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(10, camera.requestCode);

        // the camera app writes its photo where it was told (the app's own file), and returns no data
        BufferedImage photo = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // 600x400, split at x = 300 into two solid colours, so the cropped and tuned outputs have
        // content to decode.
        for (int x = 0; x < 600; x++) for (int y = 0; y < 400; y++) photo.setRGB(x, y, x < 300 ? 0xff2040c0 : 0xffe0c020);
        ImageIO.write(photo, "jpg", new File(skins.getExternalFilesDir(null), "eqCamPic.JPEG"));
        // The result carries null data, so the screen has to find the photo by the file name
        // written just above.
        shadowOf(skins).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the crop screen
        ShadowActivity.IntentForResult crop = shadowOf(skins).getNextStartedActivityForResult();
        // The crop screen is started with UCrop's own request code.
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Only create() is run; the two assertions below show the cropper has already set
        // RESULT_OK and written "_TempImgHD2_" by then.
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create();
        ShadowActivity cropped = shadowOf(cropper.get());
        assertEquals(Activity.RESULT_OK, cropped.getResultCode());
        File croppedFile = new File(skins.getExternalFilesDir(null), "_TempImgHD2_");
        assertTrue(croppedFile.exists());
        // The cropper's real result Intent is passed back, so the skin screen handles it as it
        // would on a device.
        shadowOf(skins).receiveResult(crop.intent, Activity.RESULT_OK, cropped.getResultIntent());

        // the tuning screen: half transparent, then Apply
        ShadowActivity.IntentForResult tune = shadowOf(skins).getNextStartedActivityForResult();
        assertEquals(CustomImageCaptureActivity.class.getName(), tune.intent.getComponent().getClassName());
        // Built from the exact Intent the skin screen sent, so any extras it passes reach the
        // tuning screen.
        CustomImageCaptureActivity tuning = Robolectric.buildActivity(CustomImageCaptureActivity.class, tune.intent).setup().get();
        waitFor(() -> previewLoaded(tuning));
        ((SeekBar) tuning.findViewById(R.id.activity_custom_image_capture_seekbarTransparencia)).setProgress(25);
        ((Button) tuning.findViewById(R.id.activity_custom_image_capture_container_btn_aplicarThema)).performClick();
        // Forwards the tuning screen's code and Intent; the skin screen then writes "_TempImgHD3_"
        // and the settings checked below.
        shadowOf(skins).receiveResult(tune.intent, shadowOf(tuning).getResultCode(), shadowOf(tuning).getResultIntent());

        File tuned = new File(skins.getExternalFilesDir(null), "_TempImgHD3_");
        assertTrue(tuned.exists());
        assertNotNull(BitmapFactory.decodeFile(tuned.getPath()));
        assertEquals("img_user", db.getSetting(MusicDatabase.SettingKey.PathBackGroundImage));
        assertEquals(tuned.getPath(), db.getSetting(MusicDatabase.SettingKey.ImageUserURL));
        // Progress 25 is saved as "0.5", matching alpha = 1 - 25 / 50.
        assertEquals("0.5", db.getSetting(MusicDatabase.SettingKey.UserImageTransparenciaValue));
        // Neither colour was touched, so the icon and text colours keep their starting names.
        assertEquals("colorAccent", db.getSetting(MusicDatabase.SettingKey.UserIconColorName));
        assertEquals("white_android", db.getSetting(MusicDatabase.SettingKey.UserTextColorName));
    }

    /**
     * True once the tuning screen holds a non-null previewBitmap; reflection failures become an
     * AssertionError so the test fails clearly.
     */
    static boolean previewLoaded(CustomImageCaptureActivity tuning) {
        try {
            Field f = CustomImageCaptureActivity.class.getDeclaredField("previewBitmap");
            f.setAccessible(true);
            return f.get(tuning) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
