/*
 * Loads one interstitial ad from the ad network that RemoteConfig.provider31 selects, AdMob or
 * Facebook Audience Network, and shows it, or instead opens the SelfAds_License screen filled with
 * billing prices. The constructor and each dismissal call loadAd, which first starts a price query
 * and then either sets up the selected network (ad unit id, SDK init, network field) or reloads
 * the current network's ad. show() enforces a minimum gap since the last display, then launches
 * the license screen or passes the loaded ad through showLoadingDialog. lastDisplayTime,
 * lastLicenseTime, adShown and priceBundle are static, so all instances share them.
 */
package app.ads.banner;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.helpers.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.RewardedAdManager;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class InterstitialManager {

    /**
     * Deferred show action: showLoadingDialog calls proceed at once, or after its loading dialog
     * closes.
     */
    interface ShowCallback {
        void proceed();
    }

    /**
     * Holds the manager and activity so the AdMob ad can be shown after the dialog delay; as a
     * static nested class it reaches the ad through manager.
     */
    static class AdmobShower implements ShowCallback {
        final InterstitialManager manager;
        final Activity activity;

        AdmobShower(InterstitialManager manager, Activity activity) {
            this.manager = manager;
            this.activity = activity;
        }

        /**
         * Marks adShown, which later show calls need before they offer the license screen, and
         * attaches the listener before show() so display and dismissal events reach it; show()
         * only builds this when admobAd is non-null.
         */
        public void proceed() {
            adShown = true;
            manager.admobAd.setFullScreenContentCallback(new AdmobFullScreenListener(this));
            manager.admobAd.show(activity);
        }

        class AdmobFullScreenListener extends FullScreenContentCallback {
            final AdmobShower shower;

            AdmobFullScreenListener(AdmobShower shower) {
                this.shower = shower;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the used ad is required because loadAdmobInterstitial returns early
                // while admobAd is non-null; with the provider unchanged, loadAd then takes the
                // reload branch and requests a fresh ad.
                shower.manager.admobAd = null;
                shower.manager.loadAd(shower.activity, false);
                super.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                lastDisplayTime = System.currentTimeMillis();
                super.onAdShowedFullScreenContent();
            }
        }
    }

    /**
     * Shared price data: empty means no prices yet; the fetchPrices callback fills PRICE,
     * PRICE_NUMBER, optionally PRICE_FULL and PRICE_NUMBER_FULL, and SHOW_V, and show() empties it
     * after launching the license screen.
     */
    private static Bundle priceBundle = new Bundle();
    /**
     * Millis of the last ad display or license launch; starting at 0 lets the first show pass the
     * gap check.
     */
    static long lastDisplayTime = 0;
    private static long lastLicenseTime = 0;
    static boolean adShown = false;
    /**
     * Network this instance is set up for; loadAd compares it with provider31 to choose between
     * set-up and reload.
     */
    private RemoteConfig.AdNetwork network = RemoteConfig.AdNetwork.NotSet;
    private String adUnitId = null;
    private BillingManager manager;
    /**
     * Non-zero while a price query is in flight, so repeat calls within a minute skip a new query.
     */
    private long loadStartTime = 0;
    private com.facebook.ads.InterstitialAd facebookAd;
    InterstitialAd admobAd;


    public InterstitialManager(Activity activity) {
        if (BillingManager.hasPreset(activity,1)) return;
        loadAd(activity, false);
    }
    /**
     * Example: provider31 Facebook with network AdmobPF runs loadFacebook; provider31 AdmobPF with
     * network AdmobPF skips the first chain and reloads through loadAdmobInterstitial. For MobPub
     * and Amazon the reload branch loads nothing.
     */
    final void loadAd(Activity activity, boolean show) {
        if (BillingManager.hasPreset(activity,1)) return;
        if (AppUtils.enabled) return;
        fetchPrices(activity);
        if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPF) && !network.equals(RemoteConfig.AdNetwork.AdmobPF)) { loadAdmob(activity); return; }
        else if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPJ) && !network.equals(RemoteConfig.AdNetwork.AdmobPJ)) { loadAdmob(activity); return; }
        else if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.MobPub) && !network.equals(RemoteConfig.AdNetwork.MobPub)) { loadMobPub(activity); return; }
        else if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.Amazon) && !network.equals(RemoteConfig.AdNetwork.Amazon)) { loadAmazon(activity); return; }
        else if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.Facebook) && !network.equals(RemoteConfig.AdNetwork.Facebook)) { loadFacebook(activity); return; }

        if (network.equals(RemoteConfig.AdNetwork.AdmobPJ) || network.equals(RemoteConfig.AdNetwork.AdmobPF)) { loadAdmobInterstitial(activity); return; }
        else if (network.equals(RemoteConfig.AdNetwork.MobPub)) { return; }
        else if (network.equals(RemoteConfig.AdNetwork.Amazon)) { return; }
        else if (network.equals(RemoteConfig.AdNetwork.Facebook)) { loadFacebookInterstitial(activity); }
    }
    /**
     * Window is timeoutSeconds * 60,000 ms, so 30 gives 1,800,000 ms; with lastLicenseTime still 0
     * the difference is the whole epoch time, so this is false until the first license launch.
     */
    private boolean isWithinCooldown() {
        return (Math.abs(lastLicenseTime - System.currentTimeMillis()) < (RemoteConfig.timeoutSeconds * 60L * 1000L));
    }

    /**
     * Initializes the Mobile Ads SDK, picks the ad unit id, records the network so later loadAd
     * calls reload instead of set up again, loads the ad, then calls release(true), which destroys
     * any Facebook ad object.
     */
    private void loadAdmob(Activity activity) {
        if (activity == null) return;
        if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPF) || RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
            if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
                MobileAds.initialize(activity);
                // appVolume is read on a tenths scale with float division, so 7 gives 0.7f; 0
                // mutes and a negative value gives full volume 1.0f.
                if (RemoteConfig.appVolume > 0) { MobileAds.setAppVolume((float)RemoteConfig.appVolume / 10L); }
                else if (RemoteConfig.appVolume == 0) { MobileAds.setAppVolume(0.0f); }
                else { MobileAds.setAppVolume(1.0f); }
            }
            else { MobileAds.initialize(activity); }
        }

        // Reset before choosing the new unit so the load below is not skipped by the non-null
        // check in loadAdmobInterstitial.
        adUnitId = "";
        admobAd = null;
        // In debug mode without verbose mode the unit id comes from decodeText on a fixed string
        // chosen by the sign of appVolume; otherwise buildEncodedKey gets an index chosen by
        // provider, appVolume sign and flag48.
        if (RemoteConfig.debugMode && !RemoteConfig.verboseMode) {
            String encoded = "5f45tdEdOUogdTrfXk/B4A==:EmuhYuQlTbpC+6UeDLZrLG73VK2nK+zGy" + "dfVkS4Ryyw=:l74qYmkpf//NHaxzH6n8RHk3auFebY/EJdado6t78+15Dv81orA2skzkjTA9vbaw";
            if (RemoteConfig.appVolume >= 0) { adUnitId = BillingManager.decodeText(null, "EGQdhPBRBZ2+3P4BpaSA+w==:jXdSCjZrv/SNy05w7TTj83g+4aMz+GR3tLtHU7CQRKk=:/hOkj2gD3gGASADjWoTk72aDp6NJAqJf3aJIoyo+RIFqlkEQgJuc7etgeeYWZKBT"); }
            else { adUnitId = BillingManager.decodeText(null, encoded); }
        }

        else { if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPJ)) { if (RemoteConfig.appVolume >= 0) { if (RemoteConfig.flag48) { adUnitId = BillingManager.buildEncodedKey(33); } else { adUnitId = BillingManager.buildEncodedKey(26); } } else if (RemoteConfig.flag48) { adUnitId = BillingManager.buildEncodedKey(34); } else { adUnitId = BillingManager.buildEncodedKey(18); } }
        else { adUnitId = BillingManager.buildEncodedKey(4); } }

        if (RemoteConfig.provider31.equals(RemoteConfig.AdNetwork.AdmobPJ)) { network = RemoteConfig.AdNetwork.AdmobPJ; }
        else { network = RemoteConfig.AdNetwork.AdmobPF; }
        loadAdmobInterstitial(activity);
        release(true);
    }
    /**
     * Does not change network and loads no ad; it only runs release(true) for the current network.
     */
    private void loadAmazon(Activity activity) {
        if (network.equals(RemoteConfig.AdNetwork.Amazon)) return;
        if (activity == null) return;
        release(true);
    }
    private void loadFacebook(Activity activity) {
        if (activity == null) return;
        String encoded = BillingManager.buildEncodedKey(15);
        // The prefix is the Audience Network SDK's test-ad format marker, so this mode requests
        // test ads.
        if (RemoteConfig.debugMode && !RemoteConfig.verboseMode) encoded = "IMG_16_9_APP_INSTALL#" + encoded;
        facebookAd = new com.facebook.ads.InterstitialAd(activity, encoded);
        network = RemoteConfig.AdNetwork.Facebook;
        loadFacebookInterstitial(activity);
        // With network now Facebook, release(true) drops any held AdMob ad.
        release(true);
    }
    private void loadMobPub(Activity activity) { }
    /**
     * Example: query started at t; a call at t+30 s returns, a call at t+90 s disconnects the
     * stale manager and may start over. It also returns during the license cooldown or when prices
     * are already held.
     */
    private void fetchPrices(Activity activity) {
        if (activity == null) return;
        if (loadStartTime > 0) {
            if (System.currentTimeMillis() - loadStartTime < 1000L * 60L) return;
            else if (manager != null) { manager.disconnect(); manager = null; loadStartTime = 0; }
        }

        if (isWithinCooldown()) return;
        if (priceBundle != null && priceBundle.size() > 0) return;

        try {
            loadStartTime = System.currentTimeMillis();
            if (manager == null) manager = new BillingManager(activity, false);
            // Entries are read as HashMap<String,String> found by their "ID"; a missing one-time
            // SKU leaves an empty bundle, and a non-numeric PRICE_NUMBER makes Long.parseLong
            // throw into the outer catch, which also empties it.
            manager.loadPrices(true, activity, new BillingManager.PriceCallback() { @Override public void onPricesLoaded(ArrayList data) {
                try {
                    if (data == null || data.size() == 0 || data.get(0) == null || AppUtils.indexOfString(data, BillingManager.skuOneX, "ID") == -1) { priceBundle = new Bundle(); }
                    else {
                        priceBundle = new Bundle();
                        int index = AppUtils.indexOfString(data, BillingManager.skuOneX, "ID");
                        priceBundle.putString("PRICE", ((HashMap<String, String>) data.get(index)).get("PRICE"));
                        priceBundle.putLong("PRICE_NUMBER", Long.parseLong(((HashMap<String, String>) data.get(index)).get("PRICE_NUMBER")));

                        try {
                            // Separate try so a missing subscription entry, where index -1 makes
                            // data.get throw, keeps the one-time price already stored.
                            index = AppUtils.indexOfString(data, BillingManager.skuSubscription, "ID");
                            priceBundle.putString("PRICE_FULL", ((HashMap<String, String>) data.get(index)).get("PRICE"));
                            priceBundle.putLong("PRICE_NUMBER_FULL", Long.parseLong(((HashMap<String, String>) data.get(index)).get("PRICE_NUMBER")));
                        } catch (Exception e2) { AppUtils.logError(true, e2, activity); }

                        priceBundle.putBoolean("SHOW_V", RemoteConfig.timedEnabled);
                    }
                }

                catch (Exception e) {
                        AppUtils.logError(true, e, activity);
                        // Clearing the start time lets the next loadAd query again at once instead
                        // of waiting out the one-minute guard.
                        loadStartTime = 0;
                        priceBundle = new Bundle();
                    } loadStartTime = 0; } });
        }

        catch (Exception e) { AppUtils.logError(true, e, activity); loadStartTime = 0; }
    }
    /**
     * Acts only when Facebook is the active network; resetting network to NotSet makes the next
     * loadAd run the set-up path again, even when destroy throws.
     */
    private void releaseFacebookAd() {
        try { if (network.equals(RemoteConfig.AdNetwork.Facebook)) { if (facebookAd != null) facebookAd.destroy(); facebookAd = null; network = RemoteConfig.AdNetwork.NotSet; } }
        catch (Exception e) { AppUtils.logError(true, e, null); network = RemoteConfig.AdNetwork.NotSet; }
    }

    /**
     * Does nothing while an ad is held; the load is asynchronous, and NoClassDefFoundError is
     * caught so missing SDK classes do not crash the caller.
     */
    private void loadAdmobInterstitial(Activity activity) {
        boolean debugMode = RemoteConfig.debugMode;
        if (admobAd != null) return;

        try {
            // Requests from devices with these ids receive test ads under the Mobile Ads request
            // configuration.
            List<String> testDevices = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", RemoteConfig.placeholderE, RemoteConfig.placeholderF, RemoteConfig.placeholderG, RemoteConfig.placeholderH);
            RequestConfiguration config = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build(); MobileAds.setRequestConfiguration(config);
            AdRequest request = new AdRequest.Builder().build();

            InterstitialAd.load(activity, adUnitId, request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // show() needs admobAd non-null, so an AdMob ad can only be shown after this
                    // callback.
                    admobAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    admobAd = null;
                }
            });
        }
        catch (Exception | NoClassDefFoundError ignored) { }
    }
    /**
     * Returns if an ad is already loaded; each listener event is logged, and a load failure
     * releases the Facebook ad and resets network.
     */
    private void loadFacebookInterstitial(Activity activity) {
        if (facebookAd.isAdLoaded()) return;

        try {
            facebookAd.loadAd(facebookAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                @Override public void onAdClicked(Ad ad) { AppUtils.appendLog(activity, "onAdClicked", InterstitialManager.class.getName(), null, null, null, null, null, null); }
                @Override public void onAdLoaded(Ad ad) { AppUtils.appendLog(activity, "onAdLoaded", InterstitialManager.class.getName(), null, null, null, null, null, null); }
                @Override public void onError(Ad ad, AdError adError) { AppUtils.appendLog(activity, "onError", InterstitialManager.class.getName(), null, null, null, null, null, null); }
                // With a null activity, fetchPrices and the set-up methods return early, so an
                // unchanged Facebook provider reloads this same ad through the reload branch.
                @Override public void onInterstitialDismissed(Ad ad) { AppUtils.appendLog(activity, "onDismissed", InterstitialManager.class.getName(), null, null, null, null, null, null); loadAd(null, false); }

                @Override public void onInterstitialDisplayed(Ad ad) {
                    lastDisplayTime = System.currentTimeMillis();
                    AppUtils.appendLog(activity, "onDisplayed", InterstitialManager.class.getName(), null, null, null, null, null, null);
                }

                @Override public void onLoggingImpression(Ad ad) { AppUtils.appendLog(activity, "onLoggingImpression", InterstitialManager.class.getName(), null, null, null, null, null, null); }
            }).build());
        }
        catch (Exception | NoClassDefFoundError e) { AppUtils.logError(true, e, null); releaseFacebookAd(); }
    }
    /**
     * Outside debug it proceeds at once; in debug it shows a non-cancelable full-screen dialog for
     * 880 ms, then dismisses it and proceeds. A finishing activity skips the dialog but still
     * schedules proceed; an exception before posting means proceed never runs.
     */
    private void showLoadingDialog(Activity activity, boolean isDebug, ShowCallback callback) {

        if (!isDebug) {
            callback.proceed();
            return;
        }
        try {
            final Dialog dialog = new Dialog(activity, R.style.dialogFullScreen);
            dialog.setContentView(R.layout.dialog_loading_ad);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // A dialog without a window throws here and lands in the outer catch, so the callback
            // does not run.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            try { if (!activity.isFinishing()) { dialog.show(); }

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() { @Override public void run() { dialog.dismiss(); callback.proceed(); } }, 880);
            }
            catch (Exception e) { AppUtils.logError(true, e, activity); }
        }
        catch (Exception e) { AppUtils.logError(true, e, activity); }
    }

    /**
     * fromGenre is a minimum gap in seconds, with -1 meaning refreshSeconds; example: fromGenre 45
     * and a display 30 s ago give 30,000 < 45,000, so it returns.
     */
    public void show(int fromGenre, Activity activity, boolean isDebug) {
        if (BillingManager.hasPreset(activity,1)) return;
        if (AppUtils.enabled) return;
        boolean rewarded = false;
        if (fromGenre != -1) { if (Math.abs(System.currentTimeMillis() - lastDisplayTime) < fromGenre * 1000) return; }

        else {
        if (Math.abs(System.currentTimeMillis() - lastDisplayTime) < 1000L * RemoteConfig.refreshSeconds) return; }
        // Any failure while checking the rewarded ad counts as not ready.
        try { if (RemoteConfig.timedEnabled && RewardedAdManager.getInstance(activity).isAdReady()) { rewarded = true; } } catch (Exception ignored) { }
        // Offer the license screen instead of an ad when prices (or a rewarded ad) are available
        if (priceBundle.size() > 0 || (priceBundle.size() == 0 && rewarded)) {
            // The license screen needs the cooldown to have passed, at least one earlier ad shown,
            // and non-debug mode; launching it starts a new cooldown, counts as a display for the
            // gap check and skips the ad this call.
            if (!isWithinCooldown() && adShown && !isDebug) {
                AppUtils.appendLog(activity, "onShowIn", InterstitialManager.class.getName(), null, null, null, null, null, null);
                lastLicenseTime = System.currentTimeMillis();
                Intent intent = new Intent(activity, SelfAds_License.class);
                // SHOW_V is refreshed because timedEnabled may have changed since prices were
                // fetched.
                if (priceBundle.containsKey("SHOW_V")) priceBundle.remove("SHOW_V");
                priceBundle.putBoolean("SHOW_V", RemoteConfig.timedEnabled);
                intent.putExtras(priceBundle);
                activity.startActivity(intent);
                lastDisplayTime = System.currentTimeMillis();
                // Emptying the bundle lets fetchPrices, which skips while it is non-empty, query
                // again once the cooldown ends.
                priceBundle = new Bundle();
                return;
            }
        }

        // If the AdMob ad has not loaded yet, nothing is shown this call; MobPub and Amazon show
        // nothing.
        if (network.equals(RemoteConfig.AdNetwork.AdmobPF) || network.equals(RemoteConfig.AdNetwork.AdmobPJ)) { if (admobAd != null) {
            AppUtils.appendLog(activity, "onShowAm", InterstitialManager.class.getName(), null, null, null, null, null, null);
            showLoadingDialog(activity, isDebug, new AdmobShower(this, activity)); } }
        else if (network.equals(RemoteConfig.AdNetwork.MobPub)) { return; }
        else if (network.equals(RemoteConfig.AdNetwork.Amazon)) { return; }
        else if (network.equals(RemoteConfig.AdNetwork.Facebook)) {

            // Any failure logs and releases the Facebook ad, so the next loadAd sets the network
            // up again.
            try { if (facebookAd != null && facebookAd.isAdLoaded()) {
                AppUtils.appendLog(activity, "onShowFa", InterstitialManager.class.getName(), null, null, null, null, null, null);
                showLoadingDialog(activity, isDebug, new ShowCallback() {
                    public void proceed() {
                        adShown = true;
                        facebookAd.show();
                    }
                });
            }
            }

            catch (Exception e) { AppUtils.appendLog(activity, "onShowException", InterstitialManager.class.getName(), null, null, null, null, null, null); AppUtils.logError(true, e, activity); releaseFacebookAd(); }
        }
    }

    /**
     * With true, used after set-up, it destroys any Facebook ad object for non-Facebook networks
     * and drops admobAd for non-AdMob networks; with false it destroys the Facebook ad and
     * disconnects the billing manager.
     */
    public void release(boolean isMainScreen) {

        if (isMainScreen) {
            try { if (network.equals(RemoteConfig.AdNetwork.AdmobPF) || network.equals(RemoteConfig.AdNetwork.AdmobPJ)) { if (facebookAd != null) facebookAd.destroy(); }
            else if (network.equals(RemoteConfig.AdNetwork.MobPub)) { admobAd = null; if (facebookAd != null) facebookAd.destroy(); }
            else if (network.equals(RemoteConfig.AdNetwork.Amazon)) { admobAd = null; if (facebookAd != null) facebookAd.destroy(); }
            else if (network.equals(RemoteConfig.AdNetwork.Facebook)) { admobAd = null; }

            }
            catch (Exception e) { AppUtils.logError(true, e, null); }
        }

        else {
            if (facebookAd != null) facebookAd.destroy();
            if (manager != null) manager.disconnect();
        }
    }
}
