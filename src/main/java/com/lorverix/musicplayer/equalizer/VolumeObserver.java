/*
 * Passes the current music-stream volume to a callback whenever the watched content changes. It
 * holds the context and the callback only through weak references. On each change it looks up the
 * AudioManager through the context, reads STREAM_MUSIC and calls onVolumeChanged. If the callback
 * has been collected, or the lookup fails, it logs an error instead.
 */
package com.lorverix.musicplayer.equalizer;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import app.helpers.AppUtils;

import java.lang.ref.WeakReference;

public class VolumeObserver extends ContentObserver {

    public interface VolumeCallback {
        public void onVolumeChanged(int volume);
    }

    /**
     * Raw weak references: neither the context nor the callback is kept alive by this observer, so
     * either may read back as null later.
     */
    private WeakReference contextRef;
    private WeakReference callbackRef;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public VolumeObserver(Context c, Handler handler, VolumeCallback vc) {
        super(handler);
        contextRef = new WeakReference(c);
        callbackRef = new WeakReference(vc);

    }

    @Override public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // This path needs a live callback; the context is not checked, so a collected context
        // makes the cast call throw, and the catch below logs that.
        if(callbackRef != null && callbackRef.get() != null) {
            try {
                AudioManager audio = (AudioManager) ((Context) contextRef.get()).getSystemService(Context.AUDIO_SERVICE);
                int streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                ((VolumeCallback) callbackRef.get()).onVolumeChanged(streamVolume);
            }catch (Exception e) {
                // Logging first tries with the context and falls back to a null context if that
                // attempt throws too.
                try {
                    AppUtils.logError(true, e, (Context) contextRef.get());
                }catch (Exception es) {
                    AppUtils.logError(true, e, null);
                }
            }
        }else if(callbackRef != null && callbackRef.get() == null) {
            try {
                AppUtils.logError(true, new Exception("My: Null callback"), (Context) contextRef.get());
            }catch (Exception e) {
                AppUtils.logError(true, new Exception("My: Null callback"), null);
            }
        }
    }
}
