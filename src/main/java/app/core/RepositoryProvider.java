package app.core;

import android.content.Context;

public final class RepositoryProvider implements Provider3 {
    public final Provider3 provider;

    public RepositoryProvider(Provider3 provider) {
        this.provider = provider;
    }

    /**
     * Each call builds a new repository. The wrapped provider must yield a Context or the cast
     * throws ClassCastException.
     */
    @Override
    public HeartRateRepository get() {
        return createRepository((Context) provider.get());
    }

    public static HeartRateRepository createRepository(Context context) {
        return new HeartRateRepository(context);
    }

    public static RepositoryProvider of(Provider3 provider) {
        return new RepositoryProvider(provider);
    }
}
