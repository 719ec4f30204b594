/*
 * Provides the AdLoaderFactory that creates a new ResultPresenter on each call.
 */
package app.core;

import dagger.Module;
import dagger.Provides;

@Module
public class ResultModule {
    @Provides
    public AdLoaderFactory adLoaderFactory() {
        return ResultPresenter::new;
    }
}
