package app.core;

import dagger.Module;
import dagger.Provides;

/**
 * The help tab's presenter: the page only shows a guide, so its presenter does nothing of its own.
 */
@Module
public class FragmentModule {
    @Provides
    public AdLoaderFactory presenterFactory() {
        return () -> new AdPresenter<Object>() {
        };
    }
}
