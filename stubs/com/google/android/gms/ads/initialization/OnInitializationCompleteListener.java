package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Mobile Ads initialization listener (see com.google.android.gms.ads.MobileAds).
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
