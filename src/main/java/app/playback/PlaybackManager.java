package app.playback;

import android.graphics.Rect;

import com.facebook.common.internal.Supplier;
import com.facebook.common.time.MonotonicClock;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfControllerListener2;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfRequestListener;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.fresco.ui.common.ImageLoadStatus;
import com.facebook.fresco.ui.common.ImagePerfData;
import com.facebook.fresco.ui.common.ImagePerfDataListener;
import com.facebook.fresco.ui.common.ImagePerfNotifier;
import com.facebook.fresco.ui.common.ImagePerfState;
import com.facebook.fresco.ui.common.VisibilityState;
import com.facebook.imagepipeline.listener.ForwardingRequestListener;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes playback events on to the StateListeners only while active. setActive also registers or
 * unregisters this manager's listener and session callback with the host.
 */
public class PlaybackManager implements ImagePerfNotifier {
    private final MonotonicClock playerContext;
    private final PipelineDraweeController host;
    private final Supplier<Boolean> settings;
    private final ImagePerfState stateBuilder;
    // Listeners
    private ImagePerfControllerListener2 playbackListener;
    private ImagePerfRequestListener playbackHandler;
    private ForwardingRequestListener mediaSessionCallback;
    private List listeners;
    private boolean active;

    /**
     * Components are created lazily on the first setActive(true).
     */
    public PlaybackManager(MonotonicClock playerContext, PipelineDraweeController host, Supplier<Boolean> settings) {
        this.playerContext = playerContext;
        this.host = host;
        this.stateBuilder = new ImagePerfState();
        this.settings = settings;
    }

    /**
     * Each component is created once and reused. playbackHandler is built before
     * mediaSessionCallback because the callback takes it.
     */
    private void ensureComponents() {
        if (playbackListener == null) {
            playbackListener = new ImagePerfControllerListener2(playerContext,
                    stateBuilder, this, settings);
        }

        if (playbackHandler == null) {
            playbackHandler = new ImagePerfRequestListener(playerContext, stateBuilder);
        }

        if (mediaSessionCallback == null) {
            mediaSessionCallback = new ForwardingRequestListener(playbackHandler);
        }
    }

    @Override
    public void notifyListenersOfVisibilityStateUpdate(ImagePerfState builder, VisibilityState visibility) {
        // Returns without notifying when inactive or when nobody is registered.
        if (!active || listeners == null || listeners.isEmpty()) {
            return;
        }

        final ImagePerfData data = builder.snapshot();

        final Iterator iterator = listeners.iterator();
        // Each registered listener receives a snapshot of the builder.
        while (iterator.hasNext()) {
            ImagePerfDataListener.class.cast(iterator.next()).onImageVisibilityUpdated(data, visibility);
        }
    }

    @Override
    public void notifyStatusUpdated(ImagePerfState builder, ImageLoadStatus state) {
        // The state is recorded even when inactive or unobserved; only the notification is
        // skipped.
        builder.setImageLoadStatus(state);

        if (!active || listeners == null || listeners.isEmpty()) {
            return;
        }

        // Only SUCCESS refreshes the size from the artwork bounds.
        if (state == ImageLoadStatus.SUCCESS) {
            updateSurfaceSize();
        }

        final ImagePerfData data = builder.snapshot();

        final Iterator iterator = listeners.iterator();
        // Each registered listener receives a snapshot of the builder.
        while (iterator.hasNext()) {
            ImagePerfDataListener.class.cast(iterator.next()).onImageLoadStatusUpdated(data, state);
        }
    }

    /**
     * A null listener is ignored; a duplicate is stored again. The copy-on-write list allows adds
     * and clears while an iterator is open.
     */
    public void addListener(ImagePerfDataListener listener) {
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
        final DraweeHierarchy artwork = host.getHierarchy();

        if (artwork != null && artwork.getTopLevelDrawable() != null) {
            final Rect bounds = artwork.getTopLevelDrawable().getBounds();
            stateBuilder.setOnScreenWidth(bounds.width());
            stateBuilder.setOnScreenHeight(bounds.height());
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
        stateBuilder.reset();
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
                host.addControllerListener2(playbackListener);
            }

            if (mediaSessionCallback != null) {
                host.addRequestListener(mediaSessionCallback);
            }
        } else {
            if (playbackListener != null) {
                host.removeControllerListener2(playbackListener);
            }

            if (mediaSessionCallback != null) {
                host.removeRequestListener(mediaSessionCallback);
            }
        }
    }
}
