package com.lorverix.global.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cloud.DynamoClientHolder;
import app.dialogs.FreshDatabase;
import app.helpers.AppUtils;

/** The cloud sync: remote switches and background images fetched, the device log sent, to the endpoint set. */
@RunWith(RobolectricTestRunner.class)
public class AZ_DBManagerTest {
    private Context context;
    private HttpServer server;
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<String> targets = new ArrayList<>();
    private final int rule56 = app.billing.RemoteConfig.rule56;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetStatics();
        // a DynamoDB stand-in on this machine: scans answer from two small tables, puts are kept
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                body = new JSONObject();
            }
            String answer = "{}";
            synchronized (requests) {
                requests.add(body);
                targets.add(target);
            }
            if (target.endsWith(".Scan")) {
                String table = body.optString("TableName");
                if (table.equals("EqP")) {
                    answer = "{\"Count\":1,\"ScannedCount\":1,\"Items\":[{\"Param_Index\":{\"S\":\"56\"},\"Param_Value\":{\"S\":\"1\"}}]}";
                } else if (table.equals("EqIMA")) {
                    answer = "{\"Count\":2,\"ScannedCount\":2,\"Items\":["
                            + "{\"Param_Index\":{\"S\":\"1\"},\"premium\":{\"S\":\"0\"},\"Param_Value\":{\"S\":\"one\"}},"
                            + "{\"Param_Index\":{\"S\":\"2\"},\"premium\":{\"S\":\"1\"},\"Param_Value\":{\"S\":\"two\"}}]}";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.0");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        resetStatics();
        app.billing.RemoteConfig.rule56 = rule56; // the sync reloads the remote switches
        FreshDatabase.forget();
    }

    /** The manager is a singleton with static in-flight marks: each test starts without them. */
    private static void resetStatics() throws Exception {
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

    private static long flag(String name) throws Exception {
        Field f = AZ_DBManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getLong(null);
    }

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
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DynamoClientHolder.KEY_ENDPOINT, "http://127.0.0.1:" + server.getAddress().getPort())
                .putString(DynamoClientHolder.KEY_ACCESS_KEY, "test")
                .putString(DynamoClientHolder.KEY_SECRET_KEY, "test")
                .apply();
    }

    @Test
    public void withNoEndpointSetNothingIsFetched() throws Exception {
        AZ_DBManager.getInstance(context).syncFromCloud(true);
        waitFor(() -> {
            try {
                return flag("lastScanStart") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(requests.isEmpty());
        assertTrue(MusicDatabase.getInstance(context).getEqParams().isEmpty());
        assertTrue(MusicDatabase.getInstance(context).getOnImageList().isEmpty());
    }

    @Test
    public void syncSavesTheRemoteSwitchesAndTheImages() throws Exception {
        pointAtTheServer();
        AZ_DBManager.getInstance(context).syncFromCloud(true);
        waitFor(() -> {
            try {
                return flag("lastScanStart") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        MusicDatabase db = MusicDatabase.getInstance(context);
        assertEquals("1", db.getEqParams().get("56"));
        assertEquals(1, app.billing.RemoteConfig.rule56); // the switches are reloaded from them
        List<HashMap<String, Object>> images = db.getOnImageList();
        assertEquals(2, images.size());
        assertEquals("two", images.get(1).get("VALUE"));
        assertEquals("1", images.get(1).get("PREMIUM"));
        assertEquals("2", db.getSetting(MusicDatabase.SettingKey.imgPackQtde));
        // the images asked for are those of the screen's size class
        JSONObject imageScan = requests.get(requests.size() - 1);
        assertEquals("EqIMA", imageScan.getString("TableName"));
        assertEquals("size = :resolucao", imageScan.getString("FilterExpression"));
    }

    @Test
    public void theDeviceLogIsSentAndThenCleared() throws Exception {
        pointAtTheServer();
        AppUtils.logBuffer = new ArrayList<>();
        AppUtils.logBuffer.add("a line");
        AZ_DBManager.getInstance(context).sendDeviceLog();
        waitFor(() -> {
            try {
                return flag("lastPutStart") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, requests.size());
        assertTrue(targets.get(0).endsWith(".PutItem"));
        JSONObject put = requests.get(0);
        assertEquals("EqL", put.getString("TableName"));
        assertTrue(put.getJSONObject("Item").getJSONObject("L").getString("S").contains("a line"));
        assertEquals(context.getString(com.lorverix.musicplayer.R.string.app_version_name),
                put.getJSONObject("Item").getJSONObject("version").getString("S"));
        assertTrue(AppUtils.logBuffer.isEmpty());
    }
}
