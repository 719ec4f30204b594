/*
 * Reads package details through PackageManager. getPackageInfo returns the PackageInfo with
 * meta-data filled in, or null when the package is not installed. getMetaDataVersion builds on it
 * and reads an integer under a fixed meta-data key, returning -1 when the package, its meta-data
 * or the key is missing. isTestMode always returns false.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageUtils {

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Without GET_META_DATA, applicationInfo.metaData is not filled in.
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }

    public static boolean isTestMode() {
        return false;
    }

    public static int getMetaDataVersion(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo != null) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Either missing link yields -1 here, and a missing key also yields -1 through
            // getInt's default.
            if (!(applicationInfo == null || applicationInfo.metaData == null)) {
                return packageInfo.applicationInfo.metaData.getInt("com.google.android.gms.version", -1);
            }
        }
        return -1;
    }
}
