// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not
// used here: no ad is ever served, every load reports AdError.NO_FILL through its listener on the
// main thread. Only the members this app calls.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
