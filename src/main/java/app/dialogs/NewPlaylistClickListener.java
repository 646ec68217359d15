/*
 * Handles OK in the new-playlist dialog. It trims the typed name and asks
 * MusicDatabase.checkPlaylistName about it. A null answer means the name is free, and the playlist
 * is saved at once through NewPlaylistDialog.savePlaylist. "-10" shows a name-in-use notice. Any
 * other value is passed on as the clashing playlist's id, and a Yes/No prompt asks whether to
 * overwrite it. OverwritePlaylistListener and NewPlaylistCancelListener handle that prompt, and
 * OverwritePlaylistListener reads this object's fields. A blank name shows an empty-name notice
 * instead.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;


import com.lorverix.musicplayer.R;
import com.lorverix.global.database.MusicDatabase;

import java.util.ArrayList;

class NewPlaylistClickListener implements DialogInterface.OnClickListener {
    /**
     * The fields are package-visible so OverwritePlaylistListener can repeat the save call with
     * the same arguments.
     */
    final EditText playlistEdit;
    final Context context;
    final MusicDatabase database;
    final ArrayList list;
    final PlaylistListener listener;
    /*package*/ final NewPlaylistDialog owner;

    NewPlaylistClickListener(NewPlaylistDialog owner, EditText playlistEdit, Context context, MusicDatabase database, ArrayList list, PlaylistListener listener) {
        this.owner = owner;
        this.playlistEdit = playlistEdit;
        this.context = context;
        this.database = database;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Input made only of whitespace counts as empty.
        if (playlistEdit.getText() != null && !playlistEdit.getText().toString().trim().equals("")) {

            String id = database.checkPlaylistName(playlistEdit.getText().toString().trim());

            if (id != null) {
                if (id.equals("-10")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true)
                            .setMessage(context.getString(R.string.dialog_Used_Playlist_Name))
                            .setPositiveButton(R.string.dialog_OK, null);
                    Dialog dialog2 = builder.create();
                    try {
                        // context is cast to Activity. A non-Activity context throws
                        // ClassCastException, which the catch logs, and no notice appears.
                        if (!((Activity) context).isFinishing()) {
                            dialog2.show();
                        }
                    } catch (Exception e) {
                        app.helpers.AppUtils.logError(true, e, context);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true)
                            .setMessage(context.getString(R.string.dialog_used_name_playlist))
                            .setPositiveButton(R.string.dialog_Yes, new OverwritePlaylistListener(this, id))
                            .setNegativeButton(R.string.dialog_No, new NewPlaylistCancelListener(this));
                    Dialog dialog2 = builder.create();
                    try {
                        if (!((Activity) context).isFinishing()) {
                            dialog2.show();
                        }
                    } catch (Exception e) {
                        app.helpers.AppUtils.logError(true, e, context);
                    }
                }
            } else {
                // The untrimmed text is passed here, and savePlaylist trims it.
                owner.savePlaylist(context, database, playlistEdit.getText().toString(), list, listener);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setMessage(context.getString(R.string.dialog_Empty_Name))
                    .setPositiveButton(R.string.dialog_OK, null);
            Dialog dialog2 = builder.create();
            try {
                if (!((Activity) context).isFinishing()) {
                    dialog2.show();
                }
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
        }
    }

}
