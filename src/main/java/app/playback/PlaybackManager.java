package app.playback;

import android.graphics.Rect;

import app.artwork.ArtworkHolder;
import app.handler.PlaybackHandler;
import app.handler.PlaybackListener;
import app.host.PlayerHost;
import app.player.PlayerContext;
import app.session.MediaSessionCallback;
import app.settings.Settings;
import app.tracking.PlaybackEventListener;
import app.tracking.PlaybackState;
import app.tracking.StateBuilder;
import app.tracking.StateListener;
import app.tracking.Visibility;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes playback events on to the StateListeners only while active. setActive also registers or
 * unregisters this manager's listener and session callback with the host.
 */
public class PlaybackManager implements PlaybackEventListener {
    private final PlayerContext playerContext;
    private final PlayerHost host;
    private final Settings settings;
    private final StateBuilder stateBuilder;
    // Listeners
    private PlaybackListener playbackListener;
    private PlaybackHandler playbackHandler;
    private MediaSessionCallback mediaSessionCallback;
    private List listeners;
    private boolean active;

    /**
     * Components are created lazily on the first setActive(true).
     */
    public PlaybackManager(PlayerContext playerContext, PlayerHost host, Settings settings) {
        this.playerContext = playerContext;
        this.host = host;
        this.stateBuilder = new StateBuilder();
        this.settings = settings;
    }

    /**
     * Each component is created once and reused. playbackHandler is built before
     * mediaSessionCallback because the callback takes it.
     */
    private void ensureComponents() {
        if (playbackListener == null) {
            playbackListener = new PlaybackListener(playerContext,
                    stateBuilder, this, settings);
        }

        if (playbackHandler == null) {
            playbackHandler = new PlaybackHandler(playerContext, stateBuilder);
        }

        if (mediaSessionCallback == null) {
            mediaSessionCallback = new MediaSessionCallback(playbackHandler);
        }
    }

    @Override
    public void onVisibilityChanged(StateBuilder builder, Visibility visibility) {
        // Returns without resetting the builder when inactive or when nobody is registered.
        if (!active || listeners == null || listeners.isEmpty()) {
            return;
        }

        builder.reset();

        final Iterator iterator = listeners.iterator();
        // A registered listener ends in a thrown NullPointerException.
        if (iterator.hasNext()) {
            android.support.v4.media.session.c_2.a(iterator.next());
            throw null;
        }
    }

    @Override
    public void onPlaybackStateChanged(StateBuilder builder, PlaybackState state) {
        // The state is recorded even when inactive or unobserved; only the notification is
        // skipped.
        builder.setState(state);

        if (!active || listeners == null || listeners.isEmpty()) {
            return;
        }

        // Only SUCCESS refreshes the size from the artwork bounds.
        if (state == PlaybackState.SUCCESS) {
            updateSurfaceSize();
        }

        builder.reset();

        final Iterator iterator = listeners.iterator();
        // A registered listener ends in a thrown NullPointerException.
        if (iterator.hasNext()) {
            android.support.v4.media.session.c_2.a(iterator.next());
            throw null;
        }
    }

    /**
     * A null listener is ignored; a duplicate is stored again. The copy-on-write list allows adds
     * and clears while an iterator is open.
     */
    public void addListener(StateListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners == null) {
            listeners = new CopyOnWriteArrayList();
        }

        listeners.add(listener);
    }

    /**
     * Without artwork or a drawable, the previous width and height are kept.
     */
    public void updateSurfaceSize() {
        final ArtworkHolder artwork = host.getArtwork();

        if (artwork != null && artwork.getDrawable() != null) {
            final Rect bounds = artwork.getDrawable().getBounds();
            stateBuilder.setWidth(bounds.width());
            stateBuilder.setHeight(bounds.height());
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Listeners are cleared before unregistering, and then the builder is cleared. Components
     * survive, so a later setActive(true) registers them again.
     */
    public void release() {
        clearListeners();
        setActive(false);
        stateBuilder.clear();
    }

    /**
     * Before the first setActive(true), false unregisters nothing, because the components are
     * still null.
     */
    public void setActive(boolean isActive) {
        this.active = isActive;
        if (active) {
            ensureComponents();

            if (playbackListener != null) {
                host.registerListener(playbackListener);
            }

            if (mediaSessionCallback != null) {
                host.registerCallback(mediaSessionCallback);
            }
        } else {
            if (playbackListener != null) {
                host.unregisterListener(playbackListener);
            }

            if (mediaSessionCallback != null) {
                host.unregisterCallback(mediaSessionCallback);
            }
        }
    }
}
