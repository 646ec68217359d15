/*
 * Forces the soft keyboard visible for the save-preset dialog once its name field gains focus;
 * losing focus changes nothing. SavePresetClickListener builds it with the created dialog.
 */
package com.lorverix.musicplayer.equalizer;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

class PresetNameFocusListener implements View.OnFocusChangeListener {

    final SavePresetClickListener owner;
    final AlertDialog dialog;

    PresetNameFocusListener(SavePresetClickListener savePresetClickListener, AlertDialog dialog) {
        owner = savePresetClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

}
