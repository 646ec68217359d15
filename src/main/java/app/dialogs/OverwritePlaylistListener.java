/*
 * Handles Yes in the overwrite prompt. It deletes the playlist with the clashing id, then saves a
 * new one under the name currently in the box, with the same tracks and listener.
 */
package app.dialogs;

import android.content.DialogInterface;

class OverwritePlaylistListener implements DialogInterface.OnClickListener {
    final String playlistId;
    /*package*/ final NewPlaylistClickListener clickListener;

    OverwritePlaylistListener(NewPlaylistClickListener clickListener, String playlistId) {
        this.clickListener = clickListener;
        this.playlistId = playlistId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.database.deletePlaylist(playlistId);
        clickListener.owner.savePlaylist(
                clickListener.context, clickListener.database, clickListener.playlistEdit.getText().toString(), clickListener.list, clickListener.listener);

    }

}
