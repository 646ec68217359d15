/*
 * Drives the premium screen under Robolectric against TestStore. setUp prices the premium item and
 * the Autumn pack. Each test then opens the screen, clicks a card or a dialog button, and checks
 * what the cards, toasts and dialogs show and which preset markers BillingManager has saved. In
 * the tests that buy an item not yet owned, the store cancels the purchase; an item bought
 * beforehand with TestStore.buy comes back as owned. tearDown closes the store and drops the
 * database, so no purchase or marker carries into the next test.
 */
package com.lorverix.musicplayer.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.billing.BillingManager;
import app.billing.TestStore;
import app.dialogs.FreshDatabase;

import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        // Only the premium item and the Autumn pack get a price. The other pack cards therefore
        // have no Play price, which the listing test relies on when it finds an invisible price
        // text on the second card.
        TestStore.open();
        TestStore.price(TestStore.PREMIUM, "$2.99", 2990000);
        TestStore.price(TestStore.PACK_AUTUMN, "$0.99", 990000);
    }

    @After
    public void tearDown() throws Exception {
        // Without this cleanup, items owned in the store and saved preset markers would make cards
        // of the next test show as owned.
        TestStore.close();
        FreshDatabase.drop();
    }

    /**
     * Builds and sets up the screen, then waits until the fifth card has its view and the first
     * card's price text is visible, meaning Play's prices have been applied. Without this wait,
     * the price assertions could read cards that are not filled yet. The test fails if
     * TestStore.until returns false.
     */
    private static PremiumScreenActivity open() throws InterruptedException {
        PremiumScreenActivity screen = Robolectric.buildActivity(PremiumScreenActivity.class).setup().get();
        assertTrue(TestStore.until(() -> screen.packFragment5 != null && screen.packFragment5.getView() != null
                && screen.packFragment1.getView().findViewById(R.id.fragment_premium_view_price_text).getVisibility() == View.VISIBLE));
        return screen;
    }

    /**
     * The fragment must already have its view, which open() or an explicit wait makes sure of
     * before any lookup.
     */
    private static View card(Fragment card, int id) {
        return card.getView().findViewById(id);
    }

    /** Restores what Play says is bought, as Main does on resume. */
    private static void restore(PremiumScreenActivity screen) throws InterruptedException {
        // A BillingManager of its own queries the purchases for preset 1. The wait for marker 1
        // means a screen built afterwards starts from the restored state.
        new BillingManager(screen, false).checkPurchaseAndQuery(screen, 1);
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(screen, 1)));
    }

    @Test
    public void listsThePremiumAndFourPacksWithPlaysPrices() throws Exception {
        PremiumScreenActivity screen = open();
        assertEquals("$2.99", ((TextView) card(screen.packFragment1, R.id.fragment_premium_view_price_text)).getText().toString());
        // the fifth card is Autumn
        assertEquals(screen.getString(R.string.img_pack1_autumn), ((TextView) card(screen.packFragment5, R.id.fragment_premium_view_type_text)).getText().toString());
        assertEquals("$0.99", ((TextView) card(screen.packFragment5, R.id.fragment_premium_view_price_text)).getText().toString());
        // no price from Play, no price shown
        assertEquals(View.INVISIBLE, card(screen.packFragment2, R.id.fragment_premium_view_price_text).getVisibility());
        // Nothing is bought in this test, so the first card's bought mark is gone.
        assertEquals(View.GONE, card(screen.packFragment1, R.id.fragment_premium_view_img_buyed).getVisibility());
    }

    @Test
    public void unpaidPremiumCardStartsAPurchaseTheStoreCancels() throws Exception {
        PremiumScreenActivity screen = open();
        // Clicking the border view of an unpaid premium card starts a purchase. The store cancels
        // it, and that shows up as the cancelled toast.
        card(screen.packFragment1, R.id.fragment_premium_view_card_view_for_borders).performClick();

        assertTrue(TestStore.until(() -> screen.getString(R.string.billing_purchase_cancelled).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, card(screen.packFragment1, R.id.fragment_premium_view_img_buyed).getVisibility());
    }

    @Test
    public void unpaidPackCardOffersToBuyOnlyAndDownloadsNothing() throws Exception {
        PremiumScreenActivity screen = open();
        card(screen.packFragment5, R.id.fragment_premium_view_card_view_for_borders).performClick();

        // An unpaid pack opens a dialog rather than buying at once. Its buy text ends with the
        // pack's price from setUp, and the free option is gone.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView buy = dialog.findViewById(R.id.dialog_premium_free_buy);
        assertTrue(buy.getText().toString().endsWith(" $0.99"));
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_premium_free_free).getVisibility());

        // The store cancels this purchase. The dialog still closes, and no marker 3 is saved, so
        // nothing is unlocked.
        buy.performClick();
        assertTrue(TestStore.until(() -> screen.getString(R.string.billing_purchase_cancelled).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
        assertFalse(BillingManager.hasPreset(screen, 3));
    }

    @Test
    public void boughtPremiumAndPackShowAsOwned() throws Exception {
        // Both items are bought before any screen exists. The first screen only serves to restore
        // them into saved markers, and the screen under test is built afterwards, so its cards
        // read that state when they are created.
        TestStore.buy(TestStore.PREMIUM);
        TestStore.buy(TestStore.PACK_AUTUMN);
        PremiumScreenActivity first = Robolectric.buildActivity(PremiumScreenActivity.class).setup().get();
        restore(first);

        PremiumScreenActivity screen = Robolectric.buildActivity(PremiumScreenActivity.class).setup().get();
        // open() is not used here because it waits for a visible premium price, and an owned card
        // hides its price, so that wait would time out.
        assertTrue(TestStore.until(() -> screen.packFragment5 != null && screen.packFragment5.getView() != null));
        assertEquals(View.VISIBLE, card(screen.packFragment1, R.id.fragment_premium_view_img_buyed).getVisibility());
        assertEquals(View.GONE, card(screen.packFragment1, R.id.fragment_premium_view_price_text).getVisibility());
        assertEquals(View.VISIBLE, card(screen.packFragment5, R.id.fragment_premium_view_img_buyed).getVisibility());
        assertEquals(View.GONE, card(screen.packFragment2, R.id.fragment_premium_view_img_buyed).getVisibility());

        // Clicking an owned premium card only shows the already-bought toast.
        card(screen.packFragment1, R.id.fragment_premium_view_card_view_for_borders).performClick();
        assertEquals(screen.getString(R.string.img_premium_buyed), ShadowToast.getTextOfLatestToast());
        // an owned pack goes to its download; the pack's file names are hidden, so it counts as
        // already in place and only the success message shows
        card(screen.packFragment5, R.id.fragment_premium_view_card_view_for_borders).performClick();
        assertEquals(screen.getString(R.string.msg_success_downloading_image),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void oneVideoStepUnlocksTwoImagesNotTheWholePack() throws Exception {
        // Marker 3 is saved from a plain activity before the screen opens. The Autumn card then
        // shows the two-images text while its bought mark stays hidden.
        BillingManager.savePresetMarker(Robolectric.buildActivity(android.app.Activity.class).setup().get(), 3);
        PremiumScreenActivity screen = open();
        assertEquals(View.GONE, card(screen.packFragment5, R.id.fragment_premium_view_img_buyed).getVisibility());
        assertEquals(screen.getString(R.string.premium_2images),
                ((TextView) card(screen.packFragment5, R.id.fragment_premium_view_text_pack_download_or_ok)).getText().toString());
    }

    @Test
    public void buyingAPackBoughtBeforeFindsItOwnedAndShowsItInPlace() throws Exception {
        // The pack is owned in the store but no marker is saved, so the screen still treats it as
        // unpaid and offers the buy dialog.
        TestStore.buy(TestStore.PACK_AUTUMN);
        PremiumScreenActivity screen = open();
        card(screen.packFragment5, R.id.fragment_premium_view_card_view_for_borders).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.dialog_premium_free_buy).performClick();

        // Play: already owned; leaving that message syncs the purchases
        assertTrue(TestStore.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        android.app.AlertDialog owned = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.billing_item_already_owned), shadowOf(owned).getMessage().toString());
        // Cancelling the already-owned message is what starts the purchase sync. Waiting until a
        // different alert is the latest one means the download message has followed.
        owned.cancel();
        assertTrue(TestStore.until(() -> ShadowAlertDialog.getLatestAlertDialog() != owned));
        // The sync has saved the pack's marker 3.
        assertTrue(BillingManager.hasPreset(screen, 3));

        // found owned, the pack goes to its download; its files are hidden names, so it counts as
        // in place and the download ends at once
        assertEquals(screen.getString(R.string.msg_success_downloading_image),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(offer.isShowing());
        assertEquals(View.VISIBLE, card(screen.packFragment5, R.id.fragment_premium_view_img_buyed).getVisibility());
        // Only the pack was bought, so marker 1 stays unsaved.
        assertFalse(BillingManager.hasPreset(screen, 1));
    }
}
