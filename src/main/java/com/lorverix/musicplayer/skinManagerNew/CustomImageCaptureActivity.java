/*
 * Lets the user preview a custom background image under chosen icon and text colors, blur and
 * transparency, and returns the choice to the calling activity through setResult. onCreate reads
 * the saved color names from MusicDatabase, resolves them to color resource ids, builds a disabled
 * copy of the main tab screen and wires the buttons and seek bars. Each color pick opens a
 * ColorPickerDialog whose dialog id is a ColorTarget name; onColorSelected reads that id back,
 * updates the state and calls refreshPreview. The notification color is saved and broadcast at
 * once, while icon color, text color, transparency and the last loaded bitmap leave only when the
 * apply button is pressed.
 */
package com.lorverix.musicplayer.skinManagerNew;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.helpers.CrashReporter;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.utils.NotScrollViewPager;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import toast.Toaster;
import app.tabs.MainTabsAdapter;
import app.tabs.SongsTabFragment;
import app.dialogs.AppUtils;
import app.dialogs.ImageLoader;
import app.colorpicker.ColorPickerDialog;

public class CustomImageCaptureActivity extends AppCompatActivity implements ColorPickerDialog.OnColorSelectedListener {
    /**
     * Preview view for the image read from the "_TempImgHD2_" file; its alpha is set directly by
     * the transparency seek bar.
     */
    private SimpleDraweeView backgroundImage;
    private NotScrollViewPager viewPager;
    private ImageLoader imageHelper;
    /**
     * Only imageCallback.onSuccess assigns this, so it stays null until a load succeeds and then
     * always holds the latest loaded bitmap, blurred or not; the apply button writes it to disk.
     */
    private Bitmap previewBitmap;
    private TabLayout tabLayout;
    private Button iconColorButton;
    private ImageView iconColorImage;
    private Button textColorButton;
    private ImageView textColorImage;
    /**
     * Both hold color resource ids (R.color.*), not ARGB values, so every use passes them through
     * getResources().getColor; onCreate sets them from the stored names and onColorSelected
     * replaces them.
     */
    private int textColorRes, iconColorRes;
    /**
     * Last blur seek bar value, 0 to 100, passed as the final argument of loadBitmap.
     */
    private int blurProgress = 0;
    /**
     * Alpha for backgroundImage, from 1 (opaque) down to 0; it is also sent back in the apply
     * result.
     */
    private float transparency = 1;

    /**
     * The constant names serve as dialog ids: name() goes into the dialog and onColorSelected maps
     * the returned tag back with equals and valueOf, so renaming a constant changes those ids.
     */
    private enum ColorTarget{
        Icones,
        Texto,
        Notificacao
    }

    /**
     * Builds the 30-color palette for icon and text colors. Any target other than Icones gets the
     * text title. selectedColor is expected to be a resource id written as a decimal string, as
     * the button click listeners build it.
     */
    private void openColorPicker(ColorTarget target, @Nullable String selectedColor) {
        // Every entry is a color resource id; the indices run in order, so each add(i, x) simply
        // appends.
        List<Integer> colorsList = new ArrayList<Integer>();
        colorsList.add(0, R.color.white_android);
        colorsList.add(1, R.color.colorAccent);
        colorsList.add(2, R.color.red1);
        colorsList.add(3, R.color.pink);
        colorsList.add(4, R.color.colorPrimaryPink);
        colorsList.add(5, R.color.colorPrimaryRed);
        colorsList.add(6, R.color.purple);
        colorsList.add(7, R.color.deep_purple);
        colorsList.add(8, R.color.blue1);
        colorsList.add(9, R.color.light_blue);
        colorsList.add(10, R.color.cyan);
        colorsList.add(11, R.color.accent_gradient_blue_bar);
        colorsList.add(12, R.color.colorPrimaryBlue);
        colorsList.add(13, R.color.colorPrimaryGreen);
        colorsList.add(14, R.color.aqua);
        colorsList.add(15, R.color.green1);
        colorsList.add(16, R.color.light_green);
        colorsList.add(17, R.color.lime);
        colorsList.add(18, R.color.yellow);
        colorsList.add(19, R.color.amber);
        colorsList.add(20, R.color.orange1);
        colorsList.add(21, R.color.deep_orange);
        colorsList.add(22, R.color.brown);
        colorsList.add(23, R.color.colorTextTab);
        colorsList.add(24, R.color.colorAccentForBackGroundProgressBar);
        colorsList.add(25, R.color.grey1);
        colorsList.add(26, R.color.blue_grey);
        colorsList.add(27, R.color.small_screen_color);
        colorsList.add(28, R.color.blue_dark);
        colorsList.add(29, R.color.global_black);

        ColorPickerDialog colorDialog = new ColorPickerDialog(R.color.seekbar_color);
        if (target.equals(ColorTarget.Icones))
            colorDialog.setTitle(getString(R.string.btnCorIcone));
        else
            colorDialog.setTitle(getString(R.string.btnCorTexto));
        colorDialog.setColors(colorsList);
        colorDialog.setScrollPosition(1);
        try {
            // Integer.parseInt throws NumberFormatException on a non-numeric string; the catch
            // logs it and preselects colorPrimaryBlue. A null selectedColor skips preselection.
            if (selectedColor != null)
                colorDialog.setSelectedColor(Integer.parseInt(selectedColor));
            colorDialog.setDialogId(target.name());
        }
        catch (Exception registro) {
            app.helpers.AppUtils.logError(true, registro, this);
            colorDialog.setSelectedColor(R.color.colorPrimaryBlue);
        }
        // The activity implements ColorPickerDialog.OnColorSelectedListener, and its
        // onColorSelected handles the chosen color.
        colorDialog.show(getSupportFragmentManager(), "colorPicker");
    }

