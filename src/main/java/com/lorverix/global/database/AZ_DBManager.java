/*
 * Copies DynamoDB rows into the app's MusicDatabase and uploads a device log. getInstance hands
 * out one shared object, refreshing its application-context reference and creating the client
 * holder when absent, so it has to run before syncFromCloud or sendDeviceLog. Each of those starts
 * an AsyncTask on its own minimum-priority thread: the scan reads the EqP and EqIMA tables into
 * MusicDatabase, and the put writes one item to EqL. A static start-time flag per task makes later
 * calls return early while that task is marked running, and a call arriving five minutes or more
 * after the start cancels it.
 */
package com.lorverix.global.database;

import app.billing.RemoteConfig;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.cloud.DynamoClientHolder;
import app.helpers.AppUtils;
import app.helpers.DeviceUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedList;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import com.lorverix.musicplayer.R;

public class AZ_DBManager {
    public static final Regions usEast1Region = Regions.US_EAST_1;
    public static final Regions usWest2Region = Regions.US_WEST_2;
    /**
     * Five minutes in milliseconds. A task marked running for at least this long is cancelled by
     * the next call, which still returns without starting one; only the call after that starts
     * fresh.
     */
    private static long timeOutSync = 5 * 60 * 1000;
    private static AZ_DBManager instance = null;
    /**
     * Start time of the scan marked running, or 0 when none is; volatile because the background
     * thread clears it. lastPutStart plays the same role for sendDeviceLog.
     */
    private static volatile long lastScanStart = 0;
    private static volatile long lastPutStart = 0;
    /**
     * Held only so that a scan running past timeOutSync can be cancelled; putTask does the same
     * for uploads.
     */
    private static AsyncTask scanTask = null;
    private static AsyncTask putTask = null;
    /**
     * Weak reference to the application context, replaced by every getInstance call; each use
     * casts the result of get().
     */
    private WeakReference contextRef;
    /**
     * Set to null after any caught failure, so the next getInstance call creates a new holder and
     * client.
     */
    private DynamoClientHolder dynamoClientHolder = null;

    private AZ_DBManager() {
    }

