package app;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock shared by the measure alarm's receiver and services, so the device stays
 * awake while the request to the watch is handed on. Each acquire is paired with a release; the
 * timeout frees it if a release never comes.
 */
public class WakeLockManager {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager =
                    (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "heartrate:measure");
        }
        wakeLock.acquire(60 * 1000L);
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
