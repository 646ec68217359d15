package app.billing;

import android.content.Context;

import app.helpers.StringUtils;

import com.lorverix.global.database.AZ_DBManager;
import com.lorverix.global.database.MusicDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import l7.h_2;

import r9.i_2;
import r9.j_2;

public class RemoteConfigManager {

    private static RemoteConfigManager instance;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    private WeakReference<Context> contextRef;

    public static RemoteConfigManager getInstance(Context context){

        if (instance == null) {
            instance = new RemoteConfigManager();
        }

        // The context is replaced on every call, so the latest caller's application context is
        // used. As a weak reference, get() may later return null.
        instance.contextRef = new WeakReference(context.getApplicationContext());
        // Runs on every getInstance call, so remoteConfig is rebuilt and its settings are applied
        // again each time.
        instance.initRemoteConfig();

        return instance;
    }

    private void initRemoteConfig() {

        remoteConfig = com.google.firebase.remoteconfig.a_2.j();

        i_2 configSettings = new i_2.b_2()
                .c();

        remoteConfig.s(configSettings);
    }

    public void fetchParameters() {

            remoteConfig.h()
                    .c(new l7.d_2() {
                        @Override
                        public void a(h_2 task) {

                            if (task.n()) {

                                if(remoteConfig.i() != null && remoteConfig.i().size() > 0){

                                    ArrayList<AZ_DBManager.EqP> eqParams = new ArrayList<>();

                                    for (Map.Entry<String, j_2> entry : remoteConfig.i().entrySet()) {

                                        AZ_DBManager.EqP param = new AZ_DBManager.EqP();
                                        // Every "P" is removed, not only a leading one. For
                                        // example, "P12" gives index "12".
                                        param.setParam_Index(entry.getKey().replace("P", ""));
                                        param.setParam_Value(entry.getValue().a());
                                        eqParams.add(param);
                                    }

                                    // An empty or null i() map skips everything below, including
                                    // the last-try reset.
                                    MusicDatabase.getInstance((contextRef.get())).saveEqParams(eqParams);

                                    RemoteConfig.getInstance((contextRef.get()), true);

                                    //Reset the last try
                                    MusicDatabase.getInstance((contextRef.get())).setSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry, "");
                                    
                                    AZ_DBManager.getInstance((contextRef.get())).syncFromCloud(false);
                                }
                            }
                            else {

                                //Only try to sync early each four days
                                String lastTry = MusicDatabase.getInstance((contextRef.get())).getSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry);
                                // A missing or empty value means no earlier attempt is recorded.
                                // The else branch then stores the current time without syncing.
                                if(lastTry != null && !lastTry.equals("")) {

                                        // The timestamp is stored reversed. For example,
                                        // "0987654321" reads back as 1234567890.
                                        lastTry = StringUtils.reverse(lastTry);

                                        long value = 0;
                                        try {
                                            // If parsing fails, value stays 0. That time is far in
                                            // the past, so the sync below runs.
                                            value = Long.parseLong(lastTry);
                                        } catch (Exception ignored) {
                                        }

                                        // 345600000 ms is 4 days (4 × 24 × 3600 × 1000). abs()
                                        // also triggers when the stored time is 4+ days ahead. The
                                        // stored time is not updated here, so later calls keep
                                        // syncing until a success clears it.
                                        if (Math.abs(System.currentTimeMillis() - value) >= 345600000L)
                                            AZ_DBManager.getInstance((contextRef.get())).syncFromCloud(true);
                                }
                                else
                                    MusicDatabase.getInstance((contextRef.get())).setSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry, StringUtils.reverse(String.valueOf(System.currentTimeMillis())));
                            }
                        }
                    });
    }
}
