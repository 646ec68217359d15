package app.dialogs;

import android.content.DialogInterface;

/**
 * No closes the question dialog only; nothing is saved.
 */
class NewPlaylistCancelListener implements DialogInterface.OnClickListener {
    /*package*/ final NewPlaylistClickListener this$1;

    NewPlaylistCancelListener(NewPlaylistClickListener nnn) {
        this$1 = nnn;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
