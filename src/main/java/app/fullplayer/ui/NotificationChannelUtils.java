/*
 * Builds a notification channel from an id, a name and an importance level.
 */
package app.fullplayer.ui;

import android.app.NotificationChannel;

public abstract class NotificationChannelUtils {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
