/*
 * Wraps the Play Billing client to sell and restore one-time products, and turns each owned
 * product into a marker string in MusicDatabase that static helpers such as hasPreset and
 * getPresetStatus read later without a store connection. Each store request starts through
 * connectThen, which builds a BillingClient, connects it and runs the request on a low-priority
 * worker thread, while UI work and callbacks are posted to the main thread. Purchases reach
 * handlePurchases either from the client's update listener after launchPurchase or from
 * queryPurchases. A request's PurchaseCallback is held weakly and cleared after its first result.
 * The showMessages flag fixed at construction decides whether an instance may buy (true) or load
 * prices (false).
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import app.helpers.AppUtils;
import app.helpers.DeviceUtils;
import app.helpers.CryptoUtil;
import app.helpers.StringUtils;
import app.dialogs.DialogHelper;

import callbacks.PurchaseCallback;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import toast.Toaster;

/**
 * One instance owns one BillingClient, one worker thread and the pending purchase state. The
 * product ids are static and shared by every instance, and the marker helpers are static so
 * screens can check ownership without an instance.
 */
public class BillingManager {
    private final int retryLimit = 10;
    private BillingClient billingClient;
    private WeakReference<PurchaseCallback> callback;
    private ArrayList pendingList = null;
    private boolean pendingFlag = false;
    /**
     * connected is set only by the state listener in connectThen and cleared by disconnect or a
     * service drop. showMessages also gates every toast and dialog except the cancel and error
     * toasts in purchaseListener.
     */
    private boolean connected = false, showMessages = false;
    /**
     * Set to the product id when a purchase flow is launched, so a later queryPurchases (after an
     * already-owned answer) narrows its result to that product; checkPurchaseAndQuery resets it so
     * its query becomes a full sync.
     */
    private String pendingSku = null;
    /**
     * Shared product ids; initSkus fills skuOneX, skuTwo to skuTen and skuSubscription, and the
     * other fields keep whatever value they are assigned elsewhere.
     */
    public static String skuOne = "";
    public static String skuOneB = "";
    public static String skuTwoHundred = "";
    public static String skuOneX = "";
    public static String skuSubscription = "";
    public static String skuTwo = "";
    public static String skuThree = "";
    public static String skuFour = "";
    public static String skuFive = "";
    public static String skuSix = "";
    public static String skuSeven = "";
    public static String skuEight = "";
    public static String skuNine = "";
    public static String skuTen = "";
    public static String skuHundred = "";

    /**
     * connectThen creates the worker thread and handler again after each disconnect; mainHandler
     * is created once and reused for posting dialogs, toasts and callbacks to the UI thread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;

    /**
     * Weak references keep the manager from holding the activity alive; contextRef holds the
     * application context, and launchPurchase and loadPrices replace activityRef with the caller's
     * activity.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<Context> contextRef;

    /**
     * Receives one map per matched product with "ID" and "PRICE" keys, plus "PRICE_NUMBER" for
     * some, or null when the query fails; it is always called on the main thread.
     */
    public interface PriceCallback {
        void onPricesLoaded(ArrayList<HashMap<String, String>> list);
    }

    /**
     * No connection is opened here; the first request that goes through connectThen creates the
     * client and connects it.
     */
    public BillingManager(Activity activity, boolean showMessages) {
        this.showMessages = showMessages;
        initSkus();
        this.activityRef = new WeakReference<>(activity);
        this.contextRef = new WeakReference<>(activity.getApplicationContext());
        attach(activity);
    }

    // Monta os ids dos produtos uma única vez
    public static void initSkus() {
        // skuOneX doubles as the "already built" flag, so calls after a successful first build
        // return without rebuilding every id.
        if (!skuOneX.equals("")) {
            return;
        }

        // Each id joins the reversed prefix from buildSkuPart with the decrypted tail from
        // buildSkuSuffix for the same type number; types 1 to 11 map in order to the fields below.
        skuOneX = buildSkuPart(1) + buildSkuSuffix(1);
        skuTwo = buildSkuPart(2) + buildSkuSuffix(2);
        skuThree = buildSkuPart(3) + buildSkuSuffix(3);
        skuFour = buildSkuPart(4) + buildSkuSuffix(4);
        skuFive = buildSkuPart(5) + buildSkuSuffix(5);
        skuSix = buildSkuPart(6) + buildSkuSuffix(6);
        skuSeven = buildSkuPart(7) + buildSkuSuffix(7);
        skuEight = buildSkuPart(8) + buildSkuSuffix(8);
        skuNine = buildSkuPart(9) + buildSkuSuffix(9);
        skuTen = buildSkuPart(10) + buildSkuSuffix(10);
        skuSubscription = buildSkuPart(11) + buildSkuSuffix(11);
    }

