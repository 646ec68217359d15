/*
 * Places one bottom banner ad on the main screen or the full player screen, using either a Google
 * Mobile Ads view or a Facebook ads view, and sizes an empty footer spacer view so the rest of the
 * layout leaves room for it. Each show method first decides whether to hide the banner, based on
 * purchase state, available screen height and RemoteConfig flags. Otherwise it creates one view
 * for the configured network, adds it invisible to a RelativeLayout and starts a load. A listener
 * then resizes the footer and reveals the view, or collapses the footer on failure. The two fields
 * are shared between both screens and are reused until destroy clears them.
 */
package app.ads.banner;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.billing.ScanMode;
import app.helpers.AppUtils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class BannerAdManager {
    /**
     * Holds the single Google Mobile Ads banner. While it is non-null, both show methods return
     * early instead of building a second view. Only destroy sets it back to null.
     */
    private AdView admobView;
    /**
     * Holds the single Facebook banner, with the same reuse rule as admobView.
     * showMainScreenBanner's hide branch declares a local variable of the same name that shadows
     * this field.
     */
    private com.facebook.ads.AdView facebookView;

    /**
     * Converts the screen width from pixels to dp and asks the SDK for an anchored adaptive banner
     * for the current orientation. For example, 1080 px at density 3.0 gives 360 dp. The returned
     * size is in dp, so getBannerHeight multiplies its height by density to get pixels.
     */
    private AdSize getAdaptiveAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The int cast drops any fractional dp. For example, 1080 / 2.625 = 411.4 becomes 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Builds the footer spacer's params: full width, pinned to the parent's bottom and centered.
     * Its pixel height matches the banner size chosen by the same rule44 test in the show methods.
     * gone collapses it to 0×0, which the load-failure callbacks use.
     */
    private RelativeLayout.LayoutParams getAdmobLayoutParams(final Activity activity, boolean gone, boolean isMainScreen) {
        RelativeLayout.LayoutParams adViewRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        adViewRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adViewRules.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Only density is cast to int before the multiplication, so its fraction is dropped first.
        // At density 2.75 with rule46 = 4, the extra bottom margin is 2 × 4 = 8 px, added on top
        // of small_screen_player_dimen. This keeps the banner above the mini player.
        if (isMainScreen)
            adViewRules.setMargins(0, (int) activity.getResources().getDisplayMetrics().density * RemoteConfig.rule45, 0, (int) activity.getResources().getDimension(R.dimen.small_screen_player_dimen) + ((int) activity.getResources().getDisplayMetrics().density * RemoteConfig.rule46));

        // This is computed on every call, even when the adaptive height replaces it.
        int fixedHeight = getBannerHeight(activity, ScanMode.Normal);
        // rule44 values 1 and 3 select the adaptive height; any other value keeps the default
        // banner dimension. This mirrors how the show methods pick AdSize, so the spacer matches
        // the real banner.
        int height =
                RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 3
                ? getBannerHeight(activity, ScanMode.Adaptive)
                : fixedHeight;

        adViewRules.height = height;

        // Any margins already set stay in place even when the size collapses. A collapsed
        // main-screen footer therefore still keeps its bottom offset.
        if (gone) {
            adViewRules.height = 0;
            adViewRules.width = 0;
        }

        return adViewRules;
    }

    /**
     * The Facebook variant always uses banner_default_height, whatever rule44 says, because the
     * view is always created with the fixed BANNER_HEIGHT_50 size. On the main screen it adds only
     * the mini-player bottom margin, not the rule45/rule46 offsets.
     */
    private RelativeLayout.LayoutParams getFacebookLayoutParams(final Activity activity, boolean gone, boolean isMainScreen) {
        RelativeLayout.LayoutParams adViewRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        adViewRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adViewRules.addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (isMainScreen)
            adViewRules.setMargins(0, 0, 0, (int) activity.getResources().getDimension(R.dimen.small_screen_player_dimen));

        int sizeBottomMenu = (int) activity.getResources().getDimension(R.dimen.banner_default_height);
        adViewRules.height = sizeBottomMenu;

        if (gone) {
            adViewRules.height = 0;
            adViewRules.width = 0;
        }

        return adViewRules;
    }

    /**
     * Returns a height in dp from three buckets based on raw pixel height. On phones the height is
     * first divided by 1.7777. For example, 1920 px becomes 1080, which gives 90, and 1280 px
     * becomes 720, which gives 50 because the bounds are inclusive. Tablets use the full pixel
     * height.
     */
    private int getSmartBannerHeight(Activity activity) {
        // the height of the smart banner should be dependent on the devices height,
        // so let's calculate that value here.
        double denominator = AppUtils.isTabletLayout(activity) ? 1 : 1.7777;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        screenHeight = (int) (screenHeight / denominator);
        double screenHeight2 = screenHeight;
        if (screenHeight2 <= 400) {
            return 32;
        } else if (screenHeight2 <= 720) {
            return 50;
        } else {
            return 90;
        }
    }

    /**
     * Both views are destroyed and the fields are cleared, so a later show call creates new views.
     * Any exception from an SDK is logged and swallowed, so callers never see it.
     */
    public void destroy() {
        // Both destroy calls share one try. If the first throws, the second view is not destroyed,
        // but both fields are still cleared below.
        try {
            if (admobView != null) admobView.destroy();
            if (facebookView != null) facebookView.destroy();
        } catch (Exception ex) {
            AppUtils.logError(true, ex, null);
        }
        admobView = null;
        facebookView = null;
    }

    /**
     * Returns a pixel height for the given mode. Normal, and any mode other than Adaptive or
     * Smart, uses the default dimension. Adaptive converts the SDK's dp height, for example 50 dp
     * × 2.625 = 131.25, truncated to 131 px. Smart multiplies the bucket from getSmartBannerHeight
     * by density.
     */
    public int getBannerHeight(Activity activity, ScanMode scanMode) {
        int height =
                (int) activity.getResources().getDimension(R.dimen.banner_default_height);
        if (scanMode.equals(ScanMode.Adaptive)) {
            height = (int)
                    (getAdaptiveAdSize(activity).
                            getHeight() * activity.getResources().getDisplayMetrics().density);
        } else if (scanMode.equals(ScanMode.Smart)) {
            height = (int) (getSmartBannerHeight(activity) * activity.getResources().getDisplayMetrics().density);
        }
        return height;
    }

    /**
     * pause and resume are forwarded only to the Google view; the Facebook view receives neither
     * call here.
     */
    public void pause() {
        if (admobView != null) admobView.pause();
    }

    public void resume() {
        if (admobView != null) admobView.resume();
    }

    /**
     * Shows or hides the full-player banner. differentProvider is set to true as soon as the ad
     * branch is entered, so that branch returns true whether a view was reused or newly created.
     * False comes back only from the hide branch or when an exception is thrown before that
     * assignment.
     */
    public boolean showFullPlayerBanner(final Activity activity) {
        boolean differentProvider = false;
        try {
            // Both sides are in pixels: the screen's pixel height is compared against the
            // dimension value after resource conversion.
            boolean spaceEnough = activity.getResources().getDisplayMetrics().heightPixels
                    >= activity.getResources().getDimension(R.dimen.min_height_for_ad_fullplayer);
            // The banner is hidden if any one of these holds: preset 1 is owned, AppUtils.enabled
            // is set, the screen is too short, or showBanner is off.
            if (
                    BillingManager.hasPreset(activity, 1)
                            || AppUtils.enabled
                            || !spaceEnough
                            || !RemoteConfig.showBanner
            ) {
                // One 0×0 params object is shared by the footer and any existing views, collapsing
                // all of them. Unlike the main-screen hide branch, the views are neither removed
                // nor destroyed here.
                RelativeLayout.LayoutParams adViewRules = new RelativeLayout.LayoutParams(0, 0);
                adViewRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adViewRules.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // If this view is absent from the current layout, findViewById returns null and
                // the resulting exception is caught and logged by the outer catch.
                View footer = activity.findViewById(R.id.activity_full_player_adView_Espaco_Rodape);
                footer.setLayoutParams(adViewRules);
                if (admobView != null)
                    admobView.setLayoutParams(adViewRules);

                if (facebookView != null)
                    facebookView.setLayoutParams(adViewRules);

            } else {
                differentProvider = true;
                // provider32 picks the network for the full player; showMainScreenBanner uses
                // provider30 instead. The MobPub and Amazon branches below do nothing.
                if (RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.AdmobPF) || RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
                    // An existing view, even one created by the main-screen path, is left as it is
                    // and not reloaded or moved.
                    if (admobView != null)
                        differentProvider = true;
                    else {
                        String adMobID;
                        if (RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
                            // Both branches make the same call, so initialize runs each time a new
                            // Google view is built.
                            MobileAds.initialize(activity);
                        } else {
                            MobileAds.initialize(activity);
                        }

                        admobView = new AdView(activity);

                        // This must stay in step with the rule44 test in getAdmobLayoutParams, or
                        // the spacer height will not match the banner.
                        if (RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 3) {
                            AdSize adSize = getAdaptiveAdSize(activity);
                            admobView.setAdSize(adSize);
                        } else admobView.setAdSize(AdSize.BANNER);

                        // Picks the ad unit id. Debug mode without verbose mode uses a decoded
                        // fixed id. AdmobPJ picks a key index from rule44 and flag48: 31 or 28
                        // when adaptive, 32 or 17 otherwise. Any other Google provider uses key 1.
                        if (RemoteConfig.debugMode && !RemoteConfig.verboseMode) {
                            String id = "aOYeJ2w2yuIKMhx4ZSbzBw==:mwcPc7bAPt6mzyixslGAA7KZT88E+Uf/MWPLaF3Ds+k=:+CcLvkt/eUiW4/KC0Kceju5oWt3phPsuG4LuFm2xpBZBhACr1jgO+44zOsOHY05y";
                            admobView.setAdUnitId(BillingManager.decodeText(null, id));
                        } else if (RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
                            if (RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 3) {
                                if (RemoteConfig.flag48)
                                    adMobID = BillingManager.buildEncodedKey(31);
                                else
                                    adMobID = BillingManager.buildEncodedKey(28);
                                admobView.setAdUnitId(adMobID);
                            } else {
                                if (RemoteConfig.flag48)
                                    adMobID = BillingManager.buildEncodedKey(32);
                                else
                                    adMobID = BillingManager.buildEncodedKey(17);
                                admobView.setAdUnitId(adMobID);
                            }
                        } else
                            admobView.setAdUnitId(BillingManager.buildEncodedKey(1));

                        // The test device list is applied globally through MobileAds before the
                        // request is built, so it also affects any later request in the process.
                        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", RemoteConfig.placeholderE, RemoteConfig.placeholderF, RemoteConfig.placeholderG, RemoteConfig.placeholderH);
                        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                        MobileAds.setRequestConfiguration(configuration);

                        AdRequest adRequest =
                                new AdRequest
                                        .Builder()
                                        .build();

                        // The load starts before the view is added to the layout and before the
                        // listener is attached; both happen later in this same call.
                        admobView.loadAd(adRequest);

                        // The view stays invisible while loading and becomes visible only in
                        // onAdLoaded, so no empty slot is shown.
                        admobView.setVisibility(View.INVISIBLE);
                        // Tablet layouts attach the banner to a different container. The casts
                        // below rely on addView giving the view RelativeLayout.LayoutParams.
                        if (!AppUtils.isTabletLayout(activity))
                            ((RelativeLayout) activity.findViewById(R.id.activity_full_player_sub_main_content)).addView(admobView);
                        else
                            ((RelativeLayout) activity.findViewById(R.id.activity_full_player_container_geral)).addView(admobView);

                        ((RelativeLayout.LayoutParams) admobView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((RelativeLayout.LayoutParams) admobView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

                        // The spacer is sized to the expected banner height before the load
                        // finishes, so the content's space is reserved up front.
                        final View footer = activity.findViewById(R.id.activity_full_player_adView_Espaco_Rodape);
                        footer.setLayoutParams(getAdmobLayoutParams(activity, false, false));

                        admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // On failure the spacer collapses to 0×0 and the banner stays
                                // invisible.
                                footer.setLayoutParams(getAdmobLayoutParams(activity, true, false));
                                super.onAdFailedToLoad(loadAdError);
                            }

                            @Override
                            public void onAdLoaded() {
                                footer.setLayoutParams(getAdmobLayoutParams(activity, false, false));

                                // The footer is made visible only for rule44 values 1 or 2. For 3
                                // it is resized here but its visibility is left unchanged.
                                if (RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 2)
                                    footer.setVisibility(View.VISIBLE);
                                admobView.setVisibility(View.VISIBLE);

                                super.onAdLoaded();
                            }
                        });
                    }

                } else if (RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.MobPub)) {
                } else if (RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.Amazon)) {
                } else if (RemoteConfig.provider32.equals(RemoteConfig.AdNetwork.Facebook)) {
                    if (facebookView != null)
                        differentProvider = true;
                    else {
                        // The placement id comes from key 14. In debug mode without verbose mode,
                        // a fixed marker prefix is prepended to it.
                        String adMobID = BillingManager.buildEncodedKey(14);

                        if (RemoteConfig.debugMode && !RemoteConfig.verboseMode)
                            adMobID = "IMG_16_9_LINK#" + adMobID;

                        com.facebook.ads.AdSize adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;

                        facebookView =
                                new com.facebook.ads.AdView(
                                        activity,
                                        adMobID,
                                        adSize
                                );

                        // The tag lets showMainScreenBanner find this view by tag and remove it.
                        // The full-player Google view gets no tag.
                        facebookView.setTag("adview_adview");
                        facebookView.setVisibility(View.INVISIBLE);

                        if (!AppUtils.isTabletLayout(activity))
                            ((RelativeLayout) activity.findViewById(R.id.activity_full_player_sub_main_content)).addView(facebookView);
                        else
                            ((RelativeLayout) activity.findViewById(R.id.activity_full_player_container_geral)).addView(facebookView);

                        ((RelativeLayout.LayoutParams) facebookView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((RelativeLayout.LayoutParams) facebookView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

                        final View footer = activity.findViewById(R.id.activity_full_player_adView_Espaco_Rodape);
                        footer.setLayoutParams(getFacebookLayoutParams(activity, false, false));

                        // This inner catch logs load-time exceptions without reaching the outer
                        // catch, so differentProvider stays true.
                        try {
                            facebookView.loadAd(
                                    facebookView.buildLoadAdConfig()
                                            .withAdListener(new com.facebook.ads.AdListener() {
                                                @Override
                                                public void onError(Ad ad, AdError adError) {
                                                    footer.setLayoutParams(getFacebookLayoutParams(activity, true, false));
                                                    // Every error collapses the footer and is appended
                                                    // to the log. Only LOAD_TOO_FREQUENTLY is also
                                                    // reported through logError.
                                                    if (adError != null && adError == AdError.LOAD_TOO_FREQUENTLY)
                                                        AppUtils.logError(true, new Exception("My: facebook error"), activity);
                                                    AppUtils.appendLog(activity, "onError", BannerAdManager.class.getName(), null, null, null, null, null, null);
                                                }

                                                @Override
                                                public void onAdLoaded(Ad ad) {
                                                    footer.setLayoutParams(getFacebookLayoutParams(activity, false, false));
                                                    facebookView.setVisibility(View.VISIBLE);
                                                    AppUtils.appendLog(activity, "onAdLoa", BannerAdManager.class.getName(), null, null, null, null, null, null);
                                                }

                                                @Override
                                                public void onAdClicked(Ad ad) {
                                                    AppUtils.appendLog(activity, "onAdCli", BannerAdManager.class.getName(), null, null, null, null, null, null);
                                                }

                                                @Override
                                                public void onLoggingImpression(Ad ad) {

                                                }
                                            }).build()
                            );
                        } catch (Exception ex) {
                            AppUtils.logError(true, ex, activity);
                        }

                    }
                }
            }
        } catch (Exception | ExceptionInInitializerError ex) {
            // ExceptionInInitializerError is caught alongside exceptions and logged, and the
            // method then returns whatever differentProvider held at that point.
            AppUtils.logError(true, ex, activity);
        }
        return differentProvider;
    }

    /**
     * Shows or hides the main-screen banner. It returns true only when a view for the chosen
     * network already exists, and false when a view is newly created, when the banner is hidden,
     * or on any caught exception.
     */
    public boolean showMainScreenBanner(final Activity activity) {
        try {
            // If the LastIDPlayed setting is null or empty, the hide branch is taken below.
            String lastID = MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.LastIDPlayed);
            boolean lastIDNull = (lastID == null || lastID.equals(""));

            boolean spaceEnough = activity.getResources().getDisplayMetrics().heightPixels
                    >= (int) activity.getResources().getDimension(R.dimen.min_height_for_ad);

            // In landscape a separate minimum height replaces the portrait check rather than being
            // combined with it.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                spaceEnough = activity.getResources().getDisplayMetrics().heightPixels
                        >= (int) activity.getResources().getDimension(R.dimen.min_height_for_ad_land);

            // Any one condition hides the banner. This includes RemoteConfig.admobEnabled being
            // true.
            if (
                    BillingManager.hasPreset(activity, 1)
                            ||
                            lastIDNull
                            ||
                            AppUtils.enabled
                            ||
                            !spaceEnough
                            ||
                            RemoteConfig.admobEnabled
            ) {
                try {
                    // This local variable shadows the field, so the reference on the following
                    // lines means the view found by tag. Both the Google and Facebook main-screen
                    // views carry the "adview_adview" tag, so whichever is found is removed from
                    // the container.
                    View facebookView = ((RelativeLayout) activity.findViewById(R.id.activity_main_layout_principal_container_principal)).findViewWithTag("adview_adview");
                    if (facebookView != null)
                        ((RelativeLayout) activity.findViewById(R.id.activity_main_layout_principal_container_principal)).removeView(facebookView);
                } catch (Exception ex) {
                    AppUtils.logError(true, ex, activity);
                }

                RelativeLayout.LayoutParams adViewRules = new RelativeLayout.LayoutParams(0, 0);
                adViewRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adViewRules.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The collapsed footer keeps a bottom margin equal to the mini-player dimension.
                adViewRules.setMargins(0, 0, 0, (int) activity.getResources().getDimension(R.dimen.small_screen_player_dimen));

                View footer = activity.findViewById(R.id.activity_main_layout_principal_adView_Rodape_Espaco);
                footer.setLayoutParams(adViewRules);

                if (admobView != null)
                    admobView.setLayoutParams(adViewRules);

                if (facebookView != null)
                    facebookView.setLayoutParams(adViewRules);

                // destroy runs last, after the views have been collapsed, and it clears both
                // fields so the next show call creates fresh views.
                destroy();
            } else {
                if (
                        RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.AdmobPF)
                                ||
                                RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.AdmobPJ)
                ) {
                    // An existing view makes this return true with no reload, even if it was
                    // created by the full-player path.
                    if (admobView != null)
                        return true;
                    else {
                        String adMobID;

                        if (RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
                            MobileAds.initialize(activity);
                        } else {
                            MobileAds.initialize(activity);
                        }

                        admobView = new AdView(activity);
                        // The tag is what the hide branch uses to find and remove this view.
                        admobView.setTag("adview_adview");

                        if (RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 3) {
                            AdSize adSize = getAdaptiveAdSize(activity);
                            admobView.setAdSize(adSize);
                        } else admobView.setAdSize(AdSize.BANNER);

                        // Same id selection as the full player but with different keys: adaptive
                        // uses 29 or 27, fixed uses 30 or 16 depending on flag48, and non-PJ
                        // providers use key 2.
                        if (RemoteConfig.debugMode && !RemoteConfig.verboseMode) {
                            String id = "aOYeJ2w2yuIKMhx4ZSbzBw==:mwcPc7bAPt6mzyixslGAA7KZT88E+Uf/MWPLaF3Ds+k=:+CcLvkt/eUiW4/KC0Kceju5oWt3phPsuG4LuFm2xpBZBhACr1jgO+44zOsOHY05y";
                            admobView.setAdUnitId(BillingManager.decodeText(null, id));
                        } else if (RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.AdmobPJ)) {
                            if (RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 3) {
                                if (RemoteConfig.flag48)
                                    adMobID = BillingManager.buildEncodedKey(29);
                                else
                                    adMobID = BillingManager.buildEncodedKey(27);
                                admobView.setAdUnitId(adMobID);
                            } else {
                                if (RemoteConfig.flag48)
                                    adMobID = BillingManager.buildEncodedKey(30);
                                else
                                    adMobID = BillingManager.buildEncodedKey(16);
                                admobView.setAdUnitId(adMobID);
                            }
                        } else
                            admobView.setAdUnitId(BillingManager.buildEncodedKey(2));

                        // The test device list is applied globally again before this request,
                        // exactly as in the full-player path.
                        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", RemoteConfig.placeholderE, RemoteConfig.placeholderF, RemoteConfig.placeholderG, RemoteConfig.placeholderH);
                        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                        MobileAds.setRequestConfiguration(configuration);

                        AdRequest adRequest =
                                new AdRequest
                                        .Builder()
                                        .build();

                        admobView.loadAd(adRequest);

                        // The margins set on the view after it is added use the same
                        // truncated-density formula as getAdmobLayoutParams with isMainScreen, so
                        // the banner and spacer share offsets.
                        admobView.setVisibility(View.INVISIBLE);

                        ((RelativeLayout) activity.findViewById(R.id.activity_main_layout_principal_container_principal)).addView(admobView);
                        ((RelativeLayout.LayoutParams) admobView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((RelativeLayout.LayoutParams) admobView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                        ((RelativeLayout.LayoutParams) admobView.getLayoutParams()).setMargins(0, (int) activity.getResources().getDisplayMetrics().density * (RemoteConfig.rule45), 0, ((int) activity.getResources().getDimension(R.dimen.small_screen_player_dimen)) + ((int) activity.getResources().getDisplayMetrics().density * (RemoteConfig.rule46)));

                        final View footer = activity.findViewById(R.id.activity_main_layout_principal_adView_Rodape_Espaco);
                        // The footer reserves the main-screen banner space before the load
                        // completes, as on the full player.
                        footer.setLayoutParams(getAdmobLayoutParams(activity, false, true));

                        admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                footer.setLayoutParams(getAdmobLayoutParams(activity, true, true));
                                super.onAdFailedToLoad(loadAdError);
                            }

                            @Override
                            public void onAdLoaded() {
                                footer.setLayoutParams(getAdmobLayoutParams(activity, false, true));
                                // As on the full player, only rule44 values 1 and 2 make the
                                // footer visible when an ad loads.
                                if (RemoteConfig.rule44 == 1 || RemoteConfig.rule44 == 2)
                                    footer.setVisibility(View.VISIBLE);
                                admobView.setVisibility(View.VISIBLE);
                                super.onAdLoaded();
                            }
                        });
                        // A newly created Google view returns false, unlike the reuse path just
                        // above.
                        return false;
                    }
                } else if (
                        RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.MobPub)
                ) {
                } else if (
                        RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.Amazon)
                ) {
                } else if (
                        RemoteConfig.provider30.equals(RemoteConfig.AdNetwork.Facebook)
                ) {
                    // An existing Facebook view returns true without being reloaded.
                    if (facebookView != null)
                        return true;
                    else {
                        // The main screen uses placement key 13, and debug mode adds its own
                        // marker prefix.
                        String adMobID = BillingManager.buildEncodedKey(13);

                        if (RemoteConfig.debugMode && !RemoteConfig.verboseMode)
                            adMobID = "IMG_16_9_APP_INSTALL#" + adMobID;

                        com.facebook.ads.AdSize adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;

                        facebookView =
                                new com.facebook.ads.AdView(
                                        activity,
                                        adMobID,
                                        adSize
                                );

                        facebookView.setTag("adview_adview");
                        facebookView.setVisibility(View.INVISIBLE);

                        ((RelativeLayout) activity.findViewById(R.id.activity_main_layout_principal_container_principal)).addView(facebookView);
                        ((RelativeLayout.LayoutParams) facebookView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((RelativeLayout.LayoutParams) facebookView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                        ((RelativeLayout.LayoutParams) facebookView.getLayoutParams()).setMargins(0, 0, 0, ((int) activity.getResources().getDimension(R.dimen.small_screen_player_dimen)));

                        final View footer = activity.findViewById(R.id.activity_main_layout_principal_adView_Rodape_Espaco);
                        footer.setLayoutParams(getFacebookLayoutParams(activity, false, true));

                        // Load exceptions are logged here. The method still falls through to
                        // return false.
                        try {
                            facebookView.loadAd(
                                    facebookView.buildLoadAdConfig()
                                            .withAdListener(new com.facebook.ads.AdListener() {
                                                @Override
                                                public void onError(Ad ad, AdError adError) {
                                                    // Unlike the full-player listener, errors and loads
                                                    // here are not appended to the log; only clicks are.
                                                    footer.setLayoutParams(getFacebookLayoutParams(activity, true, true));
                                                    if (adError != null && adError == AdError.LOAD_TOO_FREQUENTLY)
                                                        AppUtils.logError(true, new Exception("My: facebook error"), activity);
                                                }

                                                @Override
                                                public void onAdLoaded(Ad ad) {
                                                    footer.setLayoutParams(getFacebookLayoutParams(activity, false, true));
                                                    facebookView.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAdClicked(Ad ad) {
                                                    AppUtils.appendLog(activity, "onAdCli", BannerAdManager.class.getName(), null, null, null, null, null, null);
                                                }

                                                @Override
                                                public void onLoggingImpression(Ad ad) {

                                                }
                                            }).build()
                            );
                        } catch (Exception ex) {
                            AppUtils.logError(true, ex, activity);
                        }

                    }
                }
            }
        } catch (Exception | ExceptionInInitializerError ex) {
            // An exception is logged only if its message is non-null and does not mention
            // com.google.android.webview. Any other exception, including one with a null message,
            // is dropped silently.
            if (ex.getMessage() != null && !ex.getMessage().contains("com.google.android.webview"))
                AppUtils.logError(true, ex, activity);
        }

        // Reached after the hide branch, after the Facebook branches, after the empty MobPub and
        // Amazon branches, after an unmatched provider, and after any caught exception.
        return false;
    }
}
