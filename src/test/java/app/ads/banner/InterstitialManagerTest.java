/*
 * Checks when an ad offer follows a drawer action on the main screen and which prices it carries.
 * The interstitial manager keeps its state in static fields. setUp resets them by reflection, and
 * the tests read its private fields the same way. openMain builds the main screen and waits until
 * the manager's price request has finished. equalizerThenWhatFollows then performs one drawer
 * action and separates the equalizer start from anything that follows it.
 */
package app.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import app.billing.BillingManager;
import app.billing.TestStore;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.lorverix.musicplayer.equalizer.EqualizerActivity;
import com.lorverix.musicplayer.main.Main;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.MakeAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestStore.open();
        // A plain activity used as the context where no Main is needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as Main starts: no ad-free video period running
        app.dialogs.AppUtils.initialize(activity, true);
        // These statics keep their values from one test to the next, so each test starts with no
        // prices, no licence offer time, no display time and no ad seen.
        setStatic("priceBundle", new Bundle());
        setStatic("lastLicenseTime", 0L);
        InterstitialManager.lastDisplayTime = 0;
        InterstitialManager.adShown = false;
    }

    @After
    public void tearDown() throws Exception {
        TestStore.close();
        // Removes the database that openMain and the purchase checks wrote to.
        FreshDatabase.drop();
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in InterstitialManager itself, and throws
        // NoSuchFieldException if a field is renamed.
        Field field = InterstitialManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver is only accepted for static fields.
        field.set(null, value);
    }

    private static Object field(InterstitialManager manager, String name) throws Exception {
        // Same lookup as setStatic, but it reads from the given instance, so it also reaches
        // private instance fields.
        Field field = InterstitialManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(manager);
    }

    /** Main as the user starts it, after a scan, with something played before. */
    private Main openMain() throws Exception {
        File dir = tmp.newFolder("Music");
        MakeAudio.write(new File(dir, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        HostMedia.install(dir);
        MusicDatabase db = MusicDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveSetting(MusicDatabase.SettingKey.UpdateScan, String.valueOf(System.currentTimeMillis()));
        db.saveSetting(MusicDatabase.SettingKey.CompleteScan, String.valueOf(System.currentTimeMillis()));
        // Stored as "true" so that Main starts as after the first access, as the helper's comment
        // says.
        db.saveSetting(MusicDatabase.SettingKey.SkinMFirstAccess, "true");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // its interstitial manager has asked Play for the remove-ads prices
        assertTrue(TestStore.until(() -> {
            // Reflection errors count as "not yet" so until keeps polling. If loadStartTime never
            // becomes 0 within about five seconds, until returns false and the assertTrue around
            // it fails.
            try { return (long) field(main.interstitialAdController, "loadStartTime") == 0; } catch (Exception e) { return false; }
        }));
        return main;
    }

    /** The drawer's equalizer entry: it opens the equalizer, then an interstitial may follow. */
    private static Intent equalizerThenWhatFollows(Main main) {
        NavigationView nav = main.findViewById(R.id.activity_main_layout_principal_drawer_view);
        nav.getMenu().performIdentifierAction(R.id.nav_equalizer, 0);
        // Runs the main looper's pending work, so any start posted by the action is already queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the newest start comes first
        Intent last = shadowOf(main).getNextStartedActivity();
        // If the newest start is not the equalizer, it is what followed. For example, queued
        // starts Equalizer then SelfAds_License pop as SelfAds_License first, then Equalizer.
        Intent follows = last.getComponent().getClassName().equals(EqualizerActivity.class.getName()) ? null : last;
        if (follows != null) last = shadowOf(main).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), last.getComponent().getClassName());
        // An empty queue afterwards proves that at most one start followed the equalizer.
        assertNull(shadowOf(main).getNextStartedActivity());
        return follows;
    }

    @Test
    public void unpaidTheNextActionOffersRemoveAdsAtPlaysPrices() throws Exception {
        // Each product gets its own display price and micros, so the offer's extras show which
        // product each value came from.
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.SUBSCRIPTION, "$9.99", 9990000);
        Main main = openMain();
        // the stand-in's interstitial failed to load, so nothing is shown yet
        assertNull(equalizerThenWhatFollows(main));

        // once an interstitial has been seen (no stand-in ad ever loads, so the test marks it)
        InterstitialManager.adShown = true;
        // Setting adShown is enough for the next action to bring the remove-ads offer.
        Intent offer = equalizerThenWhatFollows(main);
        assertEquals(SelfAds_License.class.getName(), offer.getComponent().getClassName());
        // PRICE holds the premium product's display string, while PRICE_NUMBER_FULL holds the
        // subscription's micros, 9,990,000 for $9.99.
        assertEquals("$2.99", offer.getStringExtra("PRICE"));
        assertEquals(9990000L, offer.getLongExtra("PRICE_NUMBER_FULL", 0));

        // not again at the next action, even past the interstitials' own pause
        InterstitialManager.lastDisplayTime = 0;
        // lastDisplayTime is cleared first so the interstitials' own pause can't be the reason
        // nothing follows. The offer itself comes only once.
        assertNull(equalizerThenWhatFollows(main));
    }

    @Test
    public void premiumOwnedGetsNoAdAndNoOffer() throws Exception {
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.SUBSCRIPTION, "$9.99", 9990000);
        TestStore.buy(TestStore.PREMIUM);
        // The purchase is restored before Main starts, so Main already sees the premium mark.
        new BillingManager(activity, false).checkPurchaseAndQuery(activity, 1);
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(activity, 1)));

        Main main = openMain();
        InterstitialManager.adShown = true;
        // adShown is set, so the absence of an offer comes from the purchase alone.
        assertNull(equalizerThenWhatFollows(main));
        // no price was even asked for
        assertNull(field(main.interstitialAdController, "manager"));
    }

    @Test
    public void aPriceFetchUnderAMinuteOldIsNotRestarted() throws Exception {
        // The constructor has already started a price fetch, which is held in the "manager" field.
        InterstitialManager manager = new InterstitialManager(activity);
        Object fetching = field(manager, "manager");
        manager.loadAd(activity, false);
        // The fetch object is the same instance, checked by identity, so loadAd right after
        // construction did not replace it.
        assertSame(fetching, field(manager, "manager"));
    }
}
