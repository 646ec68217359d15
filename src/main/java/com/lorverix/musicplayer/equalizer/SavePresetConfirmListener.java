/*
 * Checks the name typed in the save-preset dialog when OK is pressed. A blank name shows an error;
 * a name equal to a built-in preset, ignoring case and surrounding spaces, shows a refusal; a name
 * equal to a user preset asks whether to overwrite; otherwise the preset is saved at once through
 * the activity.
 */
package com.lorverix.musicplayer.equalizer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.helpers.AppUtils;

import com.lorverix.musicplayer.R;

import java.util.Locale;

import audio.EqualizerController;

class SavePresetConfirmListener implements DialogInterface.OnClickListener {

    final SavePresetClickListener owner;
    final EditText input;

    SavePresetConfirmListener(SavePresetClickListener savePresetClickListener, EditText input) {
        owner = savePresetClickListener;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Input made only of spaces counts as empty after trim.
        if (input.getText() != null && !input.getText().toString().trim().equals("")) {
            // Procura para ver se nome já foi usado
            try {
                // Built-in names follow the user names in presetNames, so index i is shifted by
                // userPresetOffset; e.g. with 2 user presets, built-in preset 0 is at index 2.
                for (int i = 0; i < EqualizerController.getInstance(owner.activity).getPresetCount(); i++) {
                    // Both sides are trimmed and uppercased with Locale.US, so "  Rock " matches
                    // "rock" whatever the device locale.
                    if (((String) owner.activity.presetNames.get(i + owner.activity.userPresetOffset)).trim().toUpperCase(Locale.US).equals(input.getText().toString().trim().toUpperCase(Locale.US))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                        builder.setCancelable(true).setMessage(owner.activity.getString(R.string.dialog_used_default_preset)).setPositiveButton(R.string.dialog_OK, null);
                        Dialog dialog2 = builder.create();
                        try {
                            if (!owner.activity.isFinishing())
                                dialog2.show();
                        } catch (Exception ex) {
                            AppUtils.logError(true, ex, owner.activity);
                        }
                        return;
                    }
                }
            } catch (Exception ex) { }

            // This runs even if the built-in check throws; user names occupy indexes 0 to
            // userPresetOffset - 1.
            for (int i = 0; i < owner.activity.userPresetOffset; i++) {
                if (((String) owner.activity.presetNames.get(i)).trim().toUpperCase(Locale.US).equals(input.getText().toString().trim().toUpperCase(Locale.US))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                    // Yes saves over that name through OverwritePresetListener, and No only
                    // cancels.
                    builder.setCancelable(true).setMessage(owner.activity.getString(R.string.dialog_used_name_preset))
                            .setPositiveButton(R.string.dialog_Yes, new OverwritePresetListener(this))
                            .setNegativeButton(R.string.dialog_No, new CancelOverwriteListener(this));

                    Dialog dialog2 = builder.create();
                    try {
                        if (!owner.activity.isFinishing())
                            dialog2.show();
                    } catch (Exception ex) {
                        AppUtils.logError(true, ex, owner.activity);
                    }
                    return;
                }
            }
            // The name is saved trimmed, so " Live " is stored as "Live".
            owner.activity.savePreset(String.valueOf(input.getText()).trim());
        } else {
            // The OK button has no listener, so it only closes the message.
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            builder.setCancelable(true).setMessage(owner.activity.getString(R.string.dialog_Empty_Name))
                    .setPositiveButton(R.string.dialog_OK, null);
            Dialog dialog2 = builder.create();
            try {
                if (!owner.activity.isFinishing())
                    dialog2.show();
            } catch (Exception ex) {
                AppUtils.logError(true, ex, owner.activity);
            }
        }
    }

}
