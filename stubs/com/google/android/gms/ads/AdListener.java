package com.google.android.gms.ads;

/**
 * Stand-in for the banner listener of the Mobile Ads SDK (see MobileAds).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
