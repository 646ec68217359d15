/*
 * Shows a menu of three share actions: a message with the app's store link, a text naming the
 * current song and artist, or the audio file itself. Each option builds an ACTION_SEND intent,
 * opens the system chooser, then closes the menu. The handlers capture the activity, file path and
 * names passed to the constructor.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lorverix.musicplayer.R;

import java.io.File;

import app.helpers.AppUtils;

public class SharePickerDialog {

    public SharePickerDialog(final Activity activity, final String filePath, final String songName, final String artistName) {

        try {
            final View alertLayout123 = LayoutInflater.from(activity).inflate(R.layout.dialog_share_picker, null);
            final AlertDialog.Builder alert123 = new AlertDialog.Builder(activity);
            alert123.setView(alertLayout123);

            // The dialog is created first so the option handlers below can dismiss it after
            // launching the chooser.
            final AlertDialog dialog = alert123.create();

            TextView share_app = alertLayout123.findViewById(R.id.dialog_share_picker_shareapp);
            share_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                    // The text is the shareMsg string, then a space and the store URL ending in
                    // this app's package name.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getResources().getString(R.string.shareMsg) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.shareVia)));

                    try {
                        // A failed dismiss is ignored, since the chooser has already been started.
                        dialog.dismiss();
                    } catch (final Exception e) {
                    }
                }
            });

            final TextView share_name_music = alertLayout123.findViewById(R.id.dialog_share_picker_share_name_music);
            share_name_music.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                    // For songName "Track A" and artistName "Band B" this gives the shareMsgMusic
                    // text followed by " Track A - Band B"; null names appear as the word null.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getResources().getString(R.string.shareMsgMusic) + " " + songName + " - " + artistName);
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.shareVia)));

                    try {
                        dialog.dismiss();
                    } catch (final Exception e) {
                    }
                }
            });

            final TextView share_music_file = alertLayout123.findViewById(R.id.dialog_share_picker_share_music_file);
            share_music_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    // Subject and text are explicitly empty; the payload is the stream attached
                    // below.
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                    // FileProvider turns the path into a content URI under the authority
                    // "<package>.provider", which must match a provider declared for the app; a
                    // path outside its configured roots makes getUriForFile throw inside this
                    // handler, beyond the outer catch.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            activity,
                            activity.getApplicationContext().getPackageName() + ".provider", new File(filePath)));
                    // Lets the app picked in the chooser read that content URI; setFlags replaces
                    // any flags set earlier.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.shareVia)));

                    try {
                        dialog.dismiss();
                    } catch (final Exception e) {
                    }
                }
            });

            alert123.setCancelable(true);

            try {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } catch (final Exception e) {
                AppUtils.logError(true, e, activity);
            }
        } catch (final Exception e) {
            // Logs any failure while inflating the layout or wiring the options, such as a missing
            // view id.
            AppUtils.logError(true, e, activity);
        }
    }
}
