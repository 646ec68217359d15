package callbacks;

import java.util.ArrayList;

/**
 * Told the outcome of a purchase or purchase query by BillingManager: the skus found bought, empty
 * when none (cancelled, failed or nothing owned).
 */
public interface PurchaseCallback {
    void onPurchasesResult(ArrayList<String> skus);
}
