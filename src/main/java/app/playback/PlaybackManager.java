/*
 * Collects image-load timing and state through a controller listener and a request listener that
 * share one ImagePerfState, and passes status and visibility changes on to registered
 * ImagePerfDataListeners. setActive(true) builds the two listeners lazily and attaches them to the
 * host controller. setActive(false) detaches them but keeps them for reuse. The controller
 * listener gets this manager as its ImagePerfNotifier, which is how changes reach the two notify
 * methods. Those methods forward a snapshot only while the manager is active and has at least one
 * listener. release clears the listeners, detaches from the host and resets the shared state.
 */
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
 * unregisters this manager's controller listener and forwarding request listener with the host.
 */
public class PlaybackManager implements ImagePerfNotifier {
    private final MonotonicClock clock;
    private final PipelineDraweeController host;
    private final Supplier<Boolean> settings;
    /**
     * Single state object created in the constructor and shared by both listeners built in
     * ensureComponents. updateSurfaceSize writes into it and release resets it.
     */
    private final ImagePerfState stateBuilder;
    // Listeners
    private ImagePerfControllerListener2 controllerListener;
    private ImagePerfRequestListener requestListener;
    private ForwardingRequestListener forwardingRequestListener;
    /**
     * Raw list that stays null until the first non-null addListener call. Only addListener puts
     * elements in, so every element is an ImagePerfDataListener and the casts in the notify
     * methods hold.
     */
    private List listeners;
    /**
     * Controls notification only; it stays false until setActive(true) is called.
     */
    private boolean active;

    public PlaybackManager(MonotonicClock clock, PipelineDraweeController host, Supplier<Boolean> settings) {
        this.clock = clock;
        this.host = host;
        this.stateBuilder = new ImagePerfState();
        this.settings = settings;
    }

    /**
     * Each component is created once and reused. requestListener is built before
     * forwardingRequestListener because the forwarding listener takes it.
     */
    private void ensureComponents() {
        if (controllerListener == null) {
            // Passing this as the notifier routes the controller listener's status and visibility
            // events back into the notify methods below.
            controllerListener = new ImagePerfControllerListener2(clock,
                    stateBuilder, this, settings);
        }

        if (requestListener == null) {
            requestListener = new ImagePerfRequestListener(clock, stateBuilder);
        }

        if (forwardingRequestListener == null) {
            forwardingRequestListener = new ForwardingRequestListener(requestListener);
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
        // The status is recorded on the builder before the active check, so the state stays
        // current even while nothing is forwarded.
        builder.setImageLoadStatus(state);

        if (!active || listeners == null || listeners.isEmpty()) {
            return;
        }

        // Only SUCCESS refreshes the size from the hierarchy's drawable bounds.
        if (state == ImageLoadStatus.SUCCESS) {
            // Runs before the snapshot below so a SUCCESS snapshot carries the fresh width and
            // height. It writes to stateBuilder, the state handed to both listeners in
            // ensureComponents.
            updateSurfaceSize();
        }

        final ImagePerfData data = builder.snapshot();

        final Iterator iterator = listeners.iterator();
        // Each registered listener receives a snapshot of the builder.
        while (iterator.hasNext()) {
            ImagePerfDataListener.class.cast(iterator.next()).onImageLoadStatusUpdated(data, state);
        }
    }

    public void addListener(ImagePerfDataListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners == null) {
            // CopyOnWriteArrayList iteration works on a fixed snapshot, so adding or clearing
            // listeners during a notification loop does not throw ConcurrentModificationException.
            // Duplicates are not filtered, so a listener added twice is called twice per event.
            listeners = new CopyOnWriteArrayList();
        }

        listeners.add(listener);
    }

    /**
     * Without a hierarchy or a drawable, the previous width and height are kept.
     */
    public void updateSurfaceSize() {
        final DraweeHierarchy hierarchy = host.getHierarchy();

        if (hierarchy != null && hierarchy.getTopLevelDrawable() != null) {
            // Width and height come from the drawable's bounds rectangle; for example, bounds from
            // (10,20) to (310,220) give a width of 300 and a height of 200.
            final Rect bounds = hierarchy.getTopLevelDrawable().getBounds();
            stateBuilder.setOnScreenWidth(bounds.width());
            stateBuilder.setOnScreenHeight(bounds.height());
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    public void release() {
        clearListeners();
        // Unregisters from the host but keeps the listener objects, so a later setActive(true)
        // reattaches the same instances.
        setActive(false);
        stateBuilder.reset();
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
        if (active) {
            // Components are created only on activation. Deactivating before any activation finds
            // them null and leaves the host untouched.
            ensureComponents();

            if (controllerListener != null) {
                host.addControllerListener2(controllerListener);
            }

            if (forwardingRequestListener != null) {
                host.addRequestListener(forwardingRequestListener);
            }
        } else {
            if (controllerListener != null) {
                host.removeControllerListener2(controllerListener);
            }

            if (forwardingRequestListener != null) {
                host.removeRequestListener(forwardingRequestListener);
            }
        }
    }
}
