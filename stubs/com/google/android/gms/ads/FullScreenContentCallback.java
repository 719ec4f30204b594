package com.google.android.gms.ads;

/**
 * Stand-in for the full-screen ad callback of the Mobile Ads SDK (see MobileAds).
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
