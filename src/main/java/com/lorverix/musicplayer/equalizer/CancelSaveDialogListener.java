/*
 * Handles the Cancel button of the save-preset name dialog by cancelling it, so nothing is saved.
 */
package com.lorverix.musicplayer.equalizer;

import android.content.DialogInterface;

class CancelSaveDialogListener implements DialogInterface.OnClickListener {

    final SavePresetClickListener owner;

    CancelSaveDialogListener(SavePresetClickListener savePresetClickListener) {
        owner = savePresetClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
