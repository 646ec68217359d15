package app.dialogs;

/**
 * Told when a playlist dialog (new playlist, add to playlist) has saved, so the caller can reload.
 */
public interface PlaylistListener {
    void onPlaylistSaved();
}
