package com.lorverix.musicplayer.skinManagerNew;

import android.content.Intent;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.skinManager.SkinManagerAsActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

/**
 * The skin screen that Main and the full-screen player open: SkinManagerAsActivity with the newer
 * cards (NewAdapterSkins, which marks the chosen one) and the newer route for the user's own
 * image. The picked or captured image is first cropped to the screen
 * (app.dialogs.AppUtils.startImageCrop, into _TempImgHD2_), then tuned in
 * CustomImageCaptureActivity (icon and text colours, blur, transparency), and its result
 * (_TempImgHD3_) becomes the background.
 */
public class NewSkinManagerActivity extends SkinManagerAsActivity {

    /** 10 and 11 are the camera and gallery requests of the image picker. */
    private static final int REQUEST_TUNE_IMAGE = 12;

    @Override
    protected BaseQuickAdapter createAdapter(ArrayList list) {
        return new NewAdapterSkins(list, this);
    }

    @Override
    protected void onSkinItemSelected(BaseQuickAdapter adapter, int id) {
        MusicDatabase.getInstance(this).saveSetting(MusicDatabase.SettingKey.PositionCapaSeleted, String.valueOf(id));
        NewAdapterSkins.selectedPosition = String.valueOf(id);
        adapter.notifyDataSetChanged();
        super.onSkinItemSelected(adapter, id);
    }

    @Override
    public void applySkin(String skinName, BaseQuickAdapter adapter, int id, ImageType type) {
        // A freshly picked image goes through crop and tuning first; only the tuned one is applied.
        if (type.equals(ImageType.UserImage) && !new File(getExternalFilesDir(null), "_TempImgHD3_").getPath().equals(skinName)) {
            app.dialogs.AppUtils.startImageCrop(this, skinName);
            return;
        }
        super.applySkin(skinName, adapter, id, type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                startActivityForResult(new Intent(this, CustomImageCaptureActivity.class), REQUEST_TUNE_IMAGE);
            }
            return;
        }
        if (requestCode == REQUEST_TUNE_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                if ("Salvar".equals(data.getStringExtra("Action"))) {
                    MusicDatabase db = MusicDatabase.getInstance(this);
                    db.saveSetting(MusicDatabase.SettingKey.UserIconColorName, data.getStringExtra("UserIconColorName"));
                    db.saveSetting(MusicDatabase.SettingKey.UserTextColorName, data.getStringExtra("UserTextColorName"));
                    db.saveSetting(MusicDatabase.SettingKey.UserImageTransparenciaValue, String.valueOf(data.getFloatExtra("UserImageTransparenciaValue", 1)));
                    applySkin(new File(getExternalFilesDir(null), "_TempImgHD3_").getPath(), null, -1, ImageType.UserImage);
                } else if ("ReSelecionarImagem".equals(data.getStringExtra("Action"))) {
                    openImagePicker();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
