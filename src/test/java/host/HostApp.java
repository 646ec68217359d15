package host;

import com.lorverix.musicplayer.main.Aplication;

/**
 * The app's Application on Robolectric, for the start and the tests that run the whole app
 * (@Config(application = HostApp.class)): the phone's media side is registered first (HostMedia,
 * folder from the system property music.dir), the app starts as on a phone, then Fresco is set up
 * again for the JVM (HostFresco), replacing the native setup the app's ImageLoader made.
 */
public class HostApp extends Aplication {
    @Override
    public void onCreate() {
        HostMedia.install(null);
        super.onCreate();
        HostFresco.initialize(this);
    }
}
