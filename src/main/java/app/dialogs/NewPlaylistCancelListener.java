/*
 * Handles the No button of the overwrite-playlist prompt by cancelling that prompt, which leaves
 * the existing playlist untouched.
 */
package app.dialogs;

import android.content.DialogInterface;

class NewPlaylistCancelListener implements DialogInterface.OnClickListener {
    /*package*/ final NewPlaylistClickListener clickListener;

    NewPlaylistCancelListener(NewPlaylistClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
