/*
 * Opens the save-preset dialog when the save button is clicked: inflates a layout with a title and
 * a name field, wires OK to SavePresetConfirmListener and Cancel to CancelSaveDialogListener, and
 * shows it unless the activity is finishing. Errors while building or showing the dialog are
 * logged, not thrown.
 */
package com.lorverix.musicplayer.equalizer;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.helpers.AppUtils;

import com.lorverix.musicplayer.R;

class SavePresetClickListener implements View.OnClickListener {

    final EqualizerActivity activity;

    SavePresetClickListener(EqualizerActivity equalizerActivity) {
        activity = equalizerActivity;
    }

    @Override
    public void onClick(View v) {

        try {
            View dialoglayout = LayoutInflater.from(activity).inflate(R.layout.dialog_templade, null);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setView(dialoglayout);

            final EditText input = (EditText) dialoglayout.findViewById(R.id.input_dialog_templade_edittext);

            input.setHint(R.string.dialog_Enter_Name_Here);
            // Names are capped at 15 characters as typed; the confirm step also trims them.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

            TextView titulo = (TextView) dialoglayout.findViewById(R.id.input_dialog_templade_titulo);
            titulo.setText(R.string.equalizer_save_preset_title);
            dialog.setCancelable(true)
                    .setPositiveButton(R.string.dialog_OK, new SavePresetConfirmListener(this, input))
                    .setNegativeButton(R.string.dialog_cancel, new CancelSaveDialogListener(this));

            final AlertDialog finalDialog = dialog.create();
            // The focus listener needs the created dialog, so it is attached after create().
            input.setOnFocusChangeListener(new PresetNameFocusListener(this, finalDialog));

            try {
                // A dialog isn't shown for an activity that is already finishing.
                if (!activity.isFinishing()) finalDialog.show();
            } catch (Exception ex) {
                AppUtils.logError(true, ex, activity);
            }
        } catch (Exception ex) {
            AppUtils.logError(true, ex, activity);
        }
    }

}
