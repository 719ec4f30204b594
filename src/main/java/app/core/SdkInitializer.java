/*
 * One-time initializer. The first initialize call with a non-null context sets the flag and passes
 * that context to a fixed sequence of singletons and static helpers. Later calls do nothing.
 */
package app.core;

import android.content.Context;

public final class SdkInitializer {
    public boolean initialized = false;

    public final boolean isInitialized() {
        return this.initialized;
    }

    public final void initialize(Context context) {
        // A null context is rejected even after initialization.
        NullChecks.checkNotNull(context, "Application Context cannot be null");
        if (!this.initialized) {
            // The flag is set before the init calls, so if one of them throws, later calls do not
            // retry.
            this.initialized = true;
            MeasurementSettings.getInstance().init(context);
            ActivityTracker.getInstance().init(context);
            DeviceProperties.init(context);
            DisplayProperties.init(context);
            LocalStorage.init(context);
            SessionMonitor.getInstance().init(context);
            StateObserver.getInstance().init(context);
        }
    }
}
