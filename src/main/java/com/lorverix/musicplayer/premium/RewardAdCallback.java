/*
 * Handles the outcome of a rewarded ad started by RewardAdClickListener. Only successReward acts,
 * and only while the fragment still has a context and an activity, so a result that arrives after
 * the fragment is detached is dropped.
 */
package com.lorverix.musicplayer.premium;

import app.billing.BillingManager;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.RewardedAdManager;

class RewardAdCallback implements RewardedAdManager.RewardCallback {
    final RewardAdClickListener clickListener;

    RewardAdCallback(RewardAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(RewardedAdManager.RewardResult result) {
        if (clickListener.fragment.getContext() != null && clickListener.fragment.getActivity() != null) {
            if (result.equals(RewardedAdManager.RewardResult.successReward)) {
                clickListener.fragment.startDownload(clickListener.type, false);

                // After the download starts, the preset status for this reward type updates the
                // dialog: 1, 2 and 3 each set their own message, 4 closes the dialog, and any
                // other value leaves the text unchanged.
                int status = BillingManager.getPresetStatus(clickListener.fragment.getActivity(), clickListener.rewardType);
                if (status == 1)
                    clickListener.textView.setText(R.string.premium_2images);
                else if (status == 2)
                    clickListener.textView.setText(R.string.premium_4images);
                else if (status == 3)
                    clickListener.textView.setText(R.string.premium_5images);
                else if (status == 4) {
                    // Cancel failures are ignored, so closing the dialog cannot crash the callback
                    // after the reward was granted.
                    try {
                        clickListener.dialog.cancel();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
