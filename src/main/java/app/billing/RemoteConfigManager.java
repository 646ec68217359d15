/*
 * Fetches equalizer parameters from Firebase Remote Config, stores them in the music database and
 * starts a cloud sync. getInstance must run before fetchParameters, because it creates the config
 * client. Each call to getInstance also refreshes the stored application context and re-applies
 * the default settings. On a successful fetch, each config entry becomes one equalizer parameter,
 * the failed-attempt marker is cleared and a non-forced sync runs. On failure, a reversed
 * timestamp records the first failed attempt, and any failure at least four days after that
 * timestamp forces a sync.
 */
package app.billing;

import android.content.Context;

import app.helpers.StringUtils;

import com.lorverix.global.database.AZ_DBManager;
import com.lorverix.global.database.MusicDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

public class RemoteConfigManager {

    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Weak, so the singleton does not keep a context alive; getInstance stores the application
     * context here.
     */
    private WeakReference<Context> contextRef;

    public static RemoteConfigManager getInstance(Context context){

        if (instance == null) {
            instance = new RemoteConfigManager();
        }

        // Replaced on every call, so later fetch callbacks use the newest context.
        instance.contextRef = new WeakReference(context.getApplicationContext());
        instance.initRemoteConfig();

        return instance;
    }

    private void initRemoteConfig() {

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Built with no options, so the library's default fetch settings apply.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    public void fetchParameters() {

            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {

                            if (task.isSuccessful()) {

                                // An empty config is treated as no update: nothing is saved and no
                                // sync runs.
                                if(remoteConfig.getAll() != null && remoteConfig.getAll().size() > 0){

                                    ArrayList<AZ_DBManager.EqP> eqParams = new ArrayList<>();

                                    for (Map.Entry<String, FirebaseRemoteConfigValue> entry : remoteConfig.getAll().entrySet()) {

                                        AZ_DBManager.EqP param = new AZ_DBManager.EqP();
                                        // Every "P" in the key is removed to form the index, e.g.
                                        // key "P12" becomes index "12".
                                        param.setParam_Index(entry.getKey().replace("P", ""));
                                        param.setParam_Value(entry.getValue().asString());
                                        eqParams.add(param);
                                    }

                                    MusicDatabase.getInstance((contextRef.get())).saveEqParams(eqParams);

                                    RemoteConfig.getInstance((contextRef.get()), true);

                                    //Reset the last try
                                    MusicDatabase.getInstance((contextRef.get())).saveSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry, "");
                                    
                                    // Non-forced sync, run after the fresh parameters have been
                                    // saved.
                                    AZ_DBManager.getInstance((contextRef.get())).syncFromCloud(false);
                                }
                            }
                            else {

                                //Only try to sync early each four days
                                String lastTry = MusicDatabase.getInstance((contextRef.get())).getSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry);
                                // A missing or empty marker means this is the first failure; the
                                // else branch records the current time.
                                if(lastTry != null && !lastTry.equals("")) {

                                        // The marker is stored with its digits reversed, so it is
                                        // reversed back before parsing. A value that fails to
                                        // parse stays 0, which reads as long ago and forces a
                                        // sync.
                                        lastTry = StringUtils.reverse(lastTry);

                                        long value = 0;
                                        try {
                                            value = Long.parseLong(lastTry);
                                        } catch (Exception ignored) {
                                        }

                                        // 345600000 ms is four days (4 × 86,400,000). The marker
                                        // is not updated here, so each later failure also forces a
                                        // sync until a success clears it.
                                        if (Math.abs(System.currentTimeMillis() - value) >= 345600000L)
                                            AZ_DBManager.getInstance((contextRef.get())).syncFromCloud(true);
                                }
                                else
                                    MusicDatabase.getInstance((contextRef.get())).saveSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry, StringUtils.reverse(String.valueOf(System.currentTimeMillis())));
                            }
                        }
                    });
    }
}
