// Stand-in for the Play Billing Library client (com.android.billingclient:billing 4.x), which cannot
// reach Google Play here. It answers "nothing bought": the connection succeeds, purchase queries
// return no purchase, price (SKU details) queries report BILLING_UNAVAILABLE, a purchase flow is
// cancelled by the user (or answers ITEM_ALREADY_OWNED for a product a test bought), an
// acknowledgement succeeds. Callbacks arrive on the main thread, as with
// the real client. Only a test may add a purchase (addPurchaseForTest) or a product with its price
// (addSkuDetailsForTest: price queries then answer OK with the asked products among them, as Play
// does, possibly none). Only the members this app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<SkuDetails> testSkuDetails = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test only: the purchases every later queryPurchasesAsync returns. */
    public static void addPurchaseForTest(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    /** Test only: forgets the purchases added by addPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    /** Test only: a product every later querySkuDetailsAsync knows. */
    public static void addSkuDetailsForTest(SkuDetails details) {
        synchronized (testSkuDetails) {
            testSkuDetails.add(details);
        }
    }

    /** Test only: forgets the products added by addSkuDetailsForTest. */
    public static void clearSkuDetailsForTest() {
        synchronized (testSkuDetails) {
            testSkuDetails.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (testPurchases) {
            purchases = new ArrayList<>(testPurchases);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final List<SkuDetails> known = new ArrayList<>();
        synchronized (testSkuDetails) {
            for (SkuDetails details : testSkuDetails) {
                if (params.skus.contains(details.getSku())) known.add(details);
            }
            if (!testSkuDetails.isEmpty()) {
                mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), known));
                return;
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available here"), new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // as Play: a product already bought (by a test) is "already owned"; any other the user cancels
        int code = BillingResponseCode.USER_CANCELED;
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                if (params.skuDetails != null && purchase.getSkus().contains(params.skuDetails.getSku())) {
                    code = BillingResponseCode.ITEM_ALREADY_OWNED;
                }
            }
        }
        final int answer = code;
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(answer, ""), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }
}
