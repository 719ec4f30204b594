package app.core;

import dagger.Module;
import dagger.Provides;

/**
 * The history tab's module: the factory of its presenter.
 */
@Module
public class HistoryModule {
    public final ContextProvider contextProvider;

    public HistoryModule(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Provides
    public AdLoaderFactory presenterFactory() {
        return () -> new HistoryPresenter(contextProvider.heartRateRepository());
    }
}
