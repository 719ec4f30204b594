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

    public static String getDefaultId() {
        return "ca-app-pub-3940256099942544/1033173712";
    }

    /**
     * The store's public key for verifying purchase signatures. The first commit holds none, so
     * this gives none, and no purchase signature verifies.
     */
    public static String getLicenseKey() {
        return "";
    }

    public static String getRequiredPermission() {
        return Manifest.permission.INTERNET;
    }
}
