package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The app's permission gate.
 */
public final class PermissionHelper {
    /**
     * Answers granted when the app holds permission, and 0 when it does not.
     */
    public static int checkPermission(Context context, String permission, int granted) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED ? granted : 0;
    }
}
