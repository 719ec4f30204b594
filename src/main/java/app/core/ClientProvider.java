/*
 * Builds a new ClientService on each get() call. It combines the ApiClient from clientProvider,
 * the fixed ClientConfigs.DEFAULT and a Context.
 */
package app.core;

import android.content.Context;

import javax.inject.Provider;

public final class ClientProvider implements ObjectFactory {
    public final Provider clientProvider;
    public final Provider configProvider;
    public final Provider contextProvider;

    public ClientProvider(Provider clientProvider, Provider configProvider, Provider contextProvider) {
        this.clientProvider = clientProvider;
        this.configProvider = configProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        ApiClient client = (ApiClient) this.clientProvider.get();
        ClientConfig config = ClientConfigs.DEFAULT;
        Checks.checkNotNull(config);
        // The context comes from getContext() on the third provider, not from get(), so that
        // provider must be a ContextProvider or the cast throws ClassCastException.
        Context context = ((ContextProvider) this.contextProvider).getContext();
        return new ClientService(client, config, context);
    }
}
