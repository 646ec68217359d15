// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which cannot reach
// Firebase here. fetchAndActivate reads the switches from the Java properties file named by the
// system property "firebase.remoteconfig.file" (one "key=value" a line, e.g. P12=1) and fails when
// the property is unset or the file cannot be read; getAll then gives what the last successful
// fetch activated. Only the members this app calls.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;
    private Map<String, FirebaseRemoteConfigValue> activated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return Tasks.forException(new IOException("No remote config: system property " + FILE_PROPERTY + " is not set"));
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            final String value = properties.getProperty(key);
            values.put(key, () -> value);
        }
        activated = values;
        return Tasks.forResult(true);
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(activated);
    }
}
