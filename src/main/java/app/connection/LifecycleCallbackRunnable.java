package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

// Replays on the callback every lifecycle stage the holder has already reached.
final class LifecycleCallbackRunnable implements Runnable {
    final LifecycleCallback callback;
    final String key;
    final LifecycleHolder owner;

    LifecycleCallbackRunnable(LifecycleHolder owner, LifecycleCallback lifecycleCallback, String str) {
        this.owner = owner;
        callback = lifecycleCallback;
        key = str;
    }

    @Override
    public final void run() {
        // Stages are cumulative, so a state of 3 replays onCreate, onStart and onResume in that order. The Bundle
        // saved under key may be null.
        if (LifecycleHolder.getState(owner) > 0) {
            Bundle bundle = LifecycleHolder.getSavedState(owner) != null ? LifecycleHolder.getSavedState(owner).getBundle(key) : null;
            callback.onCreate(bundle);
        }
        if (LifecycleHolder.getState(owner) >= 2) {
            callback.onStart();
        }
        if (LifecycleHolder.getState(owner) >= 3) {
            callback.onResume();
        }
        if (LifecycleHolder.getState(owner) >= 4) {
            callback.onStop();
        }
        if (LifecycleHolder.getState(owner) >= 5) {
            callback.onDestroy();
        }
    }
}
