package app.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.billing.BillingManager;
import app.billing.TestStore;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.ads.SelfAds_License;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestStore.open();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as Main starts: no ad-free video period running
        app.dialogs.AppUtils.initialize(activity, true);
        setStatic("priceBundle", new Bundle());
        setStatic("lastLicenseTime", 0L);
        InterstitialManager.lastDisplayTime = 0;
        InterstitialManager.adShown = false;
    }

    @After
    public void tearDown() throws Exception {
        TestStore.close();
        Field instance = MusicDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = InterstitialManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object field(InterstitialManager manager, String name) throws Exception {
        Field field = InterstitialManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(manager);
    }

    @Test
    public void unpaidTheNextActionOffersRemoveAdsAtPlaysPrices() throws Exception {
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.SUBSCRIPTION, "$9.99", 9990000);
        InterstitialManager manager = new InterstitialManager(activity);
        assertTrue(TestStore.until(() -> {
            try { return (long) field(manager, "loadStartTime") == 0; } catch (Exception e) { return false; }
        }));
        // the stand-in's interstitial failed to load, so nothing is shown yet
        manager.show(0, activity, false);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // once an interstitial has been seen (no stand-in ad ever loads, so the test marks it)
        InterstitialManager.adShown = true;
        manager.show(0, activity, false);
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfAds_License.class.getName(), offer.getComponent().getClassName());
        assertEquals("$2.99", offer.getStringExtra("PRICE"));
        assertEquals(9990000L, offer.getLongExtra("PRICE_NUMBER_FULL", 0));

        // then the offer rests for its cooldown
        manager.show(0, activity, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void premiumOwnedGetsNoAdAndNoOffer() throws Exception {
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.SUBSCRIPTION, "$9.99", 9990000);
        TestStore.buy(TestStore.PREMIUM);
        new BillingManager(activity, false).checkPurchaseAndQuery(activity, 1);
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(activity, 1)));

        InterstitialManager manager = new InterstitialManager(activity);
        InterstitialManager.adShown = true;
        manager.show(0, activity, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(field(manager, "manager"));
    }

    @Test
    public void aPriceFetchUnderAMinuteOldIsNotRestarted() throws Exception {
        InterstitialManager manager = new InterstitialManager(activity);
        Object fetching = field(manager, "manager");
        manager.loadAd(activity, false);
        assertSame(fetching, field(manager, "manager"));
    }
}
