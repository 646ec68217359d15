/*
 * Handles the No button of the overwrite-preset question by cancelling that dialog, so the stored
 * preset stays unchanged.
 */
package com.lorverix.musicplayer.equalizer;

import android.content.DialogInterface;

class CancelOverwriteListener implements DialogInterface.OnClickListener {

    final SavePresetConfirmListener owner;

    CancelOverwriteListener(SavePresetConfirmListener savePresetConfirmListener) {
        owner = savePresetConfirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
