// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not used here:
// no ad is ever served, every load reports "no fill" (code 3) through its callback on the main
// thread. Only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void setAppVolume(float volume) {
    }
}
