/*
 * Dagger module whose AdLoaderFactory builds an AppOpenAdImpl over the injected
 * HeartRateRepository.
 */
package core;

import android.content.Context;

import app.core.AdLoaderFactory;
import app.core.AdPresenter;
import app.core.HeartRateRepository;
import dagger.Module;
import dagger.Provides;

/**
 * The history chart screen's Dagger module: the factory of its presenter.
 */
@Module
public class AdRequestModule {
    public final Context context;

    public AdRequestModule(Context context) {
        this.context = context;
    }

    @Provides
    public AdLoaderFactory adLoaderFactory(final HeartRateRepository repository) {
        return new AdLoaderFactory() {
            @Override
            public AdPresenter create() {
                // Each create call makes a fresh presenter, so presenters share only the
                // repository.
                return new AppOpenAdImpl(repository);
            }
        };
    }
}