    /**
     * Creates the instance on first use without locking. Every call swaps in the given context's
     * application context, so the stored reference never points at an Activity.
     */
    public static AZ_DBManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AZ_DBManager();
        }
        instance.contextRef = new WeakReference(ctx.getApplicationContext());
        instance.initClient();
        return instance;
    }

    private void initClient() {
        if (dynamoClientHolder == null) {
            dynamoClientHolder = new DynamoClientHolder((Context) contextRef.get());
        }
    }

    /**
     * Scans the remote tables in the background. fetchParams adds a full scan of EqP before the
     * EqIMA scan, which runs whether or not fetchParams is set.
     */
    public void syncFromCloud(final boolean fetchParams) {
        // A nonzero flag means a scan is marked running, so this call returns without starting
        // one. Math.abs lets a clock moved backwards count too. For example, a flag set at 0:00 is
        // cancelled and cleared by a call at 5:00 or later, and the call after that starts a new
        // scan.
        if (lastScanStart > 0) {
            if (Math.abs(System.currentTimeMillis() - lastScanStart) >= timeOutSync) {
                if (scanTask != null) {
                    scanTask.cancel(true);
                    lastScanStart = 0;
                }
            }
            return;
        }
        // Offline calls return without touching the flag.
        if (!AppUtils.isNetworkConnected((Context) contextRef.get())) {
            return;
        }
        try {
            // The start time also serves as a token: the task clears lastScanStart only while it
            // still holds this value, so a stale task cannot clear the flag of a newer scan.
            final long scanStart = System.currentTimeMillis();
            synchronized (AZ_DBManager.class) {
                lastScanStart = scanStart;
            }
            scanTask = null;
            scanTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        AmazonDynamoDBClient dynamoDBClient = dynamoClientHolder.getClient();
                        DynamoDBMapper mapper = DynamoDBMapper.builder().dynamoDBClient(dynamoDBClient).build();
                        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
                        if (fetchParams) {
                            // Iterating the PaginatedList loads all pages, so the list ends up
                            // holding every EqP row the scan returns.
                            PaginatedList<EqP> result = mapper.scan(EqP.class, scanExpression);
                            ArrayList<EqP> list = new ArrayList<EqP>();
                            for (EqP p : result) {
                                list.add(p);
                            }
                            // An empty result leaves the saved params as they are; otherwise they
                            // are saved before RemoteConfig.getInstance is called with true.
                            if (list.size() > 0) {
                                MusicDatabase.getInstance((Context) contextRef.get()).saveEqParams(list);
                                RemoteConfig.getInstance((Context) contextRef.get(), true);
                            }
                        }
                        Map<String, AttributeValue> resultCondition = new HashMap<>();
                        // Supported image resolutions; the screen width picks the closest one
                        ArrayList<Integer> valores = new ArrayList<Integer>();
                        valores.add(360);
                        valores.add(540);
                        valores.add(720);
                        valores.add(1080);
                        valores.add(1440);
                        int nfVal = AppUtils.findClosestIndex(valores, String.valueOf(((Context) contextRef.get()).getResources().getDisplayMetrics().widthPixels), 2);
                        // The chosen value fills the :resolucao placeholder of the filter "#size =
                        // :resolucao", where #size stands for the size attribute.
                        resultCondition.put(":resolucao", new AttributeValue().withS(String.valueOf(nfVal)));
                        Map<String, String> resultNames = new HashMap<>();
                        resultNames.put("#size", "size");
                        // Only EqIMA rows whose size attribute equals the chosen resolution string
                        // are returned.
                        PaginatedList<EqIMA> result = mapper.scan(EqIMA.class, new DynamoDBScanExpression().withFilterExpression("#size = :resolucao").withExpressionAttributeNames(resultNames).withExpressionAttributeValues(resultCondition));
                        ArrayList<EqIMA> listIm = new ArrayList<EqIMA>();
                        for (EqIMA im : result) {
                            listIm.add(im);
                        }
                        // Example: with a stored imgPackQtde of 10, a result of 12 images stores
                        // the current time in imgPackAcess and 12 in imgPackQtde, while 10 or
                        // fewer leaves both settings alone. A missing or empty count reads as 0,
                        // and a non-numeric one throws into the catch below. The images are saved
                        // in either case.
                        if (listIm.size() > 0) {
                            String imgPackQtde = MusicDatabase.getInstance((Context) contextRef.get()).getSetting(MusicDatabase.SettingKey.imgPackQtde);
                            if (imgPackQtde == null || imgPackQtde.equals("")) {
                                imgPackQtde = "0";
                            }
                            if (result.size() > Integer.parseInt(imgPackQtde)) {
                                MusicDatabase.getInstance((Context) contextRef.get()).saveSetting(MusicDatabase.SettingKey.imgPackAcess, String.valueOf(System.currentTimeMillis()));
                                MusicDatabase.getInstance((Context) contextRef.get()).saveSetting(MusicDatabase.SettingKey.imgPackQtde, String.valueOf(result.size()));
                            }
                            MusicDatabase.getInstance((Context) contextRef.get()).saveImages(listIm);
                        }
                    } catch (Exception e) {
                        // Network and service errors are expected and not reported
                        if (!e.getClass().getName().equals(UnknownHostException.class.getName()) && !e.getClass().getName().equals(AmazonClientException.class.getName()) && !e.getClass().getName().equals(IllegalStateException.class.getName()) && !e.getClass().getName().equals(AmazonServiceException.class.getName())) {
                            AppUtils.logError(false, e, (Context) contextRef.get());
                        }
                        // The holder is dropped after any caught failure; getInstance builds a new
                        // one on its next call.
                        dynamoClientHolder = null;
                    }
                    // Cleared after both success and a caught failure, so the next call can start
                    // a new scan, unless a newer scan has already taken over the flag.
                    synchronized (AZ_DBManager.class) {
                        if (lastScanStart == scanStart) {
                            lastScanStart = 0;
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    Thread th = new Thread(runnable);
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                }
            }, new Void[0]);
        } catch (Exception e) {
            if (!e.getClass().getName().equals(UnknownHostException.class.getName()) && !e.getClass().getName().equals(AmazonClientException.class.getName()) && !e.getClass().getName().equals(IllegalStateException.class.getName()) && !e.getClass().getName().equals(AmazonServiceException.class.getName())) {
                AppUtils.logError(false, e, (Context) contextRef.get());
            }
            // Failures while creating or starting the task drop the holder and clear the flag
            // unconditionally, so the next call can try again.
            dynamoClientHolder = null;
            lastScanStart = 0;
        }
    }

    /**
     * Uploads one log item to the EqL table. It uses the same time-out guard, offline check,
     * start-time token and thread setup as syncFromCloud, with lastPutStart and putTask.
     */
    public void sendDeviceLog() {
        if (lastPutStart > 0) {
            if (Math.abs(System.currentTimeMillis() - lastPutStart) >= timeOutSync) {
                if (putTask != null) {
                    putTask.cancel(true);
                    lastPutStart = 0;
                }
            }
            return;
        }
        if (!AppUtils.isNetworkConnected((Context) contextRef.get())) {
            return;
        }
        try {
            final long putStart = System.currentTimeMillis();
            synchronized (AZ_DBManager.class) {
                lastPutStart = putStart;
            }
            putTask = null;
            putTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        AmazonDynamoDBClient dynamoDBClient = dynamoClientHolder.getClient();
                        Map<String, AttributeValue> resultCondition = new HashMap<String, AttributeValue>();
                        resultCondition.put("Id", new AttributeValue().withS(DeviceUtils.getAndroidId((Context) contextRef.get())));
                        resultCondition.put("Time", new AttributeValue().withS(AppUtils.getTimestamp()));
                        // Both appendLog calls run before manageLog(3, null) is read into L. The
                        // second call passes the device maker and model, the Android release and
                        // the memory info from AppUtils.
                        AppUtils.appendLog((Context) contextRef.get(), "---End---", null, null, null, null, null, null, null);
                        AppUtils.appendLog((Context) contextRef.get(), "---End---", null, "Nome", "Android", "Free Memory", Build.MANUFACTURER + " - " + Build.MODEL, Build.VERSION.RELEASE, AppUtils.getMemoryInfo((Context) contextRef.get()));
                        resultCondition.put("L", new AttributeValue().withS(AppUtils.manageLog(3, null)));
                        resultCondition.put("version", new AttributeValue().withS(((Context) contextRef.get()).getString(R.string.app_version_name)));
                        dynamoDBClient.putItem(new PutItemRequest().withTableName("EqL").withItem(resultCondition));
                        // The log buffer is emptied only after putItem returns, so a failed upload
                        // leaves it in place for the next attempt.
                        AppUtils.logBuffer = new ArrayList<String>();
                    } catch (Exception e) {
                        // The same exact-name filter as in the scan, applied here to three
                        // classes.
                        if (!e.getClass().getName().equals(UnknownHostException.class.getName()) && !e.getClass().getName().equals(AmazonClientException.class.getName()) && !e.getClass().getName().equals(AmazonServiceException.class.getName())) {
                            AppUtils.logError(false, e, (Context) contextRef.get());
                        }
                        dynamoClientHolder = null;
                    }
                    synchronized (AZ_DBManager.class) {
                        if (lastPutStart == putStart) {
                            lastPutStart = 0;
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    Thread th = new Thread(runnable);
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                }
            }, new Void[0]);
        } catch (Exception e) {
            if (!e.getClass().getName().equals(UnknownHostException.class.getName()) && !e.getClass().getName().equals(AmazonClientException.class.getName()) && !e.getClass().getName().equals(AmazonServiceException.class.getName())) {
                AppUtils.logError(false, e, (Context) contextRef.get());
            }
            dynamoClientHolder = null;
            lastPutStart = 0;
        }
    }

    /**
     * Maps a row of the EqIMA table. The mapper fills it through the setters, and
     * MusicDatabase.saveImages receives it as a RemoteImage.
     */
    @DynamoDBTable(tableName = "EqIMA")
    public static class EqIMA implements MusicDatabase.RemoteImage {
        private String Param_Index;
        private String Param_Premium;
        private String Param_Value;

        @DynamoDBHashKey(attributeName = "Param_Index")
        public String getParam_Index() {
            return this.Param_Index;
        }

        public void setParam_Index(String Param_Index) {
            this.Param_Index = Param_Index;
        }

        @DynamoDBHashKey(attributeName = "premium")
        public String getParam_Premium() {
            return this.Param_Premium;
        }

        public void setParam_Premium(String Param_Premium) {
            this.Param_Premium = Param_Premium;
        }

        @DynamoDBHashKey(attributeName = "Param_Value")
        public String getParam_Value() {
            return this.Param_Value;
        }

        public void setParam_Value(String Param_Value) {
            this.Param_Value = Param_Value;
        }
    }

    /**
     * Maps a row of the EqP table with two string attributes, which MusicDatabase.saveEqParams
     * receives as a RemoteParam.
     */
    @DynamoDBTable(tableName = "EqP")
    public static class EqP implements MusicDatabase.RemoteParam {
        private String Param_Index;
        private String Param_Value;

        @DynamoDBHashKey(attributeName = "Param_Index")
        public String getParam_Index() {
            return this.Param_Index;
        }

        public void setParam_Index(String Param_Index) {
            this.Param_Index = Param_Index;
        }

        @DynamoDBHashKey(attributeName = "Param_Value")
        public String getParam_Value() {
            return this.Param_Value;
        }

        public void setParam_Value(String Param_Value) {
            this.Param_Value = Param_Value;
        }
    }
}
