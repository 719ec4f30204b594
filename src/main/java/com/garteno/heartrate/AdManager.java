/*
 * Loads, caches and shows one app-open ad, gated by the export flag and the open-ads setting.
 * loadInterstitial requests an ad and stores it with its load time, and isAdReady accepts it for
 * four hours. maybeShowAd checks the settings and the minimum gap since the last show, then calls
 * showInterstitial. showInterstitial either shows the cached ad or runs the finish callback at
 * once and starts a load. isShowing and isLoading are shared across these async callbacks, and App
 * reads isShowing. Banner hide and show events are posted around each full-screen display.
 */
package com.garteno.heartrate;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

import app.core.AdConfig;
import app.core.AppComponent;
import app.core.ContextProvider;
import app.core.DaggerAppComponent;
import app.core.ExportHelper;
import app.core.MeasureEvent;
import app.core.SettingsStore;

public class AdManager {

    public final App app;
    /**
     * Cleared after every dismiss or failed show, so the next call to loadInterstitial fetches a
     * new ad.
     */
    public AppOpenAd interstitialAd = null;
    /**
     * Blocks overlapping requests and is reset in both load callbacks.
     */
    public boolean isLoading = false;
    public boolean isShowing = false;
    public ExportHelper adConfig;
    public SettingsStore adFrequency;

    /**
     * Wall-clock milliseconds of the last successful load. At 0 the difference is huge, so
     * isAdFresh is false.
     */
    public long lastLoadedTime = 0;

    public AdManager(App app) {
        this.app = app;

        // fill the fields from the component
        AppComponent appComponent = DaggerAppComponent.builder()
                .contextProvider(new ContextProvider(app))
                .build();
        if (adConfig == null) {
            adConfig = appComponent.exportHelper();
            adFrequency = appComponent.settingsStore();
        }
    }

    /**
     * Returns without calling onAdFinished while an ad is already on screen. With no ready ad the
     * caller is released at once and a load is started for a later call.
     */
    public void showInterstitial(Activity activity, OnAdFinished onAdFinished) {
        if (isShowing) {
            return;
        }
        if (!isAdReady()) {
            onAdFinished.onFinished();
            loadInterstitial(activity);
            return;
        }

        // Dismissal and failure both clear the ad, release the caller, reload and re-show banners,
        // so neither path leaves isShowing stuck at true.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                isShowing = false;
                onAdFinished.onFinished();
                loadInterstitial(activity);
                EventBus.getDefault().post(new MeasureEvent("SHOW_BANNER_ADS_OPEN", -1));
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                interstitialAd = null;
                isShowing = false;
                onAdFinished.onFinished();
                loadInterstitial(activity);
                EventBus.getDefault().post(new MeasureEvent("SHOW_BANNER_ADS_OPEN", -1));
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // The show time is stored here rather than at request time, and isIntervalElapsed
                // measures against it.
                adFrequency.setLastShowOpenAds(new Date().getTime());
            }

        });
        // Set before show so that App.onActivityStarted ignores activities started during the ad.
        isShowing = true;
        EventBus.getDefault().post(new MeasureEvent("HIDE_BANNER_ADS_OPEN", -1));
        interstitialAd.show(activity);
    }

    /**
     * With hours 4 the limit is 14,400,000 ms, so an ad loaded 3h59m ago is fresh and one loaded
     * exactly 4h ago is not.
     */
    public final boolean isAdFresh(long hours) {
        long now = new Date().getTime();
        long diff = now - lastLoadedTime;
        return diff < (3600L * 1000 * hours);
    }

    /**
     * With seconds 30 the gap must exceed 30,000 ms, so exactly 30 s counts as not elapsed.
     */
    public final boolean isIntervalElapsed(long seconds) {
        long now = new Date().getTime();
        long last = adFrequency.getLastShowOpenAds();
        long diff = now - last;
        return (diff > seconds * 1000L);
    }

    public final boolean isAdReady() {
        return interstitialAd != null && isAdFresh(4);
    }


    /**
     * Issues one request with a default AdRequest. It issues none when either setting is off, a
     * load is pending or a fresh ad is cached.
     */
    public void loadInterstitial(Context context) {
        if (!adConfig.isExportAllowed() || !adFrequency.isOpenAds()) {
            return;
        }
        if (isLoading || isAdReady()) {
            return;
        }
        isLoading = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(context, AdConfig.getAdUnitId(), request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                interstitialAd = appOpenAd;
                isLoading = false;
                lastLoadedTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                isLoading = false;
            }
        });
    }

    /**
     * Called when the process comes to the foreground. The empty callback is used because nothing
     * waits on the ad here.
     */
    public void maybeShowAd(Activity activity) {
        // Only show ad if ads are enabled and the elapsed time since last ad shown is enough.
        if (adConfig == null && adFrequency == null) {
            return;
        }
        if (!adConfig.isExportAllowed() || !adFrequency.isOpenAds()) {
            return;
        }
        if (!isIntervalElapsed(adFrequency.getTimeAdsFullBreak())) return;
        showInterstitial(activity, new OnAdFinished() {
            @Override
            public void onFinished() {

            }
        });
    }


    public interface OnAdFinished {
        void onFinished();
    }

}
