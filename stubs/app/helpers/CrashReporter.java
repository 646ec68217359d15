// Stand-in for the app's crash-reporting setup, which no crash service backs here: init, called
// before a screen, widget or the settings load, has nothing to set up. Only the member the app calls.
package app.helpers;

import android.content.Context;

public final class CrashReporter {
    private CrashReporter() {
    }

    public static void init(Context context, boolean flag) {
    }
}
