/*
 * Exercises AZ_DBManager's cloud sync against a local CloudTablesServer that serves tables from a
 * folder in the project. Before and after each test, reflection clears the manager's static
 * singleton, task fields and start timestamps, and tearDown also restores the RemoteConfig statics
 * a sync overwrites. Tests point the app at the server by writing the endpoint and keys into the
 * default shared preferences, start a sync or a log upload, then poll until the matching start
 * timestamp reads 0. Only then do they check MusicDatabase and the items the server kept.
 */
package com.lorverix.global.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;


import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.billing.RemoteConfig;
import app.cloud.DynamoClientHolder;
import app.dialogs.FreshDatabase;
import app.helpers.AppUtils;
import host.CloudTablesServer;

/**
 * The cloud sync: remote switches and background images fetched, the device log sent, to the
 * endpoint set, here the cloud tables stand-in (stubs/host) over its shipped tables.
 */
@RunWith(RobolectricTestRunner.class)
public class AZ_DBManagerTest {
    private Context context;
    private CloudTablesServer server;
    /**
     * Read once per test instance, before any sync runs, so tearDown can put back the value a sync
     * replaced.
     */
    private final int rule56 = RemoteConfig.rule56;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetStatics();
        // Port 0 lets the server take any free port; pointAtTheServer reads the real one back
        // through port().
        server = new CloudTablesServer(0, new File("stubs/host/cloud-tables"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetStatics();
        RemoteConfig.debugMode = false;
        RemoteConfig.contextToken = "";
        RemoteConfig.rule56 = rule56; // the sync reloads the remote switches
        FreshDatabase.forget();
    }

    /** The manager is a singleton with static in-flight marks: each test starts without them. */
    private static void resetStatics() throws Exception {
        // Reference fields are set to null and the two long fields to 0. A renamed field throws
        // NoSuchFieldException and fails setup.
        for (String name : new String[]{"instance", "scanTask", "putTask"}) {
            Field f = AZ_DBManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String name : new String[]{"lastScanStart", "lastPutStart"}) {
            Field f = AZ_DBManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(null, 0);
        }
    }

    /**
     * Reads a static long of the manager; the tests read the scan and put start times, which are 0
     * when nothing is in flight.
     */
    private static long flag(String name) throws Exception {
        Field f = AZ_DBManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getLong(null);
    }

    /**
     * Polls for up to 10 seconds. Each round first drains the main looper so posted callbacks run,
     * then tests the condition, then sleeps 20 ms. It throws AssertionError once the deadline has
     * passed.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            SystemClock.sleep(20);
        }
    }

    private void pointAtTheServer() {
        // apply() updates the in-memory preferences at once, so a sync started right after this
        // call sees the endpoint.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DynamoClientHolder.KEY_ENDPOINT, "http://127.0.0.1:" + server.port())
                .putString(DynamoClientHolder.KEY_ACCESS_KEY, "test")
                .putString(DynamoClientHolder.KEY_SECRET_KEY, "test")
                .apply();
    }

    @Test
    public void withNoEndpointSetNothingIsFetched() throws Exception {
        // No endpoint is set, so nothing is fetched. The poll passes as soon as no scan is marked,
        // which also holds if no scan ever began.
        AZ_DBManager.getInstance(context).syncFromCloud(true);
        waitFor(() -> {
            try {
                return flag("lastScanStart") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Both tables stay empty.
        assertTrue(MusicDatabase.getInstance(context).getEqParams().isEmpty());
        assertTrue(MusicDatabase.getInstance(context).getOnImageList().isEmpty());
    }

    @Test
    public void withoutRemoteConfigFourDaysAfterTheLastTryTheSyncSavesTheSwitchesAndTheImages() throws Exception {
        pointAtTheServer();
        // Five days is 5 * 24 * 3600 * 1000 = 432,000,000 ms, past the four days of 345,600,000 ms
        // that the test name gives. The last factor is long, so the product is computed in long.
        MusicDatabase db = MusicDatabase.getInstance(context);
        // the last remote config try, five days ago (stored reversed, as the app stores it)
        db.saveSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry,
                new StringBuilder(String.valueOf(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L)).reverse().toString());
        RemoteConfig.fetch(context, false); // no remote config here: the fetch fails
        waitFor(() -> {
            try {
                return flag("lastScanStart") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Parameter "1" comes back as "true" from the saved switches.
        assertEquals("true", db.getEqParams().get("1"));
        assertTrue(RemoteConfig.debugMode); // the switches are reloaded from them
        // the images of the screen's size class only (320 pixels wide: class 0, for 360)
        List<HashMap<String, Object>> images = db.getOnImageList();
        assertEquals(2, images.size());
        // Of the two rows, the second is the stars image of the 360 class, marked premium.
        assertEquals("stars_360", images.get(1).get("VALUE"));
        assertEquals("1", images.get(1).get("PREMIUM"));
        // The image pack count is stored as the string "2", matching the two rows.
        assertEquals("2", db.getSetting(MusicDatabase.SettingKey.imgPackQtde));

        AppUtils.checkAndClearDatabase(context, true); // the debug drawer's "Send log", with switch 2 as shipped
        // The upload lands exactly one item in the server's EqL table.
        waitFor(() -> server.items("EqL").size() == 1);
    }

    @Test
    public void theDeviceLogIsSentAndThenCleared() throws Exception {
        pointAtTheServer();
        // A fresh buffer holding one line, so the checks on the sent text and on the cleared
        // buffer concern only this test.
        AppUtils.logBuffer = new ArrayList<>();
        AppUtils.logBuffer.add("a line");
        AZ_DBManager.getInstance(context).sendDeviceLog();
        waitFor(() -> {
            try {
                // lastPutStart back at 0 means the put is no longer in flight.
                return flag("lastPutStart") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<JsonObject> kept = server.items("EqL");
        assertEquals(1, kept.size());
        // Items are attribute maps keyed by type, so the log text is the string "S" inside
        // attribute "L".
        assertTrue(kept.get(0).getAsJsonObject("L").get("S").getAsString().contains("a line"));
        // The item's version attribute carries the app's version name string.
        assertEquals(context.getString(com.lorverix.musicplayer.R.string.app_version_name),
                kept.get(0).getAsJsonObject("version").get("S").getAsString());
        // The buffer is emptied once the put has succeeded.
        assertTrue(AppUtils.logBuffer.isEmpty());
    }
}
