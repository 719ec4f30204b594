package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the banner view of the Mobile Ads SDK (see MobileAds): it keeps the unit id, size
 * and listener it is given, records each load and answers "no fill", so it stays empty.
 */
public class AdView extends View {
    public String adUnitId;
    public AdSize adSize;
    public AdListener adListener;
    public boolean paused;
    public boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.noFill("banner", adUnitId, () -> {
            if (adListener != null && !destroyed) {
                adListener.onAdFailedToLoad(MobileAds.noFillError());
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
