package host;

import android.preference.PreferenceManager;

import com.lorverix.musicplayer.main.Aplication;

import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

import app.cloud.DynamoClientHolder;

/**
 * The app's Application on Robolectric, for the start and the tests that run the whole app
 * (@Config(application = HostApp.class)): the phone's media side is registered first (HostMedia,
 * folder from the system property music.dir, which is also the phone's storage, so that the
 * app's own scan walks the same files), the cloud settings are taken from the system properties
 * cloud.endpoint, cloud.access.key and cloud.secret.key when given (the cloud tables stand-in,
 * see README), the app starts as on a phone, then Fresco is set up again for the JVM
 * (HostFresco), replacing the native setup the app's ImageLoader made.
 */
public class HostApp extends Aplication {
    @Override
    public void onCreate() {
        String music = System.getProperty(MediaStoreProvider.FOLDER_PROPERTY, "");
        if (!music.isEmpty()) ShadowEnvironment.setExternalStorageDirectory(Paths.get(music).toAbsolutePath());
        HostMedia.install(null);
        String endpoint = System.getProperty("cloud.endpoint", "");
        if (!endpoint.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(DynamoClientHolder.KEY_ENDPOINT, endpoint)
                    .putString(DynamoClientHolder.KEY_ACCESS_KEY, System.getProperty("cloud.access.key", "host"))
                    .putString(DynamoClientHolder.KEY_SECRET_KEY, System.getProperty("cloud.secret.key", "host"))
                    .apply();
        }
        super.onCreate();
        HostFresco.initialize(this);
    }
}
