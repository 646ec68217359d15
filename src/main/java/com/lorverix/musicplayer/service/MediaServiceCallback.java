/*
 * Declares the callbacks a media service uses to report track changes, playlist start and end,
 * metadata updates, errors and seek completion, plus notifyStatus, which passes an EventType
 * together with playback state, a Bundle, an album string and an error message in one call.
 */
package com.lorverix.musicplayer.service;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

public interface MediaServiceCallback {

    enum EventType {
        MusicMetadataWithStatus,
        UpdateMedataWithStatus,
        InformPlaylistIniWithStatus,
        InformPlaylistEndWithStatus,
        ErrorMessageWithStatus,
        OnlyReloadNotificationForImageWithStatus,
        SeekToCompleted
    }

    void onTrackChanged(String reason);

    void onPlaylistLoaded(String reason);

    void onPlaylistEnded(String reason);

    void onMetadataUpdated(Bundle bundle);

    void onErrorMessage(String message);

    void notifyStatus(MediaServiceCallback.EventType event, PlaybackStateCompat playbackState, Bundle bundle, String album, String errorMessage);

    void onSeekCompleted(Bundle bundle);

}
