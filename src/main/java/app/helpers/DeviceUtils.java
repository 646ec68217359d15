/*
 * Returns the device's ANDROID_ID from Settings.Secure, read through the context's content
 * resolver.
 */
package app.helpers;

import android.content.Context;
import android.provider.Settings;

public abstract class DeviceUtils {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
