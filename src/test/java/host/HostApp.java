package host;

import com.lorverix.musicplayer.main.Aplication;

/**
 * The app's own Application, as the phone starts it, with Fresco then set up for the JVM
 * (HostFresco). Named in robolectric.properties, so the start and every test run through it.
 */
public class HostApp extends Aplication {
    @Override
    public void onCreate() {
        super.onCreate();
        HostFresco.initialize(this);
    }
}
