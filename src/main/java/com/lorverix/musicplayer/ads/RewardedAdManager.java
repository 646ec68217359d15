/*
 * Keeps one shared rewarded-video controller that loads a Google Mobile Ads rewarded ad ahead of
 * time and shows it on request. It reports each outcome through toasts and a one-shot caller
 * callback. getInstance returns null unless canShowAds passes, and otherwise rebinds the current
 * activity. The constructor initializes the ads SDK once per process through a static flag. loadAd
 * fills rewardedAd asynchronously, and showAd either displays that ad or reports notLoaded and
 * starts a reload. While an ad is on screen, onRewardEarned sets rewardEarned and saves a marker,
 * and dismissal runs onAdClosed, which delivers the final result and reloads unless a type-7
 * reward was just earned.
 */
package com.lorverix.musicplayer.ads;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.helpers.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lorverix.musicplayer.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import toast.Toaster;

public class RewardedAdManager {
    /**
     * Shared instance. loadAd sets it to null when the configured provider changes, so the next
     * getInstance builds a fresh manager.
     */
    private static RewardedAdManager instance;
    /**
     * Pending caller callback. notifyResult clears it after its first delivery with callback=true,
     * so each showAd produces at most one onResult.
     */
    private RewardCallback callback;
    /**
     * Reward kind from showAd. It is saved as a marker when the reward is earned, and the value 7
     * skips the reload after the ad closes.
     */
    int rewardType = 0;
    private String requestTag;
    /**
     * Held weakly so the shared manager does not keep a finished activity alive; get() may return
     * null.
     */
    private WeakReference<Activity> activityRef;
    private Context appContext;
    /**
     * Set on the first failed load of a streak and reset to 0 by a successful load, so only the
     * first failure time is kept.
     */
    private long lastFailedLoadTime;
    /**
     * Static so SDK initialization is shared across instances; loadAd clears it on a provider
     * change so the next instance initializes again.
     */
    private static boolean mobileAdsInitialized;
    private int retryLimit = 3;
    private RewardedAd rewardedAd;

    /**
     * True from the reward callback until the ad closes; onAdClosed uses it to pick the result it
     * reports.
     */
    private boolean rewardEarned = false;

    private RemoteConfig.AdProvider adProvider = RemoteConfig.AdProvider.AdmobPJ;

    public enum RewardResult {notLoaded, notCompleteVisualized, successReward}

    public interface RewardCallback {
        void onResult(RewardResult result);
    }

    private RewardedAdManager(Activity activity) {
        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
        adProvider = RemoteConfig.primaryProvider;
        initAds(activity);
    }

    /**
     * Passes an empty message on success so no second toast appears, because onRewardEarned
     * already showed the success text while the ad was on screen.
     */
    private void onAdClosed() {
        if (rewardEarned) {
            notifyResult(RewardResult.successReward, "", true);
        } else {
            notifyResult(RewardResult.notCompleteVisualized, requestTag, true);
        }
        // After a type-7 reward the flag is reset without preloading; in every other case loadAd
        // requests the next ad.
        if(rewardEarned && rewardType==7){
            rewardEarned = false;
        }else{
            loadAd();
        }
    }


    /**
     * Ads are allowed when any of the three remote flags is set and BillingManager reports no
     * preset 1 for this activity.
     */
    private static boolean canShowAds(Activity a) {
        if(RemoteConfig.rewardedAdsEnabled || RemoteConfig.timedOverride || RemoteConfig.timedEnabled){
            //PERMITTED
        }else{
            return false;
        }
        if (BillingManager.hasPreset(a, 1)) return false;
        return true;
    }


    /**
     * Only drops the held ad reference; every caller here passes null.
     */
    private void clearAd(Activity activity) {
        if(rewardedAd != null){
            rewardedAd = null;
        }
    }

