package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import android.os.Looper;

import org.json.JSONException;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shop the monetization tests see. The product ids are hidden (they decode to "" here, all
 * alike), so the tests name them; only a test's own call buys one or gives it a price.
 */
public final class TestStore {
    public static final String PREMIUM = "test.premium";
    public static final String SUBSCRIPTION = "test.premium.full";
    public static final String PACK_AUTUMN = "test.pack.autumn";

    private TestStore() {
    }

    /** Names the products and forgets every purchase and price. */
    public static void open() {
        close();
        BillingManager.skuOneX = PREMIUM;
        BillingManager.skuSubscription = SUBSCRIPTION;
        BillingManager.skuTwo = "test.f1";
        BillingManager.skuThree = PACK_AUTUMN;
        BillingManager.skuFour = "test.pack.beach";
        BillingManager.skuFive = "test.pack.cities";
        BillingManager.skuSix = "test.pack.nature";
    }

    /** Back to the hidden (empty) ids, nothing bought, no price. */
    public static void close() {
        BillingClient.clearPurchasesForTest();
        BillingClient.clearSkuDetailsForTest();
        BillingManager.skuOneX = BillingManager.skuSubscription = BillingManager.skuTwo = BillingManager.skuThree
                = BillingManager.skuFour = BillingManager.skuFive = BillingManager.skuSix = "";
    }

    public static void buy(String sku) throws JSONException {
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t-" + sku + "\",\"acknowledged\":true}", ""));
    }

    public static void price(String sku, String price, long micros) throws JSONException {
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + "}"));
    }

    /** Runs the main looper until done holds (billing answers come through a worker thread), at most 5 s. */
    private static final BooleanSupplier NEVER = () -> false;

    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < (done == NEVER ? 25 : 250); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets the billing answers that are coming arrive (where a test checks that nothing happens). */
    public static void settle() throws InterruptedException {
        until(NEVER);
    }
}
