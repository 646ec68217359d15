/*
 * Shows a name-entry dialog for creating a playlist, and through savePlaylist creates it and
 * optionally fills it with tracks. OK is handled by NewPlaylistClickListener. It calls
 * savePlaylist directly, or, via OverwritePlaylistListener, after deleting a playlist with the
 * same name. Errors while building or showing the dialog are logged, not thrown.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import toast.Toaster;

import com.lorverix.musicplayer.R;
import com.lorverix.global.database.MusicDatabase;

import java.util.ArrayList;

public class NewPlaylistDialog {

    public NewPlaylistDialog(final Context context, final ArrayList list, final PlaylistListener listener) {

        try {

            final MusicDatabase database = MusicDatabase.getInstance(context.getApplicationContext());

            LayoutInflater inflater = LayoutInflater.from(context);
            View alertdialogView = inflater.inflate(R.layout.dialog_templade, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(alertdialogView);
            final EditText playlistEdit = alertdialogView.findViewById(R.id.input_dialog_templade_edittext);
            playlistEdit.setHint(R.string.dialog_Enter_Name_Here);

            // Names are capped at 15 characters while typing.
            playlistEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

            // final so the focus listener below can reach it. It is assigned before that listener
            // is attached.
            final AlertDialog alert;

            TextView titleEdit = alertdialogView.findViewById(R.id.input_dialog_templade_titulo);
            titleEdit.setText(R.string.dialog_Create_New_Playlist);

            builder.setCancelable(true).setPositiveButton(R.string.dialog_OK,
                    new NewPlaylistClickListener(this, playlistEdit, context, database, list, listener)
            )
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    );

            alert = builder.create();

            playlistEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Forces the soft keyboard open whenever the name box gains focus.
                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            try {
                // context must be an Activity. Otherwise the cast throws and the error is logged
                // without a dialog.
                if (!((Activity) context).isFinishing()) {
                    alert.show();
                }
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
        }
    }

    /**
     * Trims the name and creates the playlist. When a list is given and creation did not return
     * -1, it adds those tracks under the new id. The success toast and onPlaylistSaved run even
     * when creation returned -1.
     */
    final void savePlaylist(Context context, MusicDatabase database, String name, ArrayList list, PlaylistListener listener) {
        long id = database.createPlaylist(name.toString().trim());
        if (list != null && id != -1) {
            database.addTracksToPlaylist(String.valueOf(id), list);
        }

        Toaster.success(context, R.string.msg_sucesso_enqueue, Toast.LENGTH_SHORT).show();

        // listener is optional.
        if (listener != null) listener.onPlaylistSaved();

    }
}