    /**
     * Reads the purchase-step counter that savePresetMarker keeps for ids 3 to 6. It returns 0
     * when the id is outside that range, when nothing is stored, or when parsing throws, which is
     * logged.
     */
    public static int getPresetStatus(Activity activity, int id) {
        try {
            String v = null;
            if (id == 3) {
                v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI1A);
            }
            else if (id == 4) {
                v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI2A);
            }
            else if (id == 5) {
                v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI3A);
            }
            else if (id == 6) {
                v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI4A);
            }

            // savePresetMarker stores step 1..4 as the reversed char code of '1'..'4' ("94".."25")
            if (v != null && !v.equals("")) {
                // Worked trace: stored "94" reverses to "49", and 49 - '0' (48) gives step 1;
                // stored "25" gives 52 - 48 = 4.
                return Integer.parseInt(StringUtils.reverse(v)) - '0';
            }
        }
        catch (Exception e) {
            AppUtils.logError(false, e, activity);
        }
        return 0;
    }

    /**
     * The BillingClient calls this after launchBillingFlow finishes, and routes the result by
     * response code: success, already owned, user cancel, or any other error.
     */
    PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List purchases) {
            AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "9", null, null);
            // A successful flow goes to handlePurchases with start false, so products missing from
            // this update keep their markers.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                try {
                    handlePurchases(result, purchases, false);
                }
                catch (Exception e) {
                    AppUtils.logError(false, e, activityRef.get());
                }
            }
            else {
                // The store refused because the product is already owned, so markers are re-synced
                // whichever way the dialog closes.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                    builder.setMessage(R.string.billing_item_already_owned);
                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Fecha com OK → sincronizar
                            queryPurchases();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Fecha sem OK (voltar, tocar fora etc.) → sincronizar
                            queryPurchases();
                        }
                    });
                    // If the dialog cannot be shown, for example when the activity is gone, the
                    // sync runs at once so the markers still update.
                    try {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    catch (Exception e) {
                        AppUtils.logError(false, e, contextRef.get());
                        queryPurchases();
                    }
                }
                else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Toaster.makeText(contextRef.get(), contextRef.get().getString(R.string.billing_purchase_cancelled), Toast.LENGTH_SHORT).show();
                    if (callback != null && callback.get() != null) {
                        callback.get().onPurchasesResult(new ArrayList());
                        callback = null;
                    }
                }
                else {
                    if (activityRef.get() != null) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            Toaster.makeText(activityRef.get(), activityRef.get().getString(R.string.billing_service_unavailable), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toaster.makeText(activityRef.get(), activityRef.get().getString(R.string.billing_generic_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Every other error code is logged with its code and debug message before the
                    // caller gets an empty list.
                    AppUtils.logError(false, new Exception(String.valueOf("Error " + result.getResponseCode() + " " + result.getDebugMessage())), activityRef.get());
                    if (callback != null && callback.get() != null) {
                        callback.get().onPurchasesResult(new ArrayList());
                        callback = null;
                    }
                }
                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "10", null, null);
            }
        }
    };

    /**
     * Turns a purchase list into saved markers and a list of owned product ids for the callback.
     * start is true only for a full sync from queryPurchases, and only then are markers of
     * products absent from the list cleared.
     */
    private void handlePurchases(BillingResult result, List purchases, boolean start) {
        // Everything runs on the main thread, because the billing listeners call in from their own
        // threads and the dialogs and callbacks below need the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "11", null, null);
                // A failed query gives the caller an empty list, and the saved markers are left
                // unchanged.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (showMessages) {
                        Toaster.makeText(contextRef.get(), contextRef.get().getString(R.string.billing_connection_error), Toast.LENGTH_SHORT).show();
                    }
                    if (callback != null && callback.get() != null) {
                        callback.get().onPurchasesResult(new ArrayList());
                        callback = null;
                    }
                    return;
                }
                Purchase foundI1 = null;
                Purchase foundI2 = null;
                Purchase foundI3 = null;
                Purchase foundI4 = null;
                Purchase foundZ = null;
                Purchase foundF1 = null;
                // Every purchase is passed to acknowledgePurchase, pending ones included, but only
                // state 1 (purchased) counts. Only the first SKU of a purchase is compared, and if
                // two purchases match the same id the later one is kept, since only presence
                // matters.
                for (Object tempP : purchases) {
                    Purchase p = (Purchase) tempP;
                    acknowledgePurchase(p);
                    if (p.getPurchaseState() == 1) {
                        if (p.getSkus().get(0).equals(skuThree)) {
                            foundI1 = p;
                        }
                        else if (p.getSkus().get(0).equals(skuFour)) {
                            foundI2 = p;
                        }
                        else if (p.getSkus().get(0).equals(skuFive)) {
                            foundI3 = p;
                        }
                        else if (p.getSkus().get(0).equals(skuSix)) {
                            foundI4 = p;
                        }
                        else if (p.getSkus().get(0).equals(skuOneX)) {
                            foundZ = p;
                        }
                        else if (p.getSkus().get(0).equals(skuTwo)) {
                            foundF1 = p;
                        }
                    }
                }
                // The marker is the Android ID joined with the hash of the key's name, then
                // reversed. Example: ID "ab12" and hash -57 give "ab12-57", stored as "75-21ba".
                if (foundI1 != null) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI1, StringUtils.reverse(DeviceUtils.getAndroidId(contextRef.get()) + MusicDatabase.SettingKey.EqPresetBaseI1.name().hashCode()));
                }
                else if (start) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI1, "");
                }
                if (foundI2 != null) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI2, StringUtils.reverse(DeviceUtils.getAndroidId(contextRef.get()) + MusicDatabase.SettingKey.EqPresetBaseI2.name().hashCode()));
                }
                else if (start) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI2, "");
                }
                if (foundI3 != null) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI3, StringUtils.reverse(DeviceUtils.getAndroidId(contextRef.get()) + MusicDatabase.SettingKey.EqPresetBaseI3.name().hashCode()));
                }
                else if (start) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI3, "");
                }
                if (foundI4 != null) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI4, StringUtils.reverse(DeviceUtils.getAndroidId(contextRef.get()) + MusicDatabase.SettingKey.EqPresetBaseI4.name().hashCode()));
                }
                else if (start) {
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI4, "");
                }
                // The result order is fixed (skuThree to skuSix, then skuOneX, then skuTwo)
                // whatever order the store returns.
                final ArrayList purchasesFinal = new ArrayList();
                if (foundI1 != null) {
                    purchasesFinal.add(skuThree);
                }
                if (foundI2 != null) {
                    purchasesFinal.add(skuFour);
                }
                if (foundI3 != null) {
                    purchasesFinal.add(skuFive);
                }
                if (foundI4 != null) {
                    purchasesFinal.add(skuSix);
                }
                if (foundZ != null) {
                    purchasesFinal.add(skuOneX);
                }
                if (foundF1 != null) {
                    purchasesFinal.add(skuTwo);
                }

                // Only skuOneX and skuTwo set the base markers and trigger the success dialog; a
                // list with only the other products goes straight to the callback.
                if (foundZ == null && foundF1 == null) {
                    if (start) {
                        // Se não tem, limpa as marcas
                        MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetDBase, "");
                        MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseF1, "");
                        MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBase, "");
                    }
                    if (callback != null && callback.get() != null) {
                        callback.get().onPurchasesResult(purchasesFinal);
                        callback = null;
                    }
                }
                else {
                    // The DBase stamp is the reversed current time in milliseconds, and Base is a
                    // reversed random number from 0 to 999, e.g. 407 is stored as "704". hasPreset
                    // only tests that Base is non-empty.
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetDBase, StringUtils.reverse(String.valueOf(System.currentTimeMillis())));
                    MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBase, StringUtils.reverse(String.valueOf(new Random().nextInt(1000))));
                    // The F1 marker is written only when skuTwo is owned, and hasPreset(…, 2)
                    // reads it.
                    if (foundF1 != null) {
                        MusicDatabase.getInstance(activityRef.get()).saveSetting(MusicDatabase.SettingKey.EqPresetBaseF1, StringUtils.reverse(String.valueOf(new Random().nextInt(1000)) + MusicDatabase.SettingKey.EqPresetBaseF1.name().hashCode()));
                    }

                    // In message mode the callback waits until the user closes the success dialog,
                    // by OK or by cancel, so the caller reacts after the user has seen it.
                    if (showMessages) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        builder.setMessage(R.string.billing_purchase_success);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null && callback.get() != null) {
                                    callback.get().onPurchasesResult(purchasesFinal);
                                    callback = null;
                                }
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null && callback.get() != null) {
                                    callback.get().onPurchasesResult(purchasesFinal);
                                    callback = null;
                                }
                            }
                        });
                        // If the dialog cannot be shown, the result is delivered at once so the
                        // caller is not left waiting.
                        try {
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        catch (Exception e) {
                            AppUtils.logError(false, e, contextRef.get());
                            if (callback != null && callback.get() != null) {
                                callback.get().onPurchasesResult(purchasesFinal);
                                callback = null;
                            }
                        }
                    }
                    else {
                        if (callback != null && callback.get() != null) {
                            callback.get().onPurchasesResult(purchasesFinal);
                            callback = null;
                        }
                    }
                }

                // Trace marker written at the end of every successful pass.
                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "13", null, null);
            }
        });
    }

    /**
     * Offline ownership check: any non-empty marker counts as owned. Ids 1, 100, 102, 200 and 201
     * share the base marker, id 2 reads F1, and ids 3 to 6 read I1 to I4, e.g. id 4 reads
     * EqPresetBaseI2.
     */
    public static boolean hasPreset(Activity activity, int id) {
        if (id == 1 || id == 100 || id == 102 || id == 200 || id == 201) {
            String v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBase);
            return v != null && !v.equals("");
        }
        else if (id == 2) {
            try {
                String v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseF1);
                return v != null && !v.equals("");
            }
            catch (Exception e) {
                AppUtils.logError(false, e, activity);
            }
            return false;
        }
        else if (id == 3) {
            try {
                String v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI1);
                return v != null && !v.equals("");
            }
            catch (Exception e) {
                AppUtils.logError(false, e, activity);
            }
            return false;
        }
        else if (id == 4) {
            try {
                String v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI2);
                return v != null && !v.equals("");
            }
            catch (Exception e) {
                AppUtils.logError(false, e, activity);
            }
            return false;
        }
        else if (id == 5) {
            try {
                String v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI3);
                return v != null && !v.equals("");
            }
            catch (Exception e) {
                AppUtils.logError(false, e, activity);
            }
            return false;
        }
        else if (id == 6) {
            try {
                String v = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.EqPresetBaseI4);
                return v != null && !v.equals("");
            }
            catch (Exception e) {
                AppUtils.logError(false, e, activity);
            }
            return false;
        }
        // Any other id is logged as an error and reported as not owned.
        AppUtils.logError(true, new Exception("Invalid id"), activity);
        return false;
    }

    /**
     * Asks the store for owned in-app purchases after ensuring a connection. It either narrows the
     * result to pendingSku or, when none is set, runs a full sync that may clear markers.
     */
    private void queryPurchases() {
        AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "17", null, null);
        connectThen(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "18", null, null);
                    // Only in-app products are queried; skuSubscription is priced in loadPrices
                    // but never restored here.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                            AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "19", null, null);
                            // After a purchase flow only the product just bought matters; the loop
                            // keeps at most its first matching purchase.
                            if (pendingSku != null) {
                                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "20", null, null);
                                List newList = new ArrayList();
                                for (Object tempP : purchases) {
                                    Purchase temp = (Purchase) tempP;
                                    if (temp.getSkus().get(0).equals(pendingSku)) {
                                        newList.add(temp);
                                        // Apenas 1 compra
                                        break;
                                    }
                                }
                                // When nothing matches, an info toast is shown, and
                                // handlePurchases still runs with the empty list so the callback
                                // gets an empty result.
                                if (newList.size() == 0 && showMessages) {
                                    mainHandler.post(() -> {
                                        Toaster.info(contextRef.get(), contextRef.get().getString(R.string.billing_no_purchases_found), Toast.LENGTH_LONG).show();
                                    });
                                }
                                handlePurchases(result, newList, false);
                            }
                            else {
                                // With no pending product this is a full sync, so start is true
                                // and markers of products the store no longer lists are cleared.
                                handlePurchases(result, purchases, true);
                            }
                            AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "21", null, null);
                        }
                    });
                }
                catch (Exception e) {
                    // A failure to start the query shows a connection error in message mode and is
                    // logged.
                    if (showMessages) {
                        mainHandler.post(() -> {
                            Toaster.makeText(contextRef.get(), contextRef.get().getString(R.string.billing_connection_error), Toast.LENGTH_SHORT).show();
                        });
                    }
                    AppUtils.logError(false, e, contextRef.get());
                }
            }
        });
    }

    // Revoke (debug drawer): clears every purchase mark, as a query that finds nothing does
    public void release() {
        // Only the ownership markers are cleared; the step counters (EqPresetBaseI1A to I4A) and
        // EqPresetBaseA1 are left as they are.
        for (MusicDatabase.SettingKey key : new MusicDatabase.SettingKey[] {MusicDatabase.SettingKey.EqPresetBaseI1, MusicDatabase.SettingKey.EqPresetBaseI2, MusicDatabase.SettingKey.EqPresetBaseI3, MusicDatabase.SettingKey.EqPresetBaseI4, MusicDatabase.SettingKey.EqPresetDBase, MusicDatabase.SettingKey.EqPresetBaseF1, MusicDatabase.SettingKey.EqPresetBase}) {
            MusicDatabase.getInstance(contextRef.get()).saveSetting(key, "");
        }
    }

    /**
     * Returns the saved answer from before the sync, then clears pendingSku and starts a full sync
     * in the background; the sync may change the markers later, so callers see the new state only
     * on a later hasPreset call.
     */
    public boolean checkPurchaseAndQuery(Activity activity, int status) {
        boolean r = hasPreset(activity, status);
        pendingSku = null;
        queryPurchases();
        return r;
    }

    /**
     * Starts a store purchase for the product chosen by status. The outcome arrives in
     * purchaseListener and then reaches the callback through handlePurchases, or reaches it
     * directly from an error path here.
     */
    public void launchPurchase(PurchaseCallback callback, Activity activity, int status) {
        // Purchases need message mode; otherwise the call is logged and returns without calling
        // the callback.
        if (!showMessages) {
            AppUtils.logError(true, new Exception("Exibir mensagem é desejável para usar a rotina de compra!"), activity);
            return;
        }

        // The billing flow and the dialogs that follow use the caller's activity.
        this.activityRef = new WeakReference<>(activity);

        connectThen(new Runnable() {
            @Override
            public void run() {
                // Status maps to a product: 1 to skuOneX, 2 to skuTwo, 3 to 6 to skuThree to
                // skuSix, and 100, 102, 200 and 201 to the other fields. Example: status 4 selects
                // skuFour, which handlePurchases saves under EqPresetBaseI2 and hasPreset(…, 4)
                // reads.
                final String selectedSku = status == 1 ? skuOneX : status == 2 ? skuTwo : status == 3 ? skuThree : status == 4 ? skuFour : status == 5 ? skuFive : status == 6 ? skuSix : status == 100 ? skuHundred : status == 102 ? skuOne : status == 200 ? skuTwoHundred : status == 201 ? skuOneB : "";
                try {
                    AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "14", null, null);
                    // The callback is stored before the query so that each exit path below can
                    // report to it.
                    BillingManager.this.callback = new WeakReference<>(callback);
                    List skuList = new ArrayList<>();
                    skuList.add(selectedSku);

                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();

                    AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "15", null, null);

                    billingClient.querySkuDetailsAsync(
                            params,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult result, List detailsList) {
                                    AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "16", null, null);
                                    // An OK answer may still list no product: that takes the error path
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null && !detailsList.isEmpty()) {
                                        // Only the first detail is used. Its id becomes
                                        // pendingSku, so an already-owned answer can re-sync just
                                        // this product. The flow's result comes back through
                                        // purchaseListener, not through this listener.
                                        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails((SkuDetails) detailsList.get(0))
                                                .build();
                                        // Ao voltar da compra
                                        pendingSku = ((SkuDetails) detailsList.get(0)).getSku();
                                        if (billingClient != null) {
                                            billingClient.launchBillingFlow(activityRef.get(), billingParams);
                                        }
                                    }
                                    else {
                                        // A failed or empty product lookup shows a connection
                                        // error and gives the caller an empty list.
                                        Toaster.makeText(contextRef.get(), contextRef.get().getString(R.string.billing_connection_error), Toast.LENGTH_SHORT).show();
                                        if (BillingManager.this.callback != null && BillingManager.this.callback.get() != null) {
                                            BillingManager.this.callback.get().onPurchasesResult(new ArrayList());
                                            BillingManager.this.callback = null;
                                        }
                                    }
                                }
                            }
                    );
                }
                catch (Exception e) {
                    // An exception while setting up the query is reported on the main thread,
                    // where the toast, the log and the callback all run.
                    mainHandler.post(() -> {
                        Toaster.makeText(contextRef.get(), contextRef.get().getString(R.string.billing_connection_error), Toast.LENGTH_SHORT).show();
                        AppUtils.logError(true, e, activityRef.get());
                        if (BillingManager.this.callback != null && BillingManager.this.callback.get() != null) {
                            BillingManager.this.callback.get().onPurchasesResult(new ArrayList());
                            BillingManager.this.callback = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches localized prices for a fixed set of products and hands them to the PriceCallback on
     * the main thread. synchronized covers only this setup call, not the asynchronous answer.
     */
    public synchronized void loadPrices(Boolean allPrices, Activity activity, PriceCallback last) {
        // Price loading needs the silent mode, the opposite of launchPurchase, so a messaging
        // instance logs the error and returns without calling the callback.
        if (showMessages) {
            AppUtils.logError(true, new Exception("Exibir mensagem não é desejável para usar a rotina de preço dos itens!"), activity);
            return;
        }
        this.activityRef = new WeakReference<>(activity);

        connectThen(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "22", null, null);
                    // skuOneX is always asked for; allPrices true adds only skuSubscription, while
                    // false adds skuTwo to skuSix, so the lists have two and six ids.
                    List<String> skus = new ArrayList<>();
                    skus.add(skuOneX);
                    if (!allPrices) {
                        skus.add(skuTwo);
                        skus.add(skuThree);
                        skus.add(skuFour);
                        skus.add(skuFive);
                        skus.add(skuSix);
                    }
                    else {
                        skus.add(skuSubscription);
                    }

                    // Every id, the subscription included, is queried as an in-app product.
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skus)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();

                    billingClient.querySkuDetailsAsync(
                            params,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                                    // The answer is moved to the main thread so the PriceCallback
                                    // can update the UI directly.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                                ArrayList listRet = new ArrayList();

                                                // Each returned detail is checked against every id
                                                // in its own try block, so a failure on one check is
                                                // logged and the rest still run. listRet follows the
                                                // order the store returns, not the order of the
                                                // request.
                                                for (Object tempList : skuDetailsList) {
                                                    SkuDetails temp = (SkuDetails) tempList;
                                                    try {
                                                        if (temp.getSku().equals(skuOneX)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuOneX);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            try {
                                                                // Price in micros as text, e.g. 1.99 becomes
                                                                // "1990000"; if reading it throws, the map simply
                                                                // lacks this key.
                                                                mapFinal.put("PRICE_NUMBER", String.valueOf(temp.getPriceAmountMicros()));
                                                            }
                                                            catch (Exception ee) {
                                                            }
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }

                                                    try {
                                                        if (temp.getSku().equals(skuSubscription)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuSubscription);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            try {
                                                                mapFinal.put("PRICE_NUMBER", String.valueOf(temp.getPriceAmountMicros()));
                                                            }
                                                            catch (Exception ee) {
                                                            }
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }

                                                    try {
                                                        // skuTwo to skuSix get only the ID and formatted
                                                        // PRICE, with no PRICE_NUMBER.
                                                        if (temp.getSku().equals(skuTwo)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuTwo);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }

                                                    try {
                                                        if (temp.getSku().equals(skuThree)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuThree);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }

                                                    try {
                                                        if (temp.getSku().equals(skuFour)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuFour);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }

                                                    try {
                                                        if (temp.getSku().equals(skuFive)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuFive);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }

                                                    try {
                                                        if (temp.getSku().equals(skuSix)) {
                                                            HashMap mapFinal = new HashMap();
                                                            mapFinal.put("ID", skuSix);
                                                            mapFinal.put("PRICE", temp.getPrice());
                                                            listRet.add(mapFinal);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        AppUtils.logError(false, e, activityRef.get());
                                                    }
                                                }
                                                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "23", null, null);
                                                // A successful query with no matching products still
                                                // delivers an empty list rather than null.
                                                if (last != null) {
                                                    last.onPricesLoaded(listRet);
                                                }
                                            }
                                            else {
                                                // Se não der certo retorna nulo
                                                if (last != null) {
                                                    last.onPricesLoaded(null);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                    );
                }
                catch (Exception e) {
                    // A setup failure is logged, and the caller gets null on the main thread, as
                    // it does for a failed query.
                    AppUtils.logError(false, e, activity);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (last != null) {
                                last.onPricesLoaded(null);
                            }
                        }
                    });
                }
            }
        });
    }

    private void attach(Activity owner) {
    }

    /**
     * Confirms a purchased item with the store, or tells the user a payment is still pending.
     * handlePurchases calls it for every purchase and does not wait for the confirmation result.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase == null) return;
        try {
            AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "12", null, null);
            // Só para compras pagas
            if (purchase.getPurchaseState() == 1) {
                // Only unacknowledged purchases are sent, so calling this again on each sync does
                // not repeat the request.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // A failed confirmation is logged only when the purchase is older
                                // than AppUtils.dayInMillis.
                                if (System.currentTimeMillis() - purchase.getPurchaseTime() > AppUtils.dayInMillis) {
                                    AppUtils.logError(true, new Exception("Confirmation failed: " + result.getDebugMessage()), activityRef.get());
                                }
                            }
                        }
                    });
                }
            }
            else if (purchase.getPurchaseState() == 2) {
                if (showMessages) {
                    DialogHelper.DialogBuilder dlg = new DialogHelper.DialogBuilder(activityRef.get());
                    dlg.content(R.string.billing_pending_message);
                    dlg.title(R.string.billing_pending_title);
                    dlg.positiveText(android.R.string.ok);
                    dlg.negativeText(android.R.string.cancel);
                    dlg.show();
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a missing activity for the dialog, is logged.
            AppUtils.logError(true, e, activityRef.get());
        }
    }

    /**
     * Closes the store connection and stops both handlers; connectThen calls it before each
     * rebuild, so it must work even when nothing is connected yet.
     */
    public void disconnect() {
        AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "3", null, null);
        // endConnection is called only on a ready client; a client still connecting is simply
        // dropped when the field is nulled.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        AppUtils.stopHandler(activityRef.get(), workerHandler, workerThread);
        AppUtils.stopHandler(activityRef.get(), mainHandler, null);
        // The quit worker cannot run tasks again: connectThen starts a new one
        workerThread = null;
        workerHandler = null;
        billingClient = null;
        // With connected false the next connectThen takes the full rebuild path.
        connected = false;
        AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "4", null, null);
    }

    /**
     * Gives the prefix of a product id: picks the byte table for the type, reads it as UTF-8,
     * trims it and reverses it.
     */
    private static String buildSkuPart(int type) {
        byte[] bytes = new byte[0];
        if (type == 1) {
            bytes = new byte[] {
                };
        }
        else if (type == 2) {
            bytes = new byte[] {
                };
        }
        else if (type == 3) {
            bytes = new byte[] {
                };
        }
        else if (type == 4) {
            bytes = new byte[] {
                };
        }
        else if (type == 5) {
            bytes = new byte[] {
                };
        }
        else if (type == 6) {
            bytes = new byte[] {
                };
        }
        else if (type == 7) {
            bytes = new byte[] {
                };
        }
        else if (type == 8) {
            bytes = new byte[] {
                };
        }
        else if (type == 9) {
            bytes = new byte[] {
                };
        }
        else if (type == 10) {
            bytes = new byte[] {
                };
        }
        else if (type == 11) {
            bytes = new byte[] {
                };
        }
        else if (type == 100) {
            bytes = new byte[] {
                };
        }
        else if (type == 101) {
            bytes = new byte[] {
                };
        }
        else if (type == 102) {
            bytes = new byte[] {
                };
        }
        else if (type == 200) {
            bytes = new byte[] {
                };
        }
        else if (type == 201) {
            bytes = new byte[] {
                };
        }
        else if (type == 202) {
            bytes = new byte[] {
                };
        }

        try {
            // UTF-8 is a charset every JVM must support, so the catch only satisfies the checked
            // exception.
            String s = "" + new String(bytes, "UTF-8");
            return StringUtils.reverse(s.trim());
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Gives the tail of a product id by passing the type's table to decodeText with no second key;
     * unlike buildSkuPart the result is not reversed.
     */
    private static String buildSkuSuffix(int type) {
        byte[] bytes = new byte[0];
        if (type == 1) {
            bytes = new byte[] {
                };
        }
        else if (type == 2) {
            bytes = new byte[] {
                };
        }
        else if (type == 3) {
            bytes = new byte[] {
                };
        }
        else if (type == 4) {
            bytes = new byte[] {
                };
        }
        else if (type == 5) {
            bytes = new byte[] {
                };
        }
        else if (type == 6) {
            bytes = new byte[] {
                };
        }
        else if (type == 7) {
            bytes = new byte[] {
                };
        }
        else if (type == 8) {
            bytes = new byte[] {
                };
        }
        else if (type == 9) {
            bytes = new byte[] {
                };
        }
        else if (type == 10) {
            bytes = new byte[] {
                };
        }
        else if (type == 11) {
            bytes = new byte[] {
                };
        }
        else if (type == 100) {
            bytes = new byte[] {
                };
        }
        else if (type == 101) {
            bytes = new byte[] {
                };
        }
        else if (type == 102) {
            bytes = new byte[] {
                };
        }
        else if (type == 200) {
            bytes = new byte[] {
                };
        }
        else if (type == 201) {
            bytes = new byte[] {
                };
        }
        else if (type == 202) {
            bytes = new byte[] {
                };
        }

        return decodeText(bytes, null);
    }

    /**
     * Assembles a string for a numbered type from decrypted tables: most types join the trimmed
     * shared part with a per-type tail, while types 8 to 12 and 23 use the tail alone. An unlisted
     * type gives null.
     */
    public static String buildEncodedKey(int type) {
        try {
            // The shared part is decrypted once per call and reused by every branch that needs it.
            String part = "" + decodeText(new byte[] {
                }, null);
            String extra = StringUtils.reverse("");
            if (type == 1) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 2) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 3) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 4) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 5) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 6) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 7) {
                return part.trim() + extra + decodeText(new byte[] {
                    }, null);
            }
            if (type == 8) {
                return decodeText(new byte[] {
                    }, null);
            }
            if (type == 9) {
                return decodeText(new byte[] {
                    }, null);
            }
            if (type == 10) {
                return decodeText(new byte[] {
                    }, null);
            }
            if (type == 11) {
                return decodeText(new byte[] {
                    }, null);
            }
            if (type == 12) {
                return decodeText(new byte[] {
                    }, null);
            }
            if (type == 13) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 14) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 15) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 16) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 17) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 18) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 19) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 20) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 21) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 22) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 23) {
                return decodeText(new byte[] {
                    }, null);
            }
            if (type == 24) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 25) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 100) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 101) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 102) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 103) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 104) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 200) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 201) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 202) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 203) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 204) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 205) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 206) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 207) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 208) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 209) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 210) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 211) {
                return StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 26) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 27) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 28) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 29) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 30) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 31) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 32) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 33) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            if (type == 34) {
                return part.trim() + StringUtils.reverse("") + decodeText(new byte[] {
                    }, null);
            }
            // Types not listed above reach here and get null; exceptions are logged with no
            // context and also give null.
            return null;
        }
        catch (Exception e) {
            AppUtils.logError(false, e, null);
            return null;
        }
    }

    // Primeiro obtém a chave embutida, depois decifra o texto com ela
    public static String decodeText(byte[] buffer, String key2) {
        // Null inputs are normalized so the steps below never dereference null.
        if (buffer == null) {
            buffer = new byte[0];
        }
        if (key2 == null) {
            key2 = "";
        }
        String combined;
        try {
            // The embedded payload is read first; its decryption gives the key material for the
            // second step.
            combined = new String(new byte[] {
            }, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }

        String raw;
        try {
            // If this first decryption throws, raw falls back and the second step still runs,
            // usually ending in its own catch.
            raw = CryptoUtil.decryptToString(new CryptoUtil.EncryptedPayload(combined), CryptoUtil.parseKeys(""));
        }
        catch (Exception e) {
            raw = "";
        }

        String cipher;
        try {
            // key2 is appended before trimming, so whitespace at the joined ends is removed from
            // the whole string.
            cipher = new String(buffer, "UTF-8") + key2;
            cipher = cipher.trim();
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }

        try {
            // Any decryption failure returns an empty result instead of throwing, so callers such
            // as initSkus never see an exception.
            return CryptoUtil.decryptToString(new CryptoUtil.EncryptedPayload(cipher), CryptoUtil.parseKeys(raw));
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Advances the step counter for ids 3 to 6, which getPresetStatus reads back. Id 7 instead
     * enables AppUtils and stamps the time, and ids 0 to 2 are ignored.
     */
    public static void savePresetMarker(Activity activity, int status) {
        if (status == 0 || status == 1 || status == 2) {
            // Nada a salvar para estes ids
        }
        else if (status == 7) {
            // Id 7 sets the shared AppUtils.enabled flag and saves the reversed current time under
            // EqPresetBaseA1.
            AppUtils.enabled = true;
            MusicDatabase.getInstance(activity).saveSetting(MusicDatabase.SettingKey.EqPresetBaseA1, StringUtils.reverse(String.valueOf(System.currentTimeMillis())));
        }
        else {
            try {
                // The next step is the current step plus one: the current step is read first, then
                // its successor is written under the matching A key.
                int status2 = getPresetStatus(activity, status);
                MusicDatabase.SettingKey setKey = null;
                if (status == 3) {
                    setKey = MusicDatabase.SettingKey.EqPresetBaseI1A;
                }
                else if (status == 4) {
                    setKey = MusicDatabase.SettingKey.EqPresetBaseI2A;
                }
                else if (status == 5) {
                    setKey = MusicDatabase.SettingKey.EqPresetBaseI3A;
                }
                else if (status == 6) {
                    setKey = MusicDatabase.SettingKey.EqPresetBaseI4A;
                }

                // Worked trace: step 0 saves reverse("49") = "94", which getPresetStatus reads as
                // 1; step 1 saves "05", read as 2; step 2 saves "15", read as 3.
                if (status2 == 0) {
                    MusicDatabase.getInstance(activity).saveSetting(setKey, StringUtils.reverse("" + 49));
                }
                else if (status2 == 1) {
                    MusicDatabase.getInstance(activity).saveSetting(setKey, StringUtils.reverse("" + 50));
                }
                else if (status2 == 2) {
                    MusicDatabase.getInstance(activity).saveSetting(setKey, StringUtils.reverse("" + 51));
                }
                else if (status2 >= 3) {
                    MusicDatabase.getInstance(activity).saveSetting(setKey, StringUtils.reverse("" + 52));
                }
            }
            catch (Exception e) {
                AppUtils.logError(false, e, activity);
            }
        }
    }

    // Conecta ao serviço de cobrança (se preciso) e executa a tarefa no thread de trabalho
    private void connectThen(Runnable task) {
        // Runs the task on the worker thread once the client is ready; setup and the task both run
        // asynchronously, so callers never block here.
        AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "1", null, null);
        // Fast path: a live connection just queues the task, and tasks run in posting order on the
        // single worker thread.
        if (this.billingClient != null && this.connected) {
            if (task != null) this.workerHandler.post(task);
            return;
        }

        // Slow path: any old client and worker are torn down first, so a new thread and handler
        // are always built below.
        disconnect();
        if (this.workerThread == null) {
            // The thread is named after the mode and runs at minimum priority, since it only
            // issues asynchronous store calls.
            this.workerThread = new HandlerThread("" + this.showMessages);
            // Mais leve
            this.workerThread.setPriority(Thread.MIN_PRIORITY);
            this.workerThread.start();
        }
        if (this.workerHandler == null) {
            this.workerHandler = new Handler(this.workerThread.getLooper());
        }
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "2", null, null);

        // The client is bound to purchaseListener, which receives every purchase-flow result, and
        // enables pending purchases, which lets state 2 purchases reach acknowledgePurchase.
        this.billingClient = BillingClient
                .newBuilder(activityRef.get())
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        BillingClientStateListener listen = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "5", null, null);
                // When setup fails, connected stays false and the task is not posted, so the next
                // request starts the connection again.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "7", null, null);
                    connected = false;
                    if (showMessages) {
                        Toaster.makeText(contextRef.get(), contextRef.get().getString(R.string.billing_connection_error), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // If disconnect ran while setup was in progress, the client is gone and the task
                // is skipped.
                if (billingClient == null) {
                    return;
                }
                connected = true;
                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "6", null, null);
                // The task runs only after a successful setup, and only while the worker handler
                // still exists.
                if (workerHandler != null) {
                    workerHandler.post(task);
                }
            }

            // When the service drops, connected is cleared, so the next request rebuilds the
            // client instead of using the dead one.
            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.appendLog(activityRef.get(), "", BillingManager.class.getName(), "ponto", null, null, "8", null, null);
                connected = false;
            }
        };
        billingClient.startConnection(listen);
    }
}
