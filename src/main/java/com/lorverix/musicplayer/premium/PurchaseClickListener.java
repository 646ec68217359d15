/*
 * Launches a purchase for the given position through the host activity's premiumProducts when
 * clicked. It wraps itself in a PurchaseResultCallback, so the result can reach this object's
 * fragment, pack type and dialog. The fragment must be attached to a PremiumScreenActivity, since
 * getActivity() is cast to it.
 */
package com.lorverix.musicplayer.premium;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class PurchaseClickListener implements View.OnClickListener {
    final PremiumFragment fragment;
    final PremiumScreenActivity.PremiumType type;
    final AlertDialog dialog;
    final int position;

    PurchaseClickListener(PremiumFragment fragment, PremiumScreenActivity.PremiumType type, AlertDialog dialog, int position) {
        this.fragment = fragment;
        this.type = type;
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ((PremiumScreenActivity)fragment.getActivity()).premiumProducts.launchPurchase(new PurchaseResultCallback(this), fragment.getActivity(), position);
    }
}
