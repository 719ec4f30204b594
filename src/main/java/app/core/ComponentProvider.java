package app.core;

public final class ComponentProvider {
    public AdLoaderFactory createWrapper(final Source source) {
        return new AdLoaderFactory() {
            @Override
            public Processor create() {
                return new ProcessorImpl(source);
            }
        };
    }

    public Source createDefault() {
        return new SourceImpl();
    }
}
