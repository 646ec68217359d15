/*
 * Drives the SelfAds_License screen against TestStore, a test billing store opened before and
 * closed after each test, whose prices and purchases the tests set.
 * RemoteConfig.rewardedAdsEnabled is saved in setUp and restored in tearDown because several tests
 * change it, and the database is dropped after each test. Each test opens the screen with the
 * intent extras the main screen's promo icon uses, then clicks views. It waits with
 * TestStore.until or TestStore.settle for the store's callbacks before checking visibility,
 * toasts, dialogs, the licence preset and whether the activity is finishing.
 */
package com.lorverix.musicplayer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.billing.TestStore;
import app.dialogs.FreshDatabase;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelfAds_LicenseTest {
    /**
     * The static's value before the test, put back in tearDown.
     */
    private boolean rewardedAdsEnabled;

    @Before
    public void setUp() {
        TestStore.open();
        rewardedAdsEnabled = RemoteConfig.rewardedAdsEnabled;
    }

    @After
    public void tearDown() throws Exception {
        RemoteConfig.rewardedAdsEnabled = rewardedAdsEnabled;
        TestStore.close();
        FreshDatabase.drop();
    }

    /** Opened the way Main's promo icon opens it. */
    private static SelfAds_License open(boolean showVideo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelfAds_License.class);
        intent.putExtra("SHOW_V", showVideo);
        intent.putExtra("SHOW_V_NEW", false);
        intent.putExtra("SHOW_B_NEW", false);
        intent.putExtra("CALL_F_MAIN", true);
        // setup() runs create, start and resume, so the views exist when it returns.
        return Robolectric.buildActivity(SelfAds_License.class, intent).setup().get();
    }

    @Test
    public void showsPlaysPriceAndTheDiscountOnTheFullPrice() throws Exception {
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.SUBSCRIPTION, "$9.99", 9990000);
        SelfAds_License screen = open(false);
        TextView price = screen.findViewById(R.id.activity_self_ads_license_text_price);

        // The price view is not visible until the store answers; until polls and returns whether
        // the condition came true.
        assertTrue(TestStore.until(() -> price.getVisibility() == View.VISIBLE));
        assertEquals(screen.getString(R.string.stop_ads_offer) + ": $2.99", price.getText().toString());
        // The old price text begins with a space.
        assertEquals(" $9.99", ((TextView) screen.findViewById(R.id.activity_self_ads_license_text_old_price_value)).getText().toString());
        // The sale is 2990000 against 9990000, a ratio of about 0.299, so the discount shown is
        // 70%.
        assertEquals("-70%", ((TextView) screen.findViewById(R.id.activity_self_ads_license_text_discount_percentual)).getText().toString());
    }

    @Test
    public void withoutPlaysPricesNoPriceIsShown() throws Exception {
        SelfAds_License screen = open(false);
        // With no prices set, once the store has settled, the price and the discount stay
        // INVISIBLE rather than GONE.
        TestStore.settle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.activity_self_ads_license_text_price).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.activity_self_ads_license_text_discount_percentual).getVisibility());
    }

    @Test
    public void removeAdsStartsAPurchaseTheStoreCancels() throws Exception {
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        SelfAds_License screen = open(false);
        screen.findViewById(R.id.activity_self_ads_license_text_remove_ads).performClick();

        assertTrue(TestStore.until(() -> screen.getString(R.string.billing_purchase_cancelled).equals(ShadowToast.getTextOfLatestToast())));
        // A cancelled purchase keeps the screen open and does not set licence preset 1.
        assertFalse(screen.isFinishing());
        assertFalse(BillingManager.hasPreset(screen, 1));
    }

    @Test
    public void theVideoOfferNeedsRewardedAdsAllowed() throws Exception {
        RemoteConfig.rewardedAdsEnabled = false;
        SelfAds_License screen = open(true);
        // The video offer row shows even with rewarded ads off; clicking it only raises the video
        // error toast.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_self_ads_license_container_text_videoAds).getVisibility());

        screen.findViewById(R.id.activity_self_ads_license_text_videoAds).performClick();
        assertEquals(screen.getString(R.string.dialog_free_or_Premium_error_video), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPremiumOwnerIsOfferedNoRewardedVideo() throws Exception {
        RemoteConfig.rewardedAdsEnabled = true;
        TestStore.buy(TestStore.PREMIUM);
        SelfAds_License screen = open(true);
        // Runs the purchase check directly, so the PREMIUM already bought sets preset 1 before the
        // click.
        new BillingManager(screen, false).checkPurchaseAndQuery(screen, 1);
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(screen, 1)));

        // An owner gets no rewarded ad manager, and the click gives the same error toast.
        assertNull(RewardedAdManager.getInstance(screen));
        screen.findViewById(R.id.activity_self_ads_license_text_videoAds).performClick();
        assertEquals(screen.getString(R.string.dialog_free_or_Premium_error_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoThatDoesNotLoadLeavesTheAdsOn() throws Exception {
        RemoteConfig.rewardedAdsEnabled = true;
        SelfAds_License screen = open(true);
        // Lets pending store callbacks finish first, so the click runs against a settled state.
        TestStore.settle();

        screen.findViewById(R.id.activity_self_ads_license_text_videoAds).performClick();
        assertEquals(screen.getString(R.string.dialog_free_or_Premium_error_video), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        String adFreeSince = MusicDatabase.getInstance(screen).getSetting(MusicDatabase.SettingKey.EqPresetBaseA1);
        // The EqPresetBaseA1 setting stays null or empty, which the test reads as the ads still
        // on.
        assertTrue(adFreeSince == null || adFreeSince.isEmpty());
    }

    @Test
    public void theCloseButtonCloses() {
        SelfAds_License screen = open(false);
        screen.findViewById(R.id.activity_self_ads_license_close_btn).performClick();
        // The close click marks the activity finishing at once, with nothing to wait for.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLicenceBoughtBeforeIsFoundOwnedAndTheScreenCloses() throws Exception {
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        // Bought before the screen opens, so the purchase flow reports the item as already owned.
        TestStore.buy(TestStore.PREMIUM);
        SelfAds_License screen = open(false);
        screen.findViewById(R.id.activity_self_ads_license_text_remove_ads).performClick();

        // Play: already owned; leaving that message syncs the purchases
        assertTrue(TestStore.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog owned = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.billing_item_already_owned), shadowOf(owned).getMessage().toString());
        // Cancelling the owned message leads to the purchase sync and then a new dialog.
        owned.cancel();
        // Waits until a different dialog has replaced the owned one.
        assertTrue(TestStore.until(() -> ShadowAlertDialog.getLatestAlertDialog() != owned));
        assertTrue(BillingManager.hasPreset(screen, 1));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.billing_purchase_success), shadowOf(done).getMessage().toString());
        // Confirming the success dialog closes the screen, possibly after more store work, hence
        // the wait.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestStore.until(screen::isFinishing));
    }
}
