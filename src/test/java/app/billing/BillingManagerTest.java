/*
 * Runs BillingManager against the TestStore shop: restoring purchases, stepping packs through
 * rewarded videos, querying after a disconnect, failed purchases and price loading. Purchase state
 * shows through the static hasPreset and getPresetStatus, read with a context and a preset number.
 * Answers from the shop arrive asynchronously, so every check after a query or purchase waits in
 * TestStore.until.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Names the test products before any BillingManager is made, so lookups use those ids and
        // not the empty ones.
        TestStore.open();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestStore.close();
        // Drops the database, which holds the preset marks and video steps written here.
        FreshDatabase.drop();
    }

    @Test
    public void restoreWithNothingBoughtClearsAStalePremiumMark() throws Exception {
        // Both settings are written by hand before the manager exists, so the premium mark is
        // already set locally before any query runs.
        MusicDatabase.getInstance(activity).saveSetting(MusicDatabase.SettingKey.EqPresetBase, "321");
        MusicDatabase.getInstance(activity).saveSetting(MusicDatabase.SettingKey.EqPresetBaseI1, "321");
        BillingManager manager = new BillingManager(activity, false);

        // the answer is the local mark; Play's answer (nothing bought) then clears it
        assertTrue(manager.checkPurchaseAndQuery(activity, 1));
        // The clearing comes with the asynchronous answer, so the test waits for it instead of
        // checking at once.
        assertTrue(TestStore.until(() -> !BillingManager.hasPreset(activity, 1)));
        // Preset 3 is not set either, since nothing was bought.
        assertFalse(BillingManager.hasPreset(activity, 3));
    }

    @Test
    public void restoreFindsTheBoughtPremiumAndPack() throws Exception {
        TestStore.buy(TestStore.PREMIUM);
        // Two products are bought, so restore has to handle more than one purchase.
        TestStore.buy(TestStore.PACK_AUTUMN);
        BillingManager manager = new BillingManager(activity, false);

        // With no local mark yet, the immediate answer is false even though Play will report the
        // purchase.
        assertFalse(manager.checkPurchaseAndQuery(activity, 1));
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(activity, 1)));
        assertTrue(BillingManager.hasPreset(activity, 3));
        // Presets 2 and 4 stay unset, so the restore marks only the bought products as presets 1
        // and 3.
        assertFalse(BillingManager.hasPreset(activity, 4));
        assertFalse(BillingManager.hasPreset(activity, 2));

        manager.release(); // the debug drawer's "Revoke"
        // release clears both marks at once, since they are checked right away without waiting.
        assertFalse(BillingManager.hasPreset(activity, 1));
        assertFalse(BillingManager.hasPreset(activity, 3));
    }

    @Test
    public void eachRewardedVideoUnlocksOneStepOfAPack() {
        // An untouched pack starts at step 0.
        assertEquals(0, BillingManager.getPresetStatus(activity, 3));
        for (int step = 1; step <= 4; step++) {
            BillingManager.savePresetMarker(activity, 3);
            assertEquals(step, BillingManager.getPresetStatus(activity, 3));
        }
        // A fifth video leaves the count at 4, so each call adds one step up to a cap of 4: 1, 2,
        // 3, 4, 4.
        BillingManager.savePresetMarker(activity, 3);
        assertEquals(4, BillingManager.getPresetStatus(activity, 3));
        // Pack 4 stays at 0, so steps are counted for each pack separately.
        assertEquals(0, BillingManager.getPresetStatus(activity, 4));
        // a video step is no purchase
        assertFalse(BillingManager.hasPreset(activity, 3));
    }

    @Test
    public void aQueryAfterDisconnectStillReachesPlay() throws Exception {
        MusicDatabase.getInstance(activity).saveSetting(MusicDatabase.SettingKey.EqPresetBase, "321");
        BillingManager manager = new BillingManager(activity, false);
        manager.checkPurchaseAndQuery(activity, 1);
        // The first query has to finish before the disconnect, so the second query can be told
        // apart by its result.
        assertTrue(TestStore.until(() -> !BillingManager.hasPreset(activity, 1)));
        manager.disconnect();

        TestStore.buy(TestStore.PREMIUM);
        manager.checkPurchaseAndQuery(activity, 1);
        // Finding the new purchase proves the query after disconnect reached the shop again.
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(activity, 1)));
    }

    @Test
    public void buyingIsCancelledByTheStoreAndNothingIsOwned() throws Exception {
        // The product is priced, so the purchase gets as far as the shop, which then cancels it.
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        BillingManager manager = new BillingManager(activity, true);
        List<ArrayList<String>> results = new ArrayList<>();

        // The callback is handed a list of products, which is empty when nothing was bought.
        manager.launchPurchase(results::add, activity, 1);
        // Exactly one callback per purchase attempt.
        assertTrue(TestStore.until(() -> results.size() == 1));
        assertTrue(results.get(0).isEmpty());
        assertEquals(activity.getString(R.string.billing_purchase_cancelled), ShadowToast.getTextOfLatestToast());
        // A cancelled purchase leaves no premium mark behind.
        assertFalse(BillingManager.hasPreset(activity, 1));
    }

    @Test
    public void buyingAProductPlayDoesNotListFailsWithAMessage() throws Exception {
        // Play answers OK but lists none of the asked products
        TestStore.price(TestStore.PACK_AUTUMN, "$0.99", 990000);
        // The same purchase-enabled manager as the cancel test, so the only difference is which
        // product has a price.
        BillingManager manager = new BillingManager(activity, true);
        List<ArrayList<String>> results = new ArrayList<>();

        manager.launchPurchase(results::add, activity, 1);
        assertTrue(TestStore.until(() -> results.size() == 1));
        assertTrue(results.get(0).isEmpty());
        // A missing product is reported as a connection error, not as a cancel.
        assertEquals(activity.getString(R.string.billing_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pricesComeOnlyFromPlay() throws Exception {
        BillingManager manager = new BillingManager(activity, false);
        List<Object> answers = new ArrayList<>();
        manager.loadPrices(true, activity, answers::add);
        assertTrue(TestStore.until(() -> answers.size() == 1));
        // With nothing priced, the callback gets null instead of an empty list.
        assertEquals(null, answers.get(0));

        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.SUBSCRIPTION, "$9.99", 9990000);
        manager.loadPrices(true, activity, answers::add);
        // A second callback arrives for the second call, so each call answers once.
        assertTrue(TestStore.until(() -> answers.size() == 2));
        ArrayList<?> prices = (ArrayList<?>) answers.get(1);
        assertEquals(2, prices.size());
        assertEquals(TestStore.PREMIUM, ((java.util.Map<?, ?>) prices.get(0)).get("ID"));
        assertEquals("$2.99", ((java.util.Map<?, ?>) prices.get(0)).get("PRICE"));
        // PRICE_NUMBER is the micros value as a string, "2990000" for $2.99, not a number.
        assertEquals("2990000", ((java.util.Map<?, ?>) prices.get(0)).get("PRICE_NUMBER"));
    }
}