    /**
     * The third parameter decides whether the caller's callback fires. A null message is treated
     * as empty, so the equals check below cannot throw.
     */
    private void notifyResult(RewardResult result, String message, boolean callback) {

        if (message == null) message = "";
        if (result.equals(RewardResult.notCompleteVisualized)) {
            Toaster.error(appContext, R.string.dialog_free_or_Premium_error_video_not_complete,
                    Toast.LENGTH_LONG).show();
        } else if (result.equals(RewardResult.notLoaded)) {
            // Picks the no-internet text when the device is offline, otherwise the generic failure
            // text.
            if(AppUtils.isNetworkConnected(appContext)){
                Toaster.error(appContext, R.string.dialog_free_or_Premium_error_video,
                        Toast.LENGTH_LONG).show();
            }else{
                Toaster.error(appContext, R.string.dialog_free_or_Premium_error_video_no_internet,
                        Toast.LENGTH_LONG).show();
            }
        } else if (result.equals(RewardResult.successReward)) {
            if (!message.equals("")) {
                Toaster.success(appContext, message, Toast.LENGTH_LONG, true).show();

            }
        }

        // onRewardEarned passes false, so the caller hears only once, on close, after the reward
        // was already recorded.
        if (this.callback != null && callback) {
            this.callback.onResult(result);
            this.callback = null;
        }
    }

    /**
     * Returns null when ads are not allowed, so callers must check. An existing instance keeps its
     * loaded ad and only takes the new activity.
     */
    public static RewardedAdManager getInstance(Activity activity) {
        if (!canShowAds(activity)) return null;
        if (instance == null) {
            instance = new RewardedAdManager(activity);
        } else {
            instance.activityRef = new WeakReference<>(activity);
        }

        return instance;
    }

    /**
     * Only the two AdMob providers initialize anything. If initialization throws, the flag stays
     * false, loadAd returns early, and a later new instance retries.
     */
    private void initAds(Activity activity) {
        if (adProvider.equals(RemoteConfig.AdProvider.AdmobPF) ||
                (adProvider.equals(RemoteConfig.AdProvider.AdmobPJ))) {
            try {
                if (mobileAdsInitialized) return;

                if (adProvider.equals(RemoteConfig.AdProvider.AdmobPJ))
                    MobileAds.initialize(activity);
                else
                    MobileAds.initialize(activity);

                mobileAdsInitialized = true;
            } catch (Exception e) {
                AppUtils.logError(true, e, activity);
                mobileAdsInitialized = false;
            }
        } else if (RemoteConfig.primaryProvider.equals(RemoteConfig.AdProvider.Unity)) {

        }
    }

    /**
     * Runs while the ad is still showing: it toasts success and saves the marker, but defers the
     * callback to onAdClosed.
     */
    private void onRewardEarned() {
        rewardEarned = true;
        notifyResult(RewardResult.successReward, requestTag, false);
        BillingManager.savePresetMarker(activityRef.get(), rewardType);
    }


    public boolean isAdReady() {
        if (adProvider.equals(RemoteConfig.AdProvider.AdmobPF) ||
                (adProvider.equals(RemoteConfig.AdProvider.AdmobPJ))) {
            if (rewardedAd != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * On a provider change this only resets state and drops the shared instance without loading;
     * the next getInstance creates a manager that initializes for the new provider.
     */
    public void loadAd() {
        if (!adProvider.equals(RemoteConfig.primaryProvider)) {
            adProvider = RemoteConfig.primaryProvider;
            rewardEarned = false;
            mobileAdsInitialized = false;
            clearAd(null);
            instance = null;
            return;
        }


        if (RemoteConfig.primaryProvider.equals(RemoteConfig.AdProvider.Unity)) {
            rewardEarned = false;
            return;
        }

        if (!canShowAds(activityRef.get())) {
            clearAd(null);
            rewardedAd = null;
            return;
        }

        if (RemoteConfig.primaryProvider.equals(RemoteConfig.AdProvider.Unity)) {
            return;
        }

        // Without a successful SDK initialization there is nothing to load with.
        if (!mobileAdsInitialized) return;

        // Loads only when no ad is held, so a loaded ad is never replaced.
        if (rewardedAd == null) {
            // Debug mode without verbose mode uses the decoded unit id; otherwise the id comes
            // from buildEncodedKey, with 20 for AdmobPJ and 6 for AdmobPF.
            String admobRewardId = (RemoteConfig.debugMode && !RemoteConfig.verboseMode) ?
                    BillingManager.decodeText(null, "TqFH5hqjb3BXk5wEBXSFww==:2yL/Vc/BlwxTMo5FlJrpCwkBqf0q/e2lI34XP2IrOkM="
                            + ":mkyuu2XFeJ0KLnLzz7u5lPQz4vTECtvfNHZ9ETXiRk/JQQM8DuqQLbKDj14PgBpX") :
                    adProvider.equals(RemoteConfig.AdProvider.AdmobPJ) ?
                            BillingManager.buildEncodedKey(20) : BillingManager.buildEncodedKey(6);
            List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB",
                    RemoteConfig.firstTestDeviceId,
                    RemoteConfig.secondTestDeviceId,
                    RemoteConfig.thirdTestDeviceId,
                    RemoteConfig.fourthTestDeviceId);
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            // The test-device configuration is applied globally before the request is built, so it
            // affects this load.
            MobileAds.setRequestConfiguration(configuration);
            AdRequest adRequest = new AdRequest.Builder().build();


            if(activityRef.get() != null) {
                // Asynchronous: rewardedAd is set later in onAdLoaded, so isAdReady stays false
                // until that callback runs.
                RewardedAd.load(activityRef.get(), admobRewardId, adRequest,
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull RewardedAd ad) {
                                rewardedAd = ad;
                                lastFailedLoadTime = 0L;

                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                rewardedAd = null;
                                if (lastFailedLoadTime == 0L) {
                                    lastFailedLoadTime = System.currentTimeMillis();
                                }
                            }
                        });
            }else{
                AppUtils.logError(true, new Exception("Null activity"), activityRef.get());
                rewardEarned = false;
                return;
            }
        }
        rewardEarned = false;
    }

