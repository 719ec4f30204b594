/*
 * Checks whether a throwable is an ErrnoException whose errno equals OsConstants.EACCES; any other
 * type, including null, yields false.
 */
package app.core;

import android.system.ErrnoException;
import android.system.OsConstants;

public abstract class PermissionErrorUtil {
    /** Returns true if {@code th} is an EACCES error. */
    private static boolean isAccessDenied(Throwable th) {
        if (!(th instanceof ErrnoException)) {
            return false;
        }
        int err = ((ErrnoException) th).errno;
        return err == OsConstants.EACCES;
    }

    public static boolean isPermissionDenied(Throwable th) {
        return isAccessDenied(th);
    }
}
