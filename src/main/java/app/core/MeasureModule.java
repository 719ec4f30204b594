package app.core;

import dagger.Module;
import dagger.Provides;

/**
 * The measure screen's module: its presenter factory over the screen's HeartRateMonitor.
 */
@Module
public class MeasureModule {
    public final HeartRateMonitor monitor;

    public MeasureModule(HeartRateMonitor monitor) {
        this.monitor = monitor;
    }

    @Provides
    public AdLoaderFactory adLoaderFactory() {
        return () -> new MeasurePresenter(monitor);
    }
}
