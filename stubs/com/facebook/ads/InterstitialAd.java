// Stand-in for Facebook Audience Network's InterstitialAd (see AudienceNetworkAds): never loaded,
// every load fails through its InterstitialAdListener.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /**
     * The context and placement ID are ignored here, whereas the SDK keeps them for the ad
     * request.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.listener != null) config.listener.onError(this, AdError.NO_FILL);
        });
    }

    /** Nothing is loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    /**
     * This is empty here, since nothing is ever loaded to release.
     */
    public void destroy() {
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }
}
