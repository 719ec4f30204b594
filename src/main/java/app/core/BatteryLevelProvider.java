/*
 * Reads the battery charge fraction and charging state as a task on the given TaskExecutor and
 * returns the submitted task as an Observable of BatteryState, so each fetch reads the battery
 * afresh.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.concurrent.Callable;

public final class BatteryLevelProvider implements ValueProvider {
    public final TaskExecutor executor;
    public final Context context;

    public BatteryLevelProvider(TaskExecutor executorService, Context context) {
        this.executor = executorService;
        this.context = context;
    }

    @Override // app.core.ValueProvider
    public final Observable fetch() {
        Callable charging = () -> {
            Intent intent;
            IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            ConfigFlag f = ConfigFlags.RECEIVER_FLAGS_ENABLED;
            Boolean value = (Boolean) ConfigRegistry.get().getValue(f);
            if (value && Build.VERSION.SDK_INT >= 33) {
                // A null receiver registers nothing, so the call only returns the last sticky
                // battery broadcast, or null. The flag-taking overload is used only when the
                // config flag is on and the platform is API 33 or higher.
                intent = context.registerReceiver(null, filter, 4);
            } else {
                intent = context.registerReceiver(null, filter);
            }
            boolean isCharging = false;
            double level = -1.0;
            if (intent != null) {
                int status = intent.getIntExtra("status", -1);
                int batteryLevel = intent.getIntExtra("level", -1);
                int batteryScale = intent.getIntExtra("scale", -1);
                double d = batteryLevel;
                double d2 = batteryScale;
                // For example, level 50 with scale 100 gives 0.5. With no broadcast the level
                // stays -1.0, and only status 2 or 5 counts as charging.
                level = d / d2;
                if (status == 2 || status == 5) {
                    isCharging = true;
                }
            }
            return new BatteryState(level, isCharging);
        };
        return executor.submit(charging);
    }

    @Override // app.core.ValueProvider
    public final int getId() {
        return 14;
    }
}
