package app.core;

import android.content.Context;

public final class ClientProvider implements ObjectFactory {
    public final Provider2 clientProvider;
    public final Provider2 configProvider;
    public final Provider2 contextProvider;

    public ClientProvider(Provider2 clientProvider, Provider2 configProvider, Provider2 contextProvider) {
        this.clientProvider = clientProvider;
        this.configProvider = configProvider;
        this.contextProvider = contextProvider;
    }

    /**
     * Each call builds a new ClientService from the current client and context, with
     * ClientConfigs.DEFAULT as the config.
     */
    @Override
    public final Object get() {
        ApiClient client = (ApiClient) this.clientProvider.get();
        ClientConfig config = ClientConfigs.DEFAULT;
        Checks.checkNotNull(config);
        Context context = ((ContextProvider) this.contextProvider).getContext();
        return new ClientService(client, config, context);
    }
}
