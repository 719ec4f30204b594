/*
 * Builds a new SessionComponent on each get from the shared background executor, checked non-null
 * first, and the SessionClient supplied by secondProvider.
 */
package app.core;

import javax.inject.Provider;

public final class SessionProvider implements ObjectFactory {
    public final Provider firstProvider;
    public final Provider secondProvider;

    public SessionProvider(Provider firstProvider, Provider secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    @Override // app.core.ObjectFactory
    public final Object get() {
        TaskExecutor executor = ExecutorHolder.BACKGROUND;
        ProvisionChecks.checkNotNull(executor);
        SessionClient client = (SessionClient) this.secondProvider.get();
        return new SessionComponent(executor, client);
    }
}
