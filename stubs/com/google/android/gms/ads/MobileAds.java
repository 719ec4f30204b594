package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt). It serves
 * no ad: every load answers "no fill". It records what it is asked: initialization, the app
 * volume, and each ad request as "kind adUnitId" in {@link #requests}.
 */
public class MobileAds {
    public static final List<String> requests = new ArrayList<>();
    public static boolean initialized;
    public static float appVolume = 1f;

    public static String getVersion() {
        return "0.0.0-stand-in";
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        InitializationStatus status = new InitializationStatus();
        onMainThread(() -> listener.onInitializationComplete(status));
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    /** Records a request and answers "no fill" on the main thread, as the SDK answers later. */
    public static void noFill(String kind, String adUnitId, Runnable failure) {
        requests.add(kind + " " + adUnitId);
        onMainThread(failure);
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static LoadAdError noFillError() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }
}
