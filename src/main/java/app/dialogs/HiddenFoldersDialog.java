/*
 * Shows a dialog of six text fields for keywords of folders to hide, filled from the
 * "ExcludeFolders" string set in default shared preferences. On OK the fields are read back,
 * filtered and lowercased, then written both to that preference and to AppPreferences, keeping the
 * two copies in step. Touching OK also relabels it as saving and hides the cancel button before
 * the click handler runs. Everything runs in the constructor, and failures are logged instead of
 * thrown.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lorverix.musicplayer.R;

import java.util.ArrayList;
import java.util.TreeSet;

import app.billing.AppPreferences;
import app.helpers.AppUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;

/**
 * This class is responsible to show a dialog that let user to add/remove keywords (folders) to hide from library
 * <p>
 */
public class HiddenFoldersDialog {

    AudioFile audioFile = null;
    Tag tag = null;
    EditText folderField = null;


    /**
     * Builds and shows the dialog at once; the context serves inflation, preferences, colors and
     * the finishing check.
     */
    public HiddenFoldersDialog(final Context context) {

        try {

            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialoglayout = inflater.inflate(R.layout.dialog_hide_folders, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.main_pref_hide_folder);
            builder.setView(dialoglayout);

            final EditText option1 = dialoglayout.findViewById(R.id.dialog_hide_folders_option1);
            final EditText option2 = dialoglayout.findViewById(R.id.dialog_hide_folders_option2);
            final EditText option3 = dialoglayout.findViewById(R.id.dialog_hide_folders_option3);
            final EditText option4 = dialoglayout.findViewById(R.id.dialog_hide_folders_option4);
            final EditText option5 = dialoglayout.findViewById(R.id.dialog_hide_folders_option5);
            final EditText option6 = dialoglayout.findViewById(R.id.dialog_hide_folders_option6);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Copies the stored set into a list so entries can be read by index; the order follows
            // the set's iteration, and an absent key gives an empty list so every field stays
            // blank.
            ArrayList<String> keywords = new ArrayList<>(prefs.getStringSet("ExcludeFolders", new TreeSet<String>()));

            if (keywords.size() > 0) {

                if (keywords.size() >= 1)
                    option1.setText(keywords.get(0));

                if (keywords.size() >= 2)
                    option2.setText(keywords.get(1));

                if (keywords.size() >= 3)
                    option3.setText(keywords.get(2));

                if (keywords.size() >= 4)
                    option4.setText(keywords.get(3));

                if (keywords.size() >= 5)
                    option5.setText(keywords.get(4));

                // Only six keywords get a field; with eight stored, two have nowhere to show, and
                // since saving rebuilds the set from the six fields they are not kept after OK.
                if (keywords.size() >= 6)
                    option6.setText(keywords.get(5));

            }

            builder.setCancelable(true).setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        ArrayList<String> songnames = new ArrayList<>();

                        // Each field is kept only with at least three characters and is stored
                        // lowercased: "ab" is dropped, "Music" becomes "music", and an empty field
                        // adds nothing.
                        String text1 = option1.getText().toString();
                        if (text1 != null && text1.length() >= 3)
                            songnames.add(text1.toLowerCase());

                        String text2 = option2.getText().toString();
                        if (text2 != null && text2.length() >= 3)
                            songnames.add(text2.toLowerCase());

                        String text3 = option3.getText().toString();
                        if (text3 != null && text3.length() >= 3)
                            songnames.add(text3.toLowerCase());

                        String text4 = option4.getText().toString();
                        if (text4 != null && text4.length() >= 3)
                            songnames.add(text4.toLowerCase());

                        String text5 = option5.getText().toString();
                        if (text5 != null && text5.length() >= 3)
                            songnames.add(text5.toLowerCase());

                        String text6 = option6.getText().toString();
                        if (text6 != null && text6.length() >= 3)
                            songnames.add(text6.toLowerCase());


                        //save preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor ed = prefs.edit();
                        // The TreeSet sorts and merges duplicates, so fields holding "Rock" and
                        // "rock" store one "rock"; the whole previous set is replaced, so clearing
                        // a field removes that keyword.
                        ed.putStringSet("ExcludeFolders", new TreeSet<String>(songnames));
                        ed.apply();

                        // The same list also goes to AppPreferences; unlike the stored set it
                        // keeps field order and any duplicates.
                        AppPreferences.getInstance(context).setExcludeFolders(songnames);


                    } catch (Exception e) {
                        AppUtils.logError(true, e, context);
                    }
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            final Dialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The dialog's buttons exist only once it is shown, which is why they are
                    // fetched inside the show listener rather than right after create.
                    final AlertDialog alertDialog = (AlertDialog) dialog;
                    final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    // Returning false from onTouch leaves the event unconsumed, so the button's
                    // normal click handling and the positive listener still run.
                    positiveButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Reacting on ACTION_UP changes the labels at the moment the press
                            // ends, just before the click fires the save.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                //on click event of button
                                positiveButton.setText(R.string.dialog_saving);
                                positiveButton.setTextColor(ContextCompat.getColor(context, R.color.blue));
                                negativeButton.setVisibility(View.GONE);
                            }
                            //touch feedback
                            return false;
                        }
                    });
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {

                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {

                }
            });

            try {
                // The context must be an Activity here; any other context makes the cast throw,
                // and the inner catch logs it so the dialog is simply not shown.
                if (!((Activity) context).isFinishing())
                    dialog.show();

            } catch (Exception e) {
                AppUtils.logError(true, e, context);
            }


        } catch (OutOfMemoryError | Exception e) {
            // OutOfMemoryError is caught together with exceptions. Errors are logged only when
            // app.dialogs.AppUtils.isReportableError allows it.
            if (app.dialogs.AppUtils.isReportableError(e))
                AppUtils.logError(true, e, context);
        }

    }

}