    /**
     * Stores the reward type, callback and message first, because later callbacks such as
     * onRewardEarned and onAdClosed read these fields.
     */
    public void showAd(RewardCallback callback, int rewardType, Activity activity, String message) {
        this.rewardType = rewardType;
        this.callback = callback;
        requestTag = message;

        if (!canShowAds(activityRef.get())) {
            clearAd(null);
            rewardedAd = null;
            notifyResult(
                    RewardResult.notLoaded, message, true);
            return;
        }

        //Verifica se não tem nenhum anúncio carregado, e se realmente não tem vai notificar e iniciar o preload
        if (adProvider.equals(RemoteConfig.AdProvider.AdmobPF) ||
                (adProvider.equals(RemoteConfig.AdProvider.AdmobPJ))) {
            // With no ad but a network connection, a load starts and the caller gets notLoaded
            // now. With no ad and no network, control falls through to the offline check below.
            if (rewardedAd == null && AppUtils.isNetworkConnected(activity)) {
                loadAd();
                notifyResult(RewardResult.notLoaded, message, true);
                return;
            }
        } else if (adProvider.equals(RemoteConfig.AdProvider.Unity)) {
            loadAd();
            notifyResult(RewardResult.notLoaded, message, true);
            return;
        }

        //FINAL - Verificação se já tem anúncio carregado, e se realmente tiver vai exibir, se não vai notificar e carregar um novo
        if (!AppUtils.isNetworkConnected(activity)) {
            //Não vai nem tentar mostrar o anúncio por não ter rede, vai notificar.
            rewardedAd = null;
            // Offline: the held ad is discarded and the caller is told it did not load.
            notifyResult(RewardResult.notLoaded, message, true);
            return;
        }

        if (adProvider.equals(RemoteConfig.AdProvider.AdmobPF) ||
                (adProvider.equals(RemoteConfig.AdProvider.AdmobPJ))) {
            if (rewardedAd != null) {
                AppUtils.appendLog(activity, "RD_1006", RewardedAdManager.class.getName(), null, null, null, null, null, null);
                // The dismissal callback nulls rewardedAd before onAdClosed so that the loadAd
                // inside it sees no ad and requests a fresh one.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        rewardedAd = null;
                        onAdClosed();
                    }
                });
                // Shows on the activity from the weak reference, the one set by the latest
                // getInstance, not on the activity parameter.
                rewardedAd.show(activityRef.get(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem item) {
                        onRewardEarned();
                    }
                });
            } else {
                loadAd();
                notifyResult(RewardResult.notLoaded, message, true);
            }
        } else if (adProvider.equals(RemoteConfig.AdProvider.Unity)) {
            loadAd();
            notifyResult(RewardResult.notLoaded, message, true);
        }
    }

}
