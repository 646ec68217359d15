/*
 * Lets the user pick the app background from a grid and set the notification color. onCreate wires
 * the toolbar and grid; onStart has ImageLoader apply the current background, and its onDone
 * callback calls loadSkins, which builds the tile list with buildSkinList and creates or refills
 * the adapter. A tapped tile is routed by the ordinal string under its "TYPE" key, and most types
 * go to applySkin, which writes three MusicDatabase settings and applies the background again. The
 * user-image tile is gated by remote flags and presets: it either opens the image picker directly
 * or opens a premium dialog, where a rewarded ad can unlock one pick. Picker and camera results
 * come back through onActivityResult, which moves the image to a fixed file before applying it.
 */
package com.lorverix.musicplayer.skinManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.colorpicker.ColorPickerDialog;
import app.dialogs.ImageLoader;
import app.helpers.AppUtils;
import app.helpers.CrashReporter;
import toast.Toaster;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.RewardedAdManager;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.premium.PremiumScreenActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

 /**
  * Implements ColorPickerDialog.OnColorSelectedListener so the palette shown by
  * showNotificationColorPicker reports the chosen color resource back to onColorSelected.
  */
 public class SkinManagerAsActivity extends AppCompatActivity implements ColorPickerDialog.OnColorSelectedListener {
    //region FIELDS

    public enum ImageType{
        /**
         * Item maps hold only the ordinal of each constant, as a string, so UserImage becomes "3"
         * and CompraImage becomes "1". buildSkinList writes these strings and onSkinItemSelected
         * compares against them, so both must keep using ordinal() for every type.
         */
        AppImageOrDrawableXML,
        CompraImage,
        OnImage,
        UserImage,
        UserImageJaSetado
    }

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Stays null until the first loadSkins; that first call creates it and registers the
     * listeners, and later calls only swap its data.
     */
    private BaseQuickAdapter adapter;
    /**
     * Used both for the GridLayoutManager column count in onCreate and when constructing
     * AdapterSkin, so the two stay in step.
     */
    private int spanCount = 3;
    private SimpleDraweeView backgroundView;
    /**
     * Set in onCreate from the application context and used for background loading, memory
     * trimming and copying on-image files.
     */
    private ImageLoader imageLoader;
    /**
     * Holds the premium dialog so that onStop and the rewarded-ad callback can cancel it after
     * showPremiumDialog returns.
     */
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Written by the picker dialog's checkbox and read only by applySkin for UserImage results. It
     * is not reset when a new picker dialog opens.
     */
    private boolean blackFonts = false;
    
    //endregion


    //region DIALOG

    protected void openImagePicker() {
        // Builds a dialog with gallery, download and camera options plus a black-font checkbox. It
        // is reached from onSkinItemSelected and from the OK button shown after a successful
        // reward.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_image_picker, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        // Kept in a local so each option's listener can dismiss it once its intent has been
        // started or has failed.
        androidx.appcompat.app.AlertDialog imagePickerDialog = builder.create();

        TextView buttonOption1 = (TextView)view.findViewById(R.id.dialog_image_picker_from_gallery);
        buttonOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                try
                {
                    // Request code 11 is the gallery case in onActivityResult, which reads the
                    // picked image from the returned intent's data URI.
                    intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, 11);
                }
                catch (Exception ex)
                {
					// A failed start, for example when no app can handle the pick intent, only
					// shows a toast; the dialog is still dismissed below.
					Toaster.error(SkinManagerAsActivity.this, R.string.msg_img_no_image_browser, Toast.LENGTH_SHORT).show();
                }

                imagePickerDialog.dismiss();
            }
        });

        TextView buttonOption2 = (TextView)view.findViewById(R.id.dialog_image_picker_from_download);
        // The download option is hidden, so only the gallery and camera options can be used.
        buttonOption2.setVisibility(View.GONE);

        TextView buttonOption3 = (TextView)view.findViewById(R.id.dialog_image_picker_from_camera);
        buttonOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Create the File where the photo should go
                File photoFile;
                // The camera writes to this fixed file in the app's external files directory;
                // onActivityResult falls back to the same path when the camera returns no URI.
                photoFile = new File(getExternalFilesDir(null) + "/eqCamPic.JPEG");

                // FileProvider needs an authority that matches a provider declared for the app;
                // here it is the package name plus ".provider". If none matches, getUriForFile
                // throws and the listener fails before the camera starts.
                Uri photoURI = FileProvider.getUriForFile(SkinManagerAsActivity.this, getApplicationContext().getPackageName() + ".provider", photoFile);

                // Removes any photo left by an earlier capture, so the exists() check in
                // onActivityResult only finds a file written by this capture.
                if(photoFile.exists())
                    photoFile.delete();
                // setFlags replaces all flags with only the write grant, which lets the camera app
                // write through the content URI passed as EXTRA_OUTPUT.
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                try
                {
                    // Request code 10 selects the camera branch in onActivityResult.
                    startActivityForResult(takePictureIntent, 10);
                }
                catch (Exception ex)
                {
					Toaster.error(SkinManagerAsActivity.this, R.string.msg_img_no_image_browser, Toast.LENGTH_SHORT).show();
                }
                imagePickerDialog.dismiss();
            }
        });

        CheckBox checkBoxBlackFonts = (CheckBox)view.findViewById(R.id.dialog_image_picker_black_fonts);
        checkBoxBlackFonts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the field at once, without waiting for a pick, so whatever the box shows
                // when the result arrives is what applySkin stores as ForceBlackFont.
                blackFonts = isChecked;
            }
        });

        try {
            // Skips showing when the activity is finishing; any exception from show() is logged
            // instead of thrown.
            if (!isFinishing()) {
                imagePickerDialog.show();
            }
        }
        catch (Exception _er){
            AppUtils.logError(true, _er, this);
        }
    }

    /**
     * Offers two ways to get a user image: the purchase screen, or a rewarded ad that unlocks one
     * pick. The whole build is wrapped, so a failure is only logged.
     */
    private void showPremiumDialog(){

        try {

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_premium_free, null);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.dialog_cancel, null);
            // Stored in the field rather than a local so onStop and the reward callback below can
            // cancel it.
            dialog = builder.create();

            TextView title = (TextView)view.findViewById(R.id.dialog_premium_free_text_title);
            title.setText(R.string.msg_premium_feature);

            TextView or = (TextView)view.findViewById(R.id.dialog_premium_text_or);

            TextView freeText = (TextView)view.findViewById(R.id.dialog_premium_text_freetexxt);
            freeText.setText(R.string.dialog_free_or_Premium_one_time_image);

            Button purchaseButton = (Button)view.findViewById(R.id.dialog_premium_free_buy);
            purchaseButton.setText(R.string.stop_ads_offer_see);

            Button freeButton = (Button)view.findViewById(R.id.dialog_premium_free_free);

            // Makes the "free" text behave exactly like the free button, including starting the
            // rewarded ad.
            freeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    freeButton.performClick();
                }
            });

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        Context context = SkinManagerAsActivity.this;
                        // Opens SelfAds_License with four boolean extras; the receiving screen
                        // decides what they mean.
                        Intent screen = new Intent(context, SelfAds_License.class);
                        Bundle params = new Bundle();
                        params.putBoolean("SHOW_V", false);
                        params.putBoolean("SHOW_V_NEW", false);
                        params.putBoolean("SHOW_B_NEW", false);
                        params.putBoolean("CALL_F_MAIN", true);
                        screen.putExtras(params);
                        context.startActivity(screen);

                }
            });

            freeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // If no ad manager instance is available, the tap does nothing and the dialog
                    // stays open.
                    RewardedAdManager adManager = RewardedAdManager.getInstance(SkinManagerAsActivity.this);
                    if(adManager == null)
                        return;
                    adManager.showAd(new RewardedAdManager.RewardCallback()
                    {
                        @Override
                        public void onResult(RewardedAdManager.RewardResult result)
                        {

                             if(SkinManagerAsActivity.this == null || SkinManagerAsActivity.this == null) {
                                FirebaseCrashlytics.getInstance().setCustomKey("success", result.name());
                                FirebaseCrashlytics.getInstance().setCustomKey("SkinManagerAsActivity.this_null", SkinManagerAsActivity.this == null);
                                FirebaseCrashlytics.getInstance().setCustomKey("SkinManagerAsActivity.this_null", SkinManagerAsActivity.this == null);

                                Exception _er = new Exception("Null Context");
                                AppUtils.logError(true, _er, SkinManagerAsActivity.this);
                                return;
                            }
                            else{

                                // Only successReward continues; every other result returns
                                // silently and leaves the premium dialog up.
                                if (result.equals(RewardedAdManager.RewardResult.successReward))
                                {

                                    // Uses the framework AlertDialog and makes it non-cancelable,
                                    // so the picker opens only through OK. One successful reward
                                    // therefore leads to one trip into openImagePicker.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SkinManagerAsActivity.this);
                                    builder.setMessage(R.string.msg_success_video_for_image_pick);
                                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openImagePicker();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    try {
                                        // If this confirmation cannot be shown, the method returns
                                        // before cancelling the premium dialog, so the user is not
                                        // left with neither dialog.
                                        builder.show();
                                    }
                                    catch (Exception ex){
                                        AppUtils.logError(true, ex, SkinManagerAsActivity.this);
                                        return;
                                    }

                                    try {
                                        // Closes the premium dialog once the confirmation is up;
                                        // an exception here is swallowed because the confirmation
                                        // already carries the flow.
                                        dialog.cancel();
                                    }
                                    catch (Exception ex){}

                                }
                            }



                        }
                    }, 0, SkinManagerAsActivity.this, "");

                }
            });

            // The free route is shown only when both RemoteConfig.flag17 and
            // RemoteConfig.regionFlag are true; otherwise the button, its text and the "or" label
            // are all hidden.
            if(!RemoteConfig.flag17 || !RemoteConfig.regionFlag){
                freeButton.setVisibility(View.GONE);
                freeText.setVisibility(View.GONE);
                or.setVisibility(View.GONE);
            }

            try {
                if (!isFinishing()) {
                    // Shown only if the activity is not finishing; a failure from show() is logged
                    // by the inner catch.
                    dialog.show();
                }
            }
            catch (Exception _er){
                AppUtils.logError(true, _er, this);
            }
        }
        catch (Exception er){
            AppUtils.logError(true, er, this);
        }

    }

    /**
     * Returns false for every activity and PREMIUM value.
     */
    public static boolean isLockedSkin(Activity activity, String PREMIUM){
        return false;
    }

    /**
     * Only onDone does work: each time the background load finishes, the grid is rebuilt through
     * loadSkins. The onStart call is what fills the grid on screen entry, and the Boolean passed
     * in is ignored.
     */
    ImageLoader.ImageCallback backgroundLoadCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap b) {

        }

        @Override
        public void onSuccessWithPath(Bitmap b,  String path) {

        }

        @Override
        public void onDone(Boolean r) {
            loadSkins();
        }
    };

    //endregion

    //region RECYCLER_VIEW

    private void loadSkins() {
        // Offline, only a toast is shown and the list is still built from local data; online, a
        // remote config fetch is started before the list is built.
        if(!AppUtils.isNetworkConnected(this)){
			Toaster.error(SkinManagerAsActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
        else{
            RemoteConfig.fetch(this, false);
        }

        // Everything below runs synchronously, so the spinner stops here even when a
        // pull-to-refresh triggered this call.
        swipeLayout.setRefreshing(false);
        // Creating the adapter and its listeners only once keeps repeated loadSkins calls from
        // stacking duplicate click or refresh handlers.
        if (adapter == null) {
            
            adapter = createAdapter(buildSkinList());
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View rowView, int id) {
                    onSkinItemSelected(adapter, id);
                }
            });

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Sets the spinner on, then loadSkins immediately turns it off again after
                    // rebuilding the list in place.
                    swipeLayout.setRefreshing(true);

                    loadSkins();
                }
            });

            recyclerView.setAdapter(adapter);
        }
        else {
            // Later calls replace the whole list, which picks up newly downloaded pack files and
            // changed purchase status.
            adapter.setNewData(buildSkinList());
        }
    }

    /**
     * The grid's adapter; NewSkinManagerActivity shows its own cards.
     */
    protected BaseQuickAdapter createAdapter(ArrayList list) {
        // Passes the same spanCount the grid layout uses, plus this activity, to the adapter.
        return new AdapterSkin(list, spanCount, SkinManagerAsActivity.this);
    }

    private void openStore() {
        // Reached from any of the three store views in the toolbar.
        startActivity(new Intent(this, PremiumScreenActivity.class));
    }

    /**
     * Each item is the HashMap built by buildSkinList, with string values under "TYPE" and
     * "VALUE"; id is the adapter position.
     */
    protected void onSkinItemSelected(BaseQuickAdapter adapter, int id){

        HashMap itemData = (HashMap)adapter.getItem(id);

        if (isLockedSkin(this, (String) itemData.get("PREMIUM"))) {

            app.dialogs.AppUtils.openLicense(this);

        } else {

            // A user-image tile opens the picker directly when any of three checks passes:
            // regionFlag set and flag17 clear, preset 1 owned, or regionFlag and flag17 both set
            // with AppUtils.enabled true. For example, with regionFlag and flag17 both true,
            // enabled false and no preset 1, showPremiumDialog runs, and its free button stays
            // visible.
            if (((String) itemData.get("TYPE")).equals(String.valueOf(ImageType.UserImage.ordinal())))
            {
                if ((RemoteConfig.regionFlag && !RemoteConfig.flag17) || (BillingManager.hasPreset(this, 1)) || (RemoteConfig.regionFlag && RemoteConfig.flag17 && AppUtils.enabled)) {
                    openImagePicker();
                } else {

                    showPremiumDialog();
                }
            }
            else  if (((String) itemData.get("TYPE")).equals(String.valueOf(ImageType.CompraImage.ordinal()))) {
                // For purchased images, VALUE already holds the full file path checked in
                // buildSkinList, so it is applied as is.
                applySkin((String) itemData.get("VALUE"), null, -1, ImageType.CompraImage);
            }
            else if (((String) itemData.get("TYPE")).equals(String.valueOf(ImageType.OnImage.ordinal())))
            {
                String Sourcepath = (String)itemData.get("VALUE");
                // VALUE here is the path decoded in buildSkinList. The image is first copied to a
                // temporary file; a null result ends the tap silently with no setting changed.
                String newPath = imageLoader.copyImageToFile(this, Sourcepath, "_USER_ON_IMAGE_TEMP", false);
                if(newPath == null)
                    return;


                java.io.File imgSource = new File(newPath);

                // The copy is moved to one fixed name, so each new on-image choice replaces the
                // previous file rather than adding another.
                java.io.File dest = new File(getExternalFilesDir(null), "_USER_ON_IMAGE_FINAL");

                if(dest.exists())
                    dest.delete();

                imgSource.renameTo(dest);

                applySkin(dest.getPath(), null, -1, ImageType.OnImage);
            }
            else {

                // Built-in drawables pass the adapter and position instead of a path, because
                // applySkin reads the drawable name from the item's VALUE itself.
                applySkin(null, adapter, id, ImageType.AppImageOrDrawableXML);
            }

        }
    }

    //endregion

    //region GENERAL_SETTINGS

    @Override
    public void onBackPressed() {

        // Frees cached images tied to this screen before it closes.
        imageLoader.trimMemory(ImageLoader.ImageEvent.SkinMExit);

        // Finishes this screen with its transition, then starts Main so going back always lands on
        // the main screen, whatever was below this activity.
        finishAfterTransition();

        startActivity(new Intent(this, Main.class));
    }

    /**
     * Records the choice in three settings: PathBackGroundImage gets "img_user", "img_dlc",
     * "img_on" or the drawable name; ImageUserURL gets the file path, or "" for built-ins;
     * ForceBlackFont gets blackFonts only for user images and "false" for every other type. Any
     * failure, such as a null adapter in the built-in branch, is caught and logged.
     */
    public void applySkin(String skinName, BaseQuickAdapter adapter, int id, ImageType type){
        try {

            // Trims cached bitmaps before the new background is loaded.
            imageLoader.trimMemory(ImageLoader.ImageEvent.SkinMChangeBack);

            MusicDatabase dadosLocal = MusicDatabase.getInstance(getApplicationContext());
            if (type.equals(ImageType.UserImage))
            {
                dadosLocal.saveSetting(MusicDatabase.SettingKey.PathBackGroundImage, "img_user");
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ImageUserURL, skinName);
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ForceBlackFont, String.valueOf(blackFonts));
            }
            else if (type.equals(ImageType.CompraImage)){
                dadosLocal.saveSetting(MusicDatabase.SettingKey.PathBackGroundImage, "img_dlc");
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ImageUserURL, skinName);
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ForceBlackFont, "false");
            }
            else if (type.equals(ImageType.OnImage)){
                dadosLocal.saveSetting(MusicDatabase.SettingKey.PathBackGroundImage, "img_on");
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ImageUserURL, skinName);
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ForceBlackFont, "false");
            }
            else{
                // Only this branch needs adapter and id; callers for the three file-based types
                // pass null and -1.
                HashMap itemData = (HashMap)adapter.getItem(id);
                dadosLocal.saveSetting(MusicDatabase.SettingKey.PathBackGroundImage, (String) itemData.get("VALUE"));
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ImageUserURL, "");
                dadosLocal.saveSetting(MusicDatabase.SettingKey.ForceBlackFont, "false");
            }

            SimpleDraweeView background = (SimpleDraweeView) findViewById(R.id.activity_skin_manager_background);
            // Passing a null callback means this reload does not rebuild the grid, unlike the
            // onStart load.
            imageLoader.applyBackground(background, null);

        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }
    }

    private ArrayList buildSkinList(){

        try {
            // Starts loading a rewarded ad on every list build, including refreshes. A failure is
            // logged and the list is still built.
            RewardedAdManager adManager = RewardedAdManager.getInstance(this);
            if(adManager != null)
                adManager.loadAd();
        }
        catch (Exception er){
            AppUtils.logError(true, er, this);
        }

        // Order of tiles: the user-image tile, on-images from the database with three built-ins
        // mixed in, the remaining built-ins, purchased pack files, then three gradients.
        ArrayList list = new ArrayList();
        HashMap<String, String> itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.UserImage.ordinal()));

        getResources().getDrawable(R.drawable.img_user);
        itemData1.put("VALUE", "img_user");
        list.add(itemData1);

        // Each entry's VALUE is passed through BillingManager.decodeText before use, and the
        // result becomes the OnImage tile's path. A null list skips the loop.
        ArrayList<HashMap<String, Object>> listUser = MusicDatabase.getInstance(this).getOnImageList();
        String path = null;

        // Record which of the three built-ins (img_bkg8, img_bkg10, img_bkg9) were already placed
        // among the user images, so the fallback below adds only the missing ones.
        boolean couterUserAddded1 = false;
        boolean couterUserAddded2 = false;
        boolean couterUserAddded3 = false;

        if(listUser != null) {
            for (HashMap<String, Object> itemData : listUser) {

                path = BillingManager.decodeText(((String) itemData.get("VALUE")).getBytes(), null);

                // Built-in backgrounds are mixed in between the user images at fixed positions
                if(list.size() == 5){
                    // Size is checked before each user image is added. The list starts at 1, so
                    // after four user images it is 5: bkg8 and bkg10 go in (7), then the fifth
                    // user image (8), then the sixth (9). Before the seventh, size 9 adds bkg9
                    // (10), and then that user image follows (11).
                    itemData1 = new HashMap<String, String>();
                    itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));

                    getResources().getDrawable(R.drawable.img_bkg8);
                    itemData1.put("VALUE", "img_bkg8");
                    list.add(itemData1);
                    couterUserAddded1 = true;

                    itemData1 = new HashMap<String, String>();
                    itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
                    getResources().getDrawable(R.drawable.img_bkg10);
                    itemData1.put("VALUE", "img_bkg10");
                    list.add(itemData1);
                    couterUserAddded2 = true;
                }
                else if(list.size() == 9){
                    itemData1 = new HashMap<String, String>();
                    itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
                    getResources().getDrawable(R.drawable.img_bkg9);
                    itemData1.put("VALUE", "img_bkg9");
                    list.add(itemData1);
                    couterUserAddded3 = true;
                }

                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.OnImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }

        // With fewer than five user images none of the flags are set, so bkg8, bkg10 and bkg9 are
        // all appended here in that order. With five or six, only bkg9 is appended. Either way,
        // each of the three appears exactly once.
        if(!couterUserAddded1){
            itemData1 = new HashMap<String, String>();
            itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
            itemData1.put("VALUE", "img_bkg8");
            list.add(itemData1);
        }
        if(!couterUserAddded2){
            itemData1 = new HashMap<String, String>();
            itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
            itemData1.put("VALUE", "img_bkg10");
            list.add(itemData1);
        }
        if(!couterUserAddded3){
            itemData1 = new HashMap<String, String>();
            itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
            itemData1.put("VALUE", "img_bkg9");
            list.add(itemData1);
        }

        // Built-in image backgrounds that always appear, in this fixed order.
        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.img_bkg1);
        itemData1.put("VALUE", "img_bkg1");
        list.add(itemData1);

        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.img_bkg3);
        itemData1.put("VALUE", "img_bkg3");
        list.add(itemData1);

        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.img_bkg2);
        itemData1.put("VALUE", "img_bkg2");
        list.add(itemData1);

        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.img_bkg6);
        itemData1.put("VALUE", "img_bkg6");
        list.add(itemData1);


        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.img_bkg7);
        itemData1.put("VALUE", "img_bkg7");
        list.add(itemData1);

        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.img_bkg5);
        itemData1.put("VALUE", "img_bkg5");
        list.add(itemData1);

        // Purchased backgrounds, shown as far as the pack status allows
        int Status = BillingManager.getPresetStatus(this, 3);
        // Pack 3 has six candidate files under "/01/" in the external files dir. Files one and two
        // need Status at least 1, files three and four need 2, file five needs 3, and file six
        // needs 4; hasPreset for the pack passes all six. For example, Status 2 without the preset
        // shows only the first four files that exist.
        boolean isUnlocked = BillingManager.hasPreset(this, 3);
        java.io.File tmpFile;
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311510401";
            tmpFile = new java.io.File(path);
            // A file that has not been downloaded is left out even when the pack status allows it,
            // so the grid only offers images that can be applied.
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311610401";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311710401";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311810401";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 3 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311910401";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 4 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-312010401";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }

        // Same six thresholds for pack 4, whose file names end in a different suffix.
        Status = BillingManager.getPresetStatus(this, 4);
        isUnlocked = BillingManager.hasPreset(this, 4);
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311510402";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311610402";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311710402";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311810402";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        if (Status >= 3 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311910402";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        if (Status >= 4 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-312010402";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        // Same six thresholds for pack 5.
        Status = BillingManager.getPresetStatus(this, 5);
        isUnlocked = BillingManager.hasPreset(this, 5);
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311510403";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311610403";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311710403";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311810403";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 3 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311910403";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 4 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-312010403";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        // Same six thresholds for pack 6.
        Status = BillingManager.getPresetStatus(this, 6);
        isUnlocked = BillingManager.hasPreset(this, 6);
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311510404";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 1 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311610404";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311710404";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 2 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311810404";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 3 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-311910404";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }

        }
        if (Status >= 4 || isUnlocked) {
            path = this.getExternalFilesDir(null) + "/01/-312010404";
            tmpFile = new java.io.File(path);
            if (tmpFile.exists()) {
                itemData1 = new HashMap<String, String>();
                itemData1.put("TYPE", String.valueOf(ImageType.CompraImage.ordinal()));
                itemData1.put("VALUE", path);
                list.add(itemData1);
            }
        }

        // Gradient drawables always come last in the grid.
        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.background_gradient_pink);
        itemData1.put("VALUE", "background_gradient_pink");
        list.add(itemData1);

        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.background_gradient_purple);
        itemData1.put("VALUE", "background_gradient_purple");
        list.add(itemData1);

        itemData1 = new HashMap<String, String>();
        itemData1.put("TYPE", String.valueOf(ImageType.AppImageOrDrawableXML.ordinal()));
        getResources().getDrawable(R.drawable.background_gradient_black);
        itemData1.put("VALUE", "background_gradient_black");
        list.add(itemData1);

        // Returns a raw list of HashMap<String, String> items, each holding a "TYPE" ordinal
        // string and a "VALUE".
        return list;
    }
    //endregion

    //region NOTIFICATION

    private void showNotificationColorPicker() {

        // Selected color stays colorPrimaryBlue if the stored value matches none of the colors
        // below.
        int color_id = R.color.colorPrimaryBlue;

        // The setting holds a resolved color int written as a decimal string by onColorSelected,
        // not a resource id.
        String notification_color = MusicDatabase.getInstance(SkinManagerAsActivity.this).getSetting(MusicDatabase.SettingKey.NotificationColorKey);

        // With nothing stored, the resolved blue is used, so the comparisons below pick
        // colorPrimaryBlue.
        if (notification_color == null || notification_color.equals("")) {
            notification_color = String.valueOf(getResources().getColor(R.color.colorPrimaryBlue));
        }

        // Converts the stored int back to a resource id by comparing it with each resource's
        // resolved color in turn; the first match wins. This matters if two resources resolve to
        // the same value.
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.red1)) {
            color_id = R.color.red1;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.pink)) {
            color_id = R.color.pink;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorPrimaryPink)) {
            color_id = R.color.colorPrimaryPink;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorPrimaryRed)) {
            color_id = R.color.colorPrimaryRed;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.purple)) {
            color_id = R.color.purple;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.deep_purple)) {
            color_id = R.color.deep_purple;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorPrimaryBlue)) {
            color_id = R.color.colorPrimaryBlue;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.indigo)) {
            color_id = R.color.indigo;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.blue1)) {
            color_id = R.color.blue1;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.light_blue)) {
            color_id = R.color.light_blue;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorAccent)) {
            color_id = R.color.colorAccent;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.cyan)) {
            color_id = R.color.cyan;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorPrimaryGreen)) {
            color_id = R.color.colorPrimaryGreen;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.teal)) {
            color_id = R.color.teal;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.green1)) {
            color_id = R.color.green1;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.light_green)) {
            color_id = R.color.light_green;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.lime)) {
            color_id = R.color.lime;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.yellow)) {
            color_id = R.color.yellow;
        }  else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorPrimaryPD)) {
            color_id = R.color.colorPrimaryPD;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorAccentForBackGroundProgressBar)) {
            color_id = R.color.colorAccentForBackGroundProgressBar;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.amber)) {
            color_id = R.color.amber;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.orange1)) {
            color_id = R.color.orange1;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.deep_orange)) {
            color_id = R.color.deep_orange;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.brown)) {
            color_id = R.color.brown;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.colorTextTab)) {
            color_id = R.color.colorTextTab;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.grey1)) {
            color_id = R.color.grey1;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.blue_grey)) {
            color_id = R.color.blue_grey;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.knob_disabled)) {
            color_id = R.color.knob_disabled;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.small_screen_color)) {
            color_id = R.color.small_screen_color;
        } else
        if (Integer.valueOf(notification_color) == getResources().getColor(R.color.black)) {
            color_id = R.color.black;
        }

        // The 28 resource ids, in the order the palette shows them; indexes 0 to 27 follow the
        // list order.
        List colors = new ArrayList<>();
        colors.add(0, R.color.red1);
        colors.add(1, R.color.pink);
        colors.add(2, R.color.colorPrimaryPink);
        colors.add(3, R.color.colorPrimaryRed);
        colors.add(4, R.color.purple);
        colors.add(5, R.color.deep_purple);
        colors.add(6, R.color.colorPrimaryBlue);
        colors.add(7, R.color.indigo);
        colors.add(8, R.color.blue1);
        colors.add(9, R.color.light_blue);
        colors.add(10, R.color.cyan);
        colors.add(11, R.color.colorPrimaryGreen);
        colors.add(12, R.color.teal);
        colors.add(13, R.color.green1);
        colors.add(14, R.color.light_green);
        colors.add(15, R.color.lime);
        colors.add(16, R.color.yellow);
        colors.add(17, R.color.colorAccentForBackGroundProgressBar);
        colors.add(18, R.color.amber);
        colors.add(19, R.color.orange1);
        colors.add(20, R.color.deep_orange);
        colors.add(21, R.color.brown);
        colors.add(22, R.color.colorTextTab);
        colors.add(23, R.color.grey1);
        colors.add(24, R.color.blue_grey);
        colors.add(25, R.color.knob_disabled);
        colors.add(26, R.color.small_screen_color);
        colors.add(27, R.color.black);

       ColorPickerDialog dialog = new ColorPickerDialog();
		dialog.setDialogId("01");
		dialog.setTitle(getString(R.string.skin_notificacao_desc));
		dialog.setColors(colors);
		dialog.setColorShape(1);
		try
        {
            // If the dialog rejects the matched id, the error is logged and blue is selected
            // instead, so the picker still opens.
            dialog.setSelectedColor(color_id);
        }
        catch (Exception ex){
            AppUtils.logError(true, ex, this);
            dialog.setSelectedColor(R.color.colorPrimaryBlue);
        }
		// Shown through the support fragment manager with the "colorPicker" tag; the chosen color
		// arrives in onColorSelected.
		dialog.show(getSupportFragmentManager(), "colorPicker");

    }

    @Override
    public void onColorSelected(String dialogId, int colorARG) {

        // colorARG is a color resource id; -1 means no color was chosen, and then nothing is saved
        // or sent.
        if (colorARG != -1) {

            // Saves the resolved color int as a decimal string, the form that
            // showNotificationColorPicker reads back and compares.
            MusicDatabase.getInstance(this).saveSetting(MusicDatabase.SettingKey.NotificationColorKey, String.valueOf(getResources().getColor(colorARG)));

            // Also updates the in-memory value so code in this process sees the new color without
            // reading the database.
            app.dialogs.AppUtils.notificationColor = getResources().getColor(colorARG);

			try
            {
                // Sends the change-color action through a PendingIntent. The intent is limited to
                // this package, request code 100 with FLAG_CANCEL_CURRENT replaces any earlier
                // pending intent of the same kind, and platform versions from Android 12 on
                // require an explicit mutability flag.
                PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandChangeColorNotification.toString()).setPackage(getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
            }
            catch (PendingIntent.CanceledException _er){
                AppUtils.logError(true, _er, this);
            }
			Toaster.info(SkinManagerAsActivity.this, R.string.equalizer_save_preset_success, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before any other work in onCreate, so later failures in this
        // method can be reported.
        CrashReporter.init(getApplicationContext(), false);
        app.dialogs.AppUtils.setScreenName(getLocalClassName());

        // The loader comes from the application context, so it is not tied to this activity
        // instance.
        imageLoader =  ImageLoader.getInstance(getApplicationContext());

        setContentView(R.layout.activity_skin_manager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_skin_manager_toolbar);
        TextView _titleToolbar = (TextView) findViewById(R.id.activity_skin_manager_toolbar_title);
        // The custom toolbar TextView takes its color and alpha from shared AppUtils values.
        _titleToolbar.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
        _titleToolbar.setAlpha(app.dialogs.AppUtils.alphaHigh);

        setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar title is cleared because the custom TextView shows the title.
            getSupportActionBar().setTitle("");
        }

        // toolbar Store
        RelativeLayout toolbar_Action_Store = (RelativeLayout)findViewById (R.id.activity_skin_manager_toolbar_container_store);
        // The container, its title text and its image button all open the store, so a tap anywhere
        // in that area works.
        toolbar_Action_Store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        TextView toolbar_Action_Store_text = (TextView)findViewById (R.id.activity_skin_manager_toolbar_store_title);
        toolbar_Action_Store_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        SimpleDraweeView toolbar_Action_Store_imgbtn = (SimpleDraweeView) findViewById(R.id.activity_skin_manager_toolbar_btn_store);
        toolbar_Action_Store_imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });


        // toolbar Notification
        RelativeLayout toolbar_Action_Notification = (RelativeLayout)findViewById (R.id.activity_skin_manager_toolbar_container_notificacao);

		// A nonzero RemoteConfig.rule53 hides the notification-color area. INVISIBLE keeps its
		// layout space, and the click listeners below are still attached.
		if (RemoteConfig.rule53 != 0)
			toolbar_Action_Notification.setVisibility(View.INVISIBLE);

        toolbar_Action_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationColorPicker();
            }
        });

        TextView toolbar_Action_Notification_text = (TextView)findViewById (R.id.activity_skin_manager_toolbar_notificacao_title);
        toolbar_Action_Notification_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationColorPicker();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.activity_skin_manager_view_itens);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.activity_skin_manager_swipeLayout);
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        swipeLayout.setRefreshing(false);
        // The grid uses spanCount columns, the same value passed to AdapterSkin.
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        backgroundView = (SimpleDraweeView) findViewById(R.id.activity_skin_manager_background);

        // Marks the image pack screen as visited each time this activity is created.
        MusicDatabase.getInstance(this).saveSetting(MusicDatabase.SettingKey.imgPackAcess, "true");
    }



    @Override
    protected void onStart() {
        super.onStart();

        // The callback rebuilds the grid once the current background has loaded, so the grid is
        // refreshed on every return to this screen.
        imageLoader.applyBackground(backgroundView, backgroundLoadCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the premium dialog, if one was created, when the screen is no longer visible.
        if(dialog != null)
            dialog.cancel();

    }

    @Override
    public boolean onSupportNavigateUp(){
        // Toolbar up follows the same path as back: trim memory, finish, then open Main.
        onBackPressed();
        return true;
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        String fullPath = null;
        Uri imageUri = null;
        try {

            // 11: image picked from the gallery, 10: photo taken with the camera
            switch(requestCode) {
                // Gallery pick: the image URI comes from the returned intent's data.
                case(11) :
                    if (resultCode == RESULT_OK) {
                        imageUri = imageReturnedIntent.getData();
                    }
                    break;
                case(10) :
                    if (resultCode == RESULT_OK) {

                        // With EXTRA_OUTPUT set, a camera app may return no intent or no data URI.
                        // In that case the fixed capture file is used when it exists.
                        imageUri = (imageReturnedIntent != null ? imageReturnedIntent.getData() : null);
                        if(imageUri == null) {
                            java.io.File f = new File(getExternalFilesDir(null) + "/eqCamPic.JPEG");
                            if (f.exists()) {
                                fullPath = f.getPath();
                            }
                        }
                    }
                    break;
                default:
                    // Any other request code is ignored, and no setting is touched.
                    return;
            }

            //Get path
            fullPath = AppUtils.getImagePath(SkinManagerAsActivity.this, imageUri, fullPath);
            if(fullPath == null)
                return;

            java.io.File imgSource = new File(fullPath);

            // The chosen image is moved to one fixed name, replacing the earlier user image. If
            // the move fails, an exception is thrown and the catch below logs it and shows a
            // not-found toast.
            java.io.File fHight = new File(getExternalFilesDir(null), "_backimgHD_");
            if(fHight.exists())
                fHight.delete();
            if(!imgSource.renameTo(fHight))
                throw new Exception("My: Can'not rename.");

            //Save new path
            applySkin(fHight.getPath(), null, -1, ImageType.UserImage);

        } catch(Exception ex) {

            AppUtils.logError(true, ex, this);
			Toaster.error(this, R.string.msg_img_bck_nofound, Toast.LENGTH_SHORT).show();
        }
    }

}
