/*
 * Adds a list of tracks to an existing playlist chosen from a list, or starts a new one. Rows from
 * MusicDatabase.getPlaylists are kept as maps, and only their NAME values are shown. A tap uses
 * the same position to look up that row's ID and add the tracks to it. The Create New button opens
 * NewPlaylistDialog with the same tracks and listener.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import toast.Toaster;

import com.lorverix.musicplayer.R;
import com.lorverix.global.database.MusicDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistPickerDialog {

    public PlaylistPickerDialog(final Context context, final ArrayList list, final PlaylistListener listener) {

        try {

            final MusicDatabase database = MusicDatabase.getInstance(context.getApplicationContext());

            LayoutInflater inflater = LayoutInflater.from(context);
            View alertdialogView = inflater.inflate(R.layout.dialog_playlist_select, null);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setView(alertdialogView);

            // playlists2 is built in the same order as playlists, so a tapped position maps
            // straight back to its row.
            final ArrayList<HashMap<String, Object>> playlists = database.getPlaylists(false, true, false, null);
            ArrayList<Object> playlists2 = new ArrayList<>();
            // A null result shows an empty list, so no row can be tapped.
            if (playlists != null) {
                for (int i = 0; i < playlists.size(); i++) {
                    // A NAME that is not a String throws ClassCastException, which the outer catch
                    // logs, and no dialog appears.
                    playlists2.add((String) playlists.get(i).get("NAME"));
                }
            }

            final ListView listView = alertdialogView.findViewById(R.id.playlist_select_dialog_listview);
            final ArrayAdapter adapter = new ArrayAdapter<>
                    (context, android.R.layout.simple_list_item_1, android.R.id.text1, playlists2);
            listView.setAdapter(adapter);

            builder2.setCancelable(true)
                    .setPositiveButton(R.string.dialog_create_new,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing this button closes the picker, and the new-playlist
                                    // dialog takes over with the same tracks and listener.
                                    new NewPlaylistDialog(context, list, listener);
                                }
                            }
                    )
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    );

            final AlertDialog alert = builder2.create();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The row's ID is cast to String, the form addTracksToPlaylist takes.
                    database.addTracksToPlaylist((String) playlists.get(position).get("ID"), list);

                    Toaster.info(context, context.getString(R.string.msg_sucesso_enqueue), Toast.LENGTH_SHORT, true).show();
                    // The picker closes before the listener is told about the save.
                    alert.cancel();
                    if (listener != null) listener.onPlaylistSaved();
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
}
