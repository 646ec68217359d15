package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import app.dialogs.FreshDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote switches before any parameter has arrived: nothing unlocked, ads as usual. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDefaultsTest {

    @Test
    public void aFreshInstallUnlocksNothing() throws Exception {
        FreshDatabase.forget(); // this app's own database: no parameters, no purchase
        Context context = RuntimeEnvironment.getApplication();
        RemoteConfig.getInstance(context, true); // the stored parameters: none yet
        assertFalse(RemoteConfig.regionFlag);          // premium lyrics editing
        assertFalse(RemoteConfig.rewardedAdsEnabled);  // ad-free time for a rewarded ad
        assertFalse(RemoteConfig.timedOverride);
        assertFalse(RemoteConfig.timedEnabled);
        assertFalse(RemoteConfig.skipInterstitial);    // interstitials after the lyrics editor
        assertFalse(RemoteConfig.flag18);              // and after the tag editor
        assertFalse(RemoteConfig.admobEnabled);        // the banner is not hidden
        assertTrue(RemoteConfig.showBanner);
        assertEquals(0, RemoteConfig.validityPeriod);
        assertFalse(BillingManager.hasPreset(Robolectric.buildActivity(Activity.class).get(), 1)); // no purchase
    }
}
