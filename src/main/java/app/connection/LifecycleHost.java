/*
 * Host for LifecycleCallback objects, registered or fetched by string key, that also exposes its
 * Activity and starts activities for a result.
 */
package app.connection;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleHost {
    void addCallback(String str, LifecycleCallback lifecycleCallback);

    LifecycleCallback getOrCreateCallback(String str, Class cls);

    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
