/*
 * Wraps Android AppOpsManager calls for checking an app op tied to a permission. On Android Q and
 * later, notePermissionOp checks the op with checkOpNoThrow twice. The first check is for the
 * Binder calling uid and the given package, the second for the given uid and this context's op
 * package name. It returns the first mode that is not MODE_ALLOWED. On older versions it notes a
 * proxy op instead. The nested classes are static pass-throughs to the framework calls.
 */
package app.core;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

public abstract class AppOpsHelper {


    public static String permissionToOp(String permission) {
        return AppOpsWrapper.permissionToOp(permission);
    }

    public static int notePermissionOp(Context context, int uid, String op, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppOpsManager opsManager = AppOpsContext.getAppOpsManager(context);
            int result = AppOpsContext.checkOpNoThrow(opsManager, op, Binder.getCallingUid(), packageName);
            // When the caller is not allowed, its mode is returned and the second check is
            // skipped.
            if (result != AppOpsManager.MODE_ALLOWED) {
                return result;
            }
            // This is reached only when the caller was allowed, so this second mode becomes the
            // final answer.
            return AppOpsContext.checkOpNoThrow(opsManager, op, uid, AppOpsContext.getOpPackageName(context));

        } else {
            // Below Q the op is recorded through noteProxyOpNoThrow instead of only being checked.
            return noteOp(context, op, packageName);
        }
    }


    public static int noteOp(Context context, String op, String packageName) {
        return AppOpsWrapper.noteProxyOpNoThrow(AppOpsWrapper.getSystemService(context, AppOpsManager.class), op, packageName);
    }


    public abstract static class AppOpsWrapper {

        public static <T> T getSystemService(Context context, Class<T> serviceClass) {
            return context.getSystemService(serviceClass);
        }


        public static int noteProxyOp(AppOpsManager appOpsManager, String op, String proxiedPackageName) {
            return appOpsManager.noteProxyOp(op, proxiedPackageName);
        }


        public static int noteProxyOpNoThrow(AppOpsManager appOpsManager, String op, String proxiedPackageName) {
            return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName);
        }


        public static String permissionToOp(String permission) {
            return AppOpsManager.permissionToOp(permission);
        }
    }

    public abstract static class AppOpsContext {

        public static String getOpPackageName(Context context) {
            return context.getOpPackageName();
        }

        public static AppOpsManager getAppOpsManager(Context context) {
            return context.getSystemService(AppOpsManager.class);
        }

        public static int checkOpNoThrow(AppOpsManager manager, String op, int uid, String packageName) {
            // A null manager yields MODE_IGNORED instead of a NullPointerException.
            return manager == null ? AppOpsManager.MODE_IGNORED : manager.checkOpNoThrow(op, uid, packageName);
        }
    }

}
