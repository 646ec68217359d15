package startup;

import android.app.Application;

/**
 * Stand-in for the one-shot start-up initialisation of the outside services (Firebase app set-up,
 * which the crash-reporting and remote-config SDKs need). Those services are stood in under
 * stubs/, so there is nothing to set up: init does nothing.
 */
public final class StartupHelper {

    private StartupHelper() {
    }

    public static void init(Application application) {
    }
}
