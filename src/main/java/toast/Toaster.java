package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast helper. Each method names the sense of its message (error, info, success,
 * warning, or plain text) and returns an unshown {@link Toast}; callers call show(). The toast is
 * a plain {@link Toast#makeText} toast, so withIcon changes nothing.
 */
public final class Toaster {

    private Toaster() {
    }

    public static Toast makeText(Context context, int textRes, int duration) {
        return makeText(context, context.getString(textRes), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast error(Context context, int textRes, int duration) {
        return makeText(context, textRes, duration);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast info(Context context, int textRes, int duration) {
        return makeText(context, textRes, duration);
    }

    public static Toast info(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast info(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration);
    }

    public static Toast success(Context context, int textRes, int duration) {
        return makeText(context, textRes, duration);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast success(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration);
    }

    public static Toast warning(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }
}
