/*
 * Shows a rewarded ad for rewardType when clicked and wraps itself in a RewardAdCallback. That
 * callback reads the fragment, pack type, text view and dialog held here. If getInstance returns
 * null, the click does nothing.
 */
package com.lorverix.musicplayer.premium;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.musicplayer.ads.RewardedAdManager;

class RewardAdClickListener implements View.OnClickListener {
    final PremiumFragment fragment;
    final PremiumScreenActivity.PremiumType type;
    /**
     * Passed to showAd and later, in RewardAdCallback, to BillingManager.getPresetStatus to choose
     * the dialog text.
     */
    final int rewardType;
    final TextView textView;
    final AlertDialog dialog;

    RewardAdClickListener(PremiumFragment fragment, PremiumScreenActivity.PremiumType type, int reward, TextView textView, AlertDialog dialog) {
        this.fragment = fragment;
        this.type = type;
        this.rewardType = reward;
        this.textView = textView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        RewardedAdManager ad = RewardedAdManager.getInstance(fragment.getActivity());
        if (ad == null)
            return;

        ad.showAd(new RewardAdCallback(this), rewardType, fragment.getActivity(), "");
    }
}
