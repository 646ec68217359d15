/*
 * Handles the Yes button of the overwrite question: takes the name typed in the confirm listener's
 * field, trims it and saves the current band values under it.
 */
package com.lorverix.musicplayer.equalizer;

import android.content.DialogInterface;

class OverwritePresetListener implements DialogInterface.OnClickListener {

    final SavePresetConfirmListener owner;

    OverwritePresetListener(SavePresetConfirmListener savePresetConfirmListener) {
        owner = savePresetConfirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.activity.savePreset(String.valueOf(owner.input.getText()).trim());
    }

}
