// Stand-in for Google Mobile Ads' RewardItem (see com.google.android.gms.ads.MobileAds). The app
// reads none of its members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
