/*
 * Supplies a new HeartRateRepository on every get call, built from the Context that the wrapped
 * provider returns.
 */
package app.core;

import android.content.Context;

import javax.inject.Provider;

public final class RepositoryProvider implements Provider {
    public final Provider provider;

    public RepositoryProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public HeartRateRepository get() {
        // The wrapped provider's value is cast to Context; any other type throws
        // ClassCastException.
        return createRepository((Context) provider.get());
    }

    public static HeartRateRepository createRepository(Context context) {
        return new HeartRateRepository(context);
    }

    public static RepositoryProvider of(Provider provider) {
        return new RepositoryProvider(provider);
    }
}
