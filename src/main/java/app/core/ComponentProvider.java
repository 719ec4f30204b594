/*
 * Dagger module that binds Source to a new SourceImpl and AdLoaderFactory to a factory whose every
 * create call builds a fresh ProcessorImpl sharing the injected source.
 */
package app.core;

import dagger.Module;
import dagger.Provides;

@Module
public final class ComponentProvider {
    @Provides
    public AdLoaderFactory createWrapper(final Source source) {
        return new AdLoaderFactory() {
            @Override
            public Processor create() {
                // The source is captured once per factory, so every processor made by one factory
                // uses that same source.
                return new ProcessorImpl(source);
            }
        };
    }

    @Provides
    public Source createDefault() {
        return new SourceImpl();
    }
}
