/*
 * Shows a dialog with a number picker and, on OK, posts the chosen value as a set-countdown-timer
 * PlaybackCommand on the default EventBus, where any subscriber to that event acts on it; cancel
 * does nothing further. The whole dialog is built and shown inside the constructor, and any
 * exception is logged rather than thrown.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import org.greenrobot.eventbus.EventBus;

import app.helpers.AppUtils;

public class CountdownTimerDialog {


    public CountdownTimerDialog(Activity activity) {
        if (activity == null) return;

        try {
            MusicDatabase.getInstance(activity.getApplicationContext());

            // Initial picker value; it lies inside the 0 to 9999 range set below, so setValue
            // keeps it unchanged.
            final int seconds = 15;

            LayoutInflater inflater = LayoutInflater.from(activity);
            final View dialoglayout = inflater.inflate(R.layout.dialog_number_picker, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialoglayout);

            TextView title = dialoglayout.findViewById(R.id.dialog_number_picker_titulo);
            title.setText(R.string.dialog_set_countdowntimer);

            final NumberPicker picker = dialoglayout.findViewById(R.id.dialog_number_picker_numberpicker);
            picker.setMaxValue(9999);
            picker.setMinValue(0);
            picker.setValue(seconds);

            builder.setCancelable(true).setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Clearing focus commits a number still being typed into the picker's text
                    // field, so getValue below reads it and not the previous value.
                    picker.clearFocus();

                    int countdowntimer = picker.getValue();
                    Bundle extras = new Bundle();

                    // The value travels under the key "timer", which the receiver of the command
                    // must read with the same key.
                    extras.putInt("timer", countdowntimer);

                    EventBus.getDefault().post(
                            new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_SetCountDownTimer, extras));
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            final Dialog dialog = builder.create();

            try {
                // Showing is skipped on a finishing activity, and any failure while showing still
                // lands in the catch and is logged.
                if (!activity.isFinishing())
                    dialog.show();

            } catch (Exception e) {
                AppUtils.logError(true, e, activity);
            }

        } catch (Exception e) {
            AppUtils.logError(true, e, activity);
        }


    }
}
