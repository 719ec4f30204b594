package app.core;

import dagger.Module;
import dagger.Provides;

/**
 * The main screen's module: its presenter, AppOpenAdController, over the promo repository.
 */
@Module
public class ActivityModule {
    public final ActivityBindings bindings;

    public ActivityModule(ActivityBindings bindings) {
        this.bindings = bindings;
    }

    @Provides
    public AdLoaderFactory presenterFactory() {
        return () -> new AppOpenAdController(bindings);
    }
}
