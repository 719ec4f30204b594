package app.core;

import android.Manifest;

/**
 * The ad units the app requests, and the permission the app cannot run without.
 */
public final class AdConfig {
    public static String getAdUnitId() {
        return "ca-app-pub-3940256099942544/9257395921";
    }

    public static String getBannerAdUnitId() {
        return "ca-app-pub-3940256099942544/6300978111";
    }

    public static String getRequiredPermission() {
        return Manifest.permission.INTERNET;
    }
}