    /**
     * The setting holds a resolved ARGB color as a decimal string, as written in onColorSelected.
     * A null or empty value falls back to colorPrimaryBlue's value. The chain then maps that value
     * back to a resource id so the dialog can preselect it.
     */
    private void openNotificationColorPicker() {
        String notificationLibColor = MusicDatabase.getInstance(this).getSetting(MusicDatabase.SettingKey.NotificationColorKey);
        if ((notificationLibColor == null) || (notificationLibColor.equals(""))) {
            notificationLibColor = String.valueOf(getResources().getColor(R.color.colorPrimaryBlue));
        }

        int selectedColorRes;
        // Integer.valueOf returns an Integer, and comparing it with the int from getColor unboxes
        // it, so this compares values, not references. Branches are tested top to bottom, so if
        // two resources resolve to the same color the earlier one wins. A stored value that is not
        // a number throws NumberFormatException here, and nothing in this method catches it.
        if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.red1)) {
            selectedColorRes = R.color.red1;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.pink)) {
            selectedColorRes = R.color.pink;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorPrimaryPink)) {
            selectedColorRes = R.color.colorPrimaryPink;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorPrimaryRed)) {
            selectedColorRes = R.color.colorPrimaryRed;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.purple)) {
            selectedColorRes = R.color.purple;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.deep_purple)) {
            selectedColorRes = R.color.deep_purple;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorPrimaryBlue)) {
            selectedColorRes = R.color.colorPrimaryBlue;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.indigo)) {
            selectedColorRes = R.color.indigo;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.blue1)) {
            selectedColorRes = R.color.blue1;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.light_blue)) {
            selectedColorRes = R.color.light_blue;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorAccent)) {
            selectedColorRes = R.color.colorAccent;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.cyan)) {
            selectedColorRes = R.color.cyan;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorPrimaryGreen)) {
            selectedColorRes = R.color.colorPrimaryGreen;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.teal)) {
            selectedColorRes = R.color.teal;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.green1)) {
            selectedColorRes = R.color.green1;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.light_green)) {
            selectedColorRes = R.color.light_green;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.lime)) {
            selectedColorRes = R.color.lime;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.yellow)) {
            selectedColorRes = R.color.yellow;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorPrimaryPD)) {
            selectedColorRes = R.color.colorPrimaryPD;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorAccentForBackGroundProgressBar)) {
            selectedColorRes = R.color.colorAccentForBackGroundProgressBar;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.amber)) {
            selectedColorRes = R.color.amber;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.orange1)) {
            selectedColorRes = R.color.orange1;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.deep_orange)) {
            selectedColorRes = R.color.deep_orange;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.brown)) {
            selectedColorRes = R.color.brown;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.colorTextTab)) {
            selectedColorRes = R.color.colorTextTab;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.grey1)) {
            selectedColorRes = R.color.grey1;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.blue_grey)) {
            selectedColorRes = R.color.blue_grey;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.knob_disabled)) {
            selectedColorRes = R.color.knob_disabled;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.small_screen_color)) {
            selectedColorRes = R.color.small_screen_color;
        }
        else if (Integer.valueOf(notificationLibColor) == getResources().getColor(R.color.black)) {
            selectedColorRes = R.color.black;
        }
        else {
            // An ARGB value that matches none of the listed colors preselects colorPrimaryBlue.
            selectedColorRes = R.color.colorPrimaryBlue;
        }
        // This 28-color palette differs from the icon and text palette: it adds indigo, teal,
        // knob_disabled and black, and leaves out white_android, aqua, lime's neighbour
        // accent_gradient_blue_bar, blue_dark and global_black.
        List<Integer> colorsList = new ArrayList<Integer>();
        colorsList.add(0, R.color.red1);
        colorsList.add(1, R.color.pink);
        colorsList.add(2, R.color.colorPrimaryPink);
        colorsList.add(3, R.color.colorPrimaryRed);
        colorsList.add(4, R.color.purple);
        colorsList.add(5, R.color.deep_purple);
        colorsList.add(6, R.color.colorPrimaryBlue);
        colorsList.add(7, R.color.indigo);
        colorsList.add(8, R.color.blue1);
        colorsList.add(9, R.color.light_blue);
        colorsList.add(10, R.color.cyan);
        colorsList.add(11, R.color.colorPrimaryGreen);
        colorsList.add(12, R.color.teal);
        colorsList.add(13, R.color.green1);
        colorsList.add(14, R.color.light_green);
        colorsList.add(15, R.color.lime);
        colorsList.add(16, R.color.yellow);
        colorsList.add(17, R.color.colorAccentForBackGroundProgressBar);
        colorsList.add(18, R.color.amber);
        colorsList.add(19, R.color.orange1);
        colorsList.add(20, R.color.deep_orange);
        colorsList.add(21, R.color.brown);
        colorsList.add(22, R.color.colorTextTab);
        colorsList.add(23, R.color.grey1);
        colorsList.add(24, R.color.blue_grey);
        colorsList.add(25, R.color.knob_disabled);
        colorsList.add(26, R.color.small_screen_color);
        colorsList.add(27, R.color.black);

        ColorPickerDialog colorDialog = new ColorPickerDialog(R.color.seekbar_color);
        colorDialog.setTitle(getString(R.string.skin_notificacao_desc));
        colorDialog.setColors(colorsList);
        colorDialog.setScrollPosition(1);
        try {
            // The value passed is a resource id, the same kind as the palette entries, not the
            // stored ARGB value.
            colorDialog.setSelectedColor(selectedColorRes);
            colorDialog.setDialogId(ColorTarget.Notificacao.name());
        }
        catch (Exception registro) {
            app.helpers.AppUtils.logError(true, registro, this);
            colorDialog.setSelectedColor(R.color.colorPrimaryBlue);
        }
        colorDialog.show(getSupportFragmentManager(), "colorPicker");
    }

    /**
     * Going back still reports RESULT_OK. The caller tells this apart from applying by the
     * "Action" extra, which is "ReSelecionarImagem" here and "Salvar" on apply.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("Action", "ReSelecionarImagem");
        setResult(Activity.RESULT_OK, intent);
        finishWithImageChange();
    }

    /**
     * Trims the loader's memory with the ChangeImage event before the finish transition. Both the
     * back path and the apply path go through here.
     */
    private void finishWithImageChange() {
        ImageLoader.getInstance(CustomImageCaptureActivity.this).trimMemory(ImageLoader.ImageEvent.ChangeImage);
        finishAfterTransition();
    }

    /**
     * Repaints the sample player views, every SongsTabFragment list and the tab indicator in the
     * current colors; the artist line uses a translucent form of the text color. The background
     * image is reloaded, with no blur, only when target is null, as in the first call from
     * onCreate. Color changes pass a target, so they leave the image as it is.
     */
    private void refreshPreview(@Nullable ColorTarget target) {
        ((ProgressBar) findViewById(R.id.main_screen_example_for_theme_smallscreen_linhadivisoria1)).setProgressTintList(ColorStateList.valueOf(getResources().getColor(iconColorRes)));
        ((ImageButton) findViewById(R.id.main_screen_example_for_theme_player_btn_play_pause)).setColorFilter(getResources().getColor(iconColorRes));
        ((TextView) findViewById(R.id.main_screen_example_for_theme_player_titulo)).setTextColor(getResources().getColor(textColorRes));
        ((TextView) findViewById(R.id.main_screen_example_for_theme_player_artist)).setTextColor(AppUtils.getTranslucentColor(this, textColorRes));

        // getFragments lists every fragment in the manager, which can include the shown color
        // picker dialog. The exact class-name comparison skips those and also skips any subclass
        // of SongsTabFragment, unlike instanceof.
        List<Fragment> tabsFragments = getSupportFragmentManager().getFragments();
        TypedValue transparencia = new TypedValue();
        // With resolveRefs true, TypedValue.getFloat reads the dimen resource as a float opacity,
        // which is handed to each tab adapter.
        getResources().getValue(R.dimen.opacityWhitePrimaryTextAndEnabledIconsBlackBackGround, transparencia, true);
        for (int cont = 0; cont < tabsFragments.size(); cont++) {
            if (tabsFragments.get(cont).getClass().getName().equals(SongsTabFragment.class.getName()))
                ((SongsTabFragment) tabsFragments.get(cont)).createAdapter(true, textColorRes, iconColorRes, 0, transparencia.getFloat());
        }
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(iconColorRes));
        if (target == null)
            imageHelper.loadBitmap(new File(getExternalFilesDir(null), "_TempImgHD2_").getPath(), backgroundImage, -1, -1, imageCallback, 0);
    }

    /**
     * A single callback is shared by refreshPreview and the blur seek bar, so previewBitmap
     * follows whichever load finished last. The other two callbacks do nothing.
     */
    ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap image) {
            previewBitmap = image;
        }

        @Override
        public void onSuccessWithPath(Bitmap image, String currentPath) {

        }

        @Override
        public void onDone(Boolean isCustomImage) {

        }
    };

    /**
     * A colorId of -1 means no color was chosen, and then nothing is saved or shown.
     */
    @Override
    public void onColorSelected(String clickedButtonTag, int colorId) {
        // The notification branch stores the resolved ARGB value as a decimal string, sets the
        // static AppUtils.notificationColor and broadcasts to this package only. Request code 100
        // with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same action. On
        // Android 12 and later a PendingIntent must state FLAG_MUTABLE or FLAG_IMMUTABLE. This
        // branch does not refresh the preview.
        if (clickedButtonTag.equals(ColorTarget.Notificacao.name())) {
            if (colorId != -1) {
                MusicDatabase.getInstance(this).saveSetting(MusicDatabase.SettingKey.NotificationColorKey, String.valueOf(getResources().getColor(colorId)));
                AppUtils.notificationColor = getResources().getColor(colorId);
                try {
                    PendingIntent.getBroadcast(this
                            , 100
                            , new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandChangeColorNotification.toString()).setPackage(getPackageName())
                            , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled send is only logged; the color is already saved and the toast
                    // still shows.
                    app.helpers.AppUtils.logError(true, e, this);
                }
                Toaster.makeText(this, R.string.equalizer_save_preset_success, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (colorId != -1) {
                // Any tag other than Icones and Notificacao goes to the text branch. The tag
                // stores the entry name, for example "lime" for R.color.lime; the apply result
                // returns that name, and the click listener turns it back into an id.
                if (clickedButtonTag.equals(ColorTarget.Icones.name())) {
                    iconColorRes = colorId;
                    iconColorImage.setColorFilter(getResources().getColor(iconColorRes), PorterDuff.Mode.SRC_IN);
                    iconColorButton.setTag(getResources().getResourceEntryName(iconColorRes));
                }
                else {
                    textColorRes = colorId;
                    textColorImage.setColorFilter(getResources().getColor(textColorRes), PorterDuff.Mode.SRC_IN);
                    textColorButton.setTag(getResources().getResourceEntryName(textColorRes));
                }
            }
            // Runs even when colorId is -1. The target is non-null, so the background is not
            // reloaded. valueOf throws IllegalArgumentException for a tag that matches no
            // ColorTarget name.
            refreshPreview(ColorTarget.valueOf(clickedButtonTag));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(getApplicationContext(), false);
        AppUtils.setScreenName(getLocalClassName());
        // The loader is taken with the application context, so its lifetime is not tied to this
        // activity.
        imageHelper = ImageLoader.getInstance(getApplicationContext());
        setContentView(R.layout.activity_custom_image_capture);

        Toolbar toolbar = findViewById(R.id.activity_custom_image_capture_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Display home as back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        }

        MusicDatabase DB = MusicDatabase.getInstance(this);
        // A null or empty stored name falls back to "colorAccent"; an empty one is also logged.
        // getIdentifier returns 0 when no color resource has that name, and getColor or
        // getResourceEntryName on 0 then throws Resources.NotFoundException.
        String iconColor = DB.getSetting(MusicDatabase.SettingKey.UserIconColorName);
        if ((iconColor == null) || (iconColor.equals(""))) {
            if ((iconColor != null) && (iconColor.equals("")))
                app.helpers.AppUtils.logError(true, new Throwable("black icon color? how?"), this);
            iconColor = "colorAccent";
        }
        iconColorRes = getResources().getIdentifier(iconColor, "color", getPackageName());

        String textColor = DB.getSetting(MusicDatabase.SettingKey.UserTextColorName);
        // The text color falls back to "white_android" the same way, without logging.
        if ((textColor == null) || (textColor.equals(""))) {
            textColor = "white_android";
        }
        textColorRes = getResources().getIdentifier(textColor, "color", getPackageName());

        // The seven getTabAt calls below expect the adapter to supply at least seven pages; for a
        // missing page getTabAt returns null and the next call throws.
        MainTabsAdapter tabsAdapter = new MainTabsAdapter(getSupportFragmentManager(), this);
        viewPager = findViewById(R.id.main_screen_example_for_theme_layout_restante_host_tabs);
        viewPager.setAdapter(tabsAdapter);
        tabLayout = findViewById(R.id.main_screen_example_for_theme_layout_restante_tabs_no_menu);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.star24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.music24dp);
        tabLayout.getTabAt(2).setIcon(R.drawable.cd24dp);
        tabLayout.getTabAt(3).setIcon(R.drawable.artist24dp);
        tabLayout.getTabAt(4).setIcon(R.drawable.folder24dp);
        tabLayout.getTabAt(5).setIcon(R.drawable.genre24dp);
        tabLayout.getTabAt(6).setIcon(R.drawable.playlist24dp);
        // Tab text is translucent white when unselected and white when selected, and all icons are
        // tinted white. Of the tab strip, only the indicator follows the chosen icon color, in
        // refreshPreview.
        tabLayout.setTabTextColors(AppUtils.getTranslucentColor(this, R.color.white_android), getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(0).getIcon().setTint(getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(1).getIcon().setTint(getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(2).getIcon().setTint(getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(3).getIcon().setTint(getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(4).getIcon().setTint(getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(5).getIcon().setTint(getResources().getColor(R.color.white_android));
        tabLayout.getTabAt(6).getIcon().setTint(getResources().getColor(R.color.white_android));

        backgroundImage = findViewById(R.id.main_screen_example_for_theme_layout_background);

        iconColorButton = findViewById(R.id.activity_custom_image_capture_container_btn_iconColor);
        // Turns the stored entry name back into a resource id, written as a decimal string, for
        // openColorPicker; a null tag opens the picker with nothing preselected.
        iconColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String iconColorAtualValue;
                if (iconColorButton.getTag() != null)
                    iconColorAtualValue = String.valueOf(getResources().getIdentifier(iconColorButton.getTag().toString(), "color", getPackageName()));
                else
                    iconColorAtualValue = null;
                openColorPicker(ColorTarget.Icones, iconColorAtualValue);
            }
        });
        // The tag holds the color's resource entry name
        iconColorButton.setTag(getResources().getResourceEntryName(iconColorRes));
        iconColorImage = findViewById(R.id.activity_custom_image_capture_container_img_iconColor);
        // Tapping the swatch acts exactly like tapping its button.
        iconColorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconColorButton.performClick();
            }
        });
        // Shows the stored icon color on the swatch; onColorSelected updates it with SRC_IN.
        iconColorImage.setColorFilter(getResources().getColor(iconColorRes));

        textColorButton = findViewById(R.id.activity_custom_image_capture_container_btn_textColor);
        textColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textColorAtualValue;
                if (textColorButton.getTag() != null)
                    textColorAtualValue = String.valueOf(getResources().getIdentifier(textColorButton.getTag().toString(), "color", getPackageName()));
                else
                    textColorAtualValue = null;
                openColorPicker(ColorTarget.Texto, textColorAtualValue);
            }
        });
        // The text button keeps the same contract: its tag holds the text color's entry name.
        textColorButton.setTag(getResources().getResourceEntryName(textColorRes));
        textColorImage = findViewById(R.id.activity_custom_image_capture_container_img_textColor);
        // Tapping the text swatch forwards to the text button.
        textColorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textColorButton.performClick();
            }
        });
        textColorImage.setColorFilter(getResources().getColor(textColorRes));

        Button applyBtn = findViewById(R.id.activity_custom_image_capture_container_btn_aplicarThema);
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes previewBitmap under the name "_TempImgHD3_" before the result is set.
                app.helpers.AppUtils.saveBitmapToDisk(CustomImageCaptureActivity.this, previewBitmap, "_TempImgHD3_");

                Intent intent = new Intent();
                intent.putExtra("Action", "Salvar");
                // String.valueOf turns a null tag into the text "null", so the caller always
                // receives a string here.
                intent.putExtra("UserIconColorName", String.valueOf(iconColorButton.getTag()));
                intent.putExtra("UserTextColorName", String.valueOf(textColorButton.getTag()));
                intent.putExtra("UserImageTransparenciaValue", transparency);
                setResult(Activity.RESULT_OK, intent);
                finishWithImageChange();
            }
        });

        // Every progress change, from touch or from code, reloads the image file from disk with
        // the new blur of 0 to 100. A failure is only printed, and the preview keeps its current
        // image.
        final SeekBar seekBarBlur = findViewById(R.id.activity_custom_image_capture_seekbarBlur);
        seekBarBlur.setProgress(0);
        seekBarBlur.setMax(100);
        seekBarBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                try {
                    blurProgress = seekBarBlur.getProgress();
                    imageHelper.loadBitmap(new File(getExternalFilesDir(null), "_TempImgHD2_").getPath(), backgroundImage, -1, -1, imageCallback, blurProgress);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Maps progress p from 0 to 50 to alpha (50 - p) / 50. For example p = 0 gives 1.0
        // (opaque), p = 25 gives 0.5, and p = 50 reaches the else branch and gives 0.
        final SeekBar seekBarTransparencia = findViewById(R.id.activity_custom_image_capture_seekbarTransparencia);
        seekBarTransparencia.setProgress(0);
        seekBarTransparencia.setMax(50);
        seekBarTransparencia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                float value = seekBarTransparencia.getProgress();
                if (value < 50.00)
                    value = ((50.00f - value) / 50.00f);
                else
                    value = 0;
                transparency = value;
                // The alpha applies to the preview view right away; the same value is sent in the
                // apply result.
                backgroundImage.setAlpha(transparency);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Disables every view under the pager's parent, so the tab preview shows colors but does
        // not respond to touches.
        app.helpers.AppUtils.setEnabledRecursive(false, (ViewGroup) viewPager.getParent());
        // Must run after tabLayout, backgroundImage and both color ids are set, because
        // refreshPreview reads all of them; the null target loads the background for the first
        // time.
        refreshPreview(null);

        RelativeLayout changeNotificationColor = findViewById(R.id.activity_custom_image_container_notificacao);
        // The notification row is made visible only when foreground services cannot be used.
        // Otherwise it keeps the visibility set in the layout.
        if (!AppUtils.canUseForegroundService())
            changeNotificationColor.setVisibility(View.VISIBLE);
        changeNotificationColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationColorPicker();
            }
        });
        // The title opens the same picker as its container, so a tap on either one works.
        TextView notificationColorTxt = findViewById(R.id.activity_custom_image_notificacao_title);
        notificationColorTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationColorPicker();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as back, so it also returns the
        // "ReSelecionarImagem" result; returning true marks the event as handled.
        onBackPressed();
        return true;
    }
}
