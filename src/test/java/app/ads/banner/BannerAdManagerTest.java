/*
 * Starts the main screen and the full player against the TestStore shop and checks whether a
 * banner view is created, how its space is laid out, and when it is left out. setUp gives each
 * test one tagged song, scan times and a last-played id. Each test then changes only the purchase
 * or reward state before it builds the screen. Static state that a test changes (the shop,
 * RemoteConfig.validityPeriod, the service instance) is put back in tearDown or in a finally
 * block, because it outlives a single test.
 */
package app.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.billing.TestStore;

import com.google.android.gms.ads.AdView;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.PlaybackService;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The banners under the main screen's list and in the full player, as those screens ask for them. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MusicDatabase db;

    @Before
    public void setUp() throws Exception {
        // Names the products and clears all purchases and prices, so a test buys only what it buys
        // itself.
        TestStore.open();
        File dir = tmp.newFolder("Music");
        MakeAudio.write(new File(dir, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        // The audio file is written before the media is installed, so the installed folder already
        // holds the song.
        HostMedia.install(dir);
        db = MusicDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Both scan settings hold the current time, so the scan stamps are no older than the test
        // itself.
        db.saveSetting(MusicDatabase.SettingKey.UpdateScan, String.valueOf(System.currentTimeMillis()));
        db.saveSetting(MusicDatabase.SettingKey.CompleteScan, String.valueOf(System.currentTimeMillis()));
        // something was played before: the banner's turn
        db.saveSetting(MusicDatabase.SettingKey.LastIDPlayed, "1");
    }

    @After
    public void tearDown() throws Exception {
        // Puts the product ids back and forgets purchases and prices, so the next test class
        // starts with nothing bought.
        TestStore.close();
        // The database is closed before it is dropped, so the next test's getInstance opens a new
        // one.
        db.close();
        FreshDatabase.drop();
    }

    private static View banner(Main main) {
        // Looks the banner up by its tag inside the main container. The result is null when no
        // view carries that tag, which is what the premium tests assert.
        return ((RelativeLayout) main.findViewById(R.id.activity_main_layout_principal_container_principal)).findViewWithTag("adview_adview");
    }

    /**
     * Searches depth-first and stops at the first AdView found. This lets a test check a whole
     * window even when the banner has no id or tag to look up.
     */
    private static boolean hasAdView(View v) {
        if (v instanceof AdView) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasAdView(((android.view.ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidABannerIsAskedForAndItsSpaceFoldsWhenNoneComes() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View banner = banner(main);
        assertTrue(banner instanceof AdView);
        View spacer = main.findViewById(R.id.activity_main_layout_principal_adView_Rodape_Espaco);
        // until runs the main looper for up to about five seconds (250 rounds of 20 ms), because
        // the failed load is reported asynchronously, and the spacer's height only drops to 0
        // after that.
        assertTrue(TestStore.until(() -> spacer.getLayoutParams().height == 0));
        // The AdView stays in the layout but hidden, rather than being removed.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void premiumOwnedGetsNoBanner() throws Exception {
        TestStore.buy(TestStore.PREMIUM);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's resume restores the purchase from Play; the next resume has it
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(main, 1)));
        // A second, newly built Main is needed because the first one's resume started before the
        // restored purchase arrived.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        // A null result means no view with the banner tag was added at all.
        assertNull(banner(again));
    }

    @Test
    public void aRewardedVideoTurnsTheBannerOffForItsPeriod() throws Exception {
        // The static value is saved so the finally block can restore it for later tests.
        long period = RemoteConfig.validityPeriod;
        try {
            // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
            RemoteConfig.validityPeriod = 60L * 60L * 1000L;
            // what a watched "remove ads" video (reward type 7) leaves behind
            BillingManager.savePresetMarker(Robolectric.buildActivity(Activity.class).setup().get(), 7);
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            assertNull(banner(main));
        } finally {
            // This restore runs even when the assertion fails, so a failure here can't change the
            // period seen by other tests.
            RemoteConfig.validityPeriod = period;
            // Runs initialize again so the ad-free period started by this test's reward doesn't
            // carry into later tests.
            app.dialogs.AppUtils.initialize(RuntimeEnvironment.getApplication(), true);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void premiumOwnedGetsNoBannerInTheFullPlayer() throws Exception {
        TestStore.buy(TestStore.PREMIUM);
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        // The purchase is restored through a plain activity first, so the full player starts with
        // the premium mark already stored.
        new BillingManager(first, false).checkPurchaseAndQuery(first, 1);
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(first, 1)));

        // Clears the static service instance so the player isn't given one left over from an
        // earlier test.
        PlaybackService.sInstance = null;
        ActivityController<FullScreenPlayerActivity> player = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup();
        // A check that nothing appears needs the pending billing answers to have arrived first,
        // and settle lets them arrive.
        TestStore.settle();
        // Searches the whole window, because the full player's banner is not found by a tag here.
        assertFalse(hasAdView(player.get().getWindow().getDecorView()));
        // The banner's reserved space is folded to zero height even though no banner exists.
        assertEquals(0, player.get().findViewById(R.id.activity_full_player_adView_Espaco_Rodape).getLayoutParams().height);
        // stopped, not destroyed (see FullScreenPlayerActivityTest)
        player.pause().stop();
    }
}
