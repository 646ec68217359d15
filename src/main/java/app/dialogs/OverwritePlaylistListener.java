package app.dialogs;

import android.content.DialogInterface;

class OverwritePlaylistListener implements DialogInterface.OnClickListener {
    final String playlistId;
    /*package*/ final NewPlaylistClickListener this$1;

    OverwritePlaylistListener(NewPlaylistClickListener nnn, String s) {
        this$1 = nnn;
        playlistId = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yes deletes the playlist holding that name, then saves a new one under it with the
        // current tracks.
        this$1.database.deletePlaylist(playlistId);
        this$1.this$0.savePlaylist(
                this$1.context, this$1.database, this$1.playlistEdit.getText().toString(), this$1.list, this$1.listener);

    }

}
