/*
 * Handles the SKU list returned after a purchase. When the list contains the product ID paired
 * with the clicked pack type, it starts that pack's download in the fragment. In every case it
 * then cancels the purchase dialog.
 */
package com.lorverix.musicplayer.premium;

import app.billing.BillingManager;

import callbacks.PurchaseCallback;

import java.util.ArrayList;

class PurchaseResultCallback implements PurchaseCallback {
    final PurchaseClickListener clickListener;

    PurchaseResultCallback(PurchaseClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onPurchasesResult(ArrayList skus) {
        // Only the four image packs are checked, each against its own ID (skuThree for Autumn up
        // to skuSix for Nature), the same pairs as the rows built in onCreate; Pre_L1 never starts
        // a download here.
        if ((skus.contains(BillingManager.skuThree) && clickListener.type.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)) ||
                (skus.contains(BillingManager.skuFour) && clickListener.type.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)) ||
                (skus.contains(BillingManager.skuFive) && clickListener.type.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)) ||
                (skus.contains(BillingManager.skuSix) && clickListener.type.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature))) {

            clickListener.fragment.startDownload(clickListener.type, true);
        }

        clickListener.dialog.cancel();
    }
}
