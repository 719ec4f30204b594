package common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the watch when its measure alarm fires: start() takes a wake lock that turns the screen
 * on, release() lets it go again (the screen then times out as usual).
 */
public class KioskModeManager {
    private final PowerManager.WakeLock wakeLock;

    public KioskModeManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "heartrate:measure");
    }

    public void start() {
        wakeLock.acquire();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
