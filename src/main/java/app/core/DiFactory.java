/*
 * Builds a new DeviceComponent on each create call from four injected providers, passing context,
 * client, store and settings in that order.
 */
package app.core;

import javax.inject.Provider;

public final class DiFactory implements ObjectFactory {

    public final Provider contextProvider;

    public final Provider clientProvider;

    public final Provider storeProvider;

    public final Provider settingsProvider;

    public DiFactory(Provider contextProvider, Provider clientProvider, Provider storeProvider, Provider settingsProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public final Object create() {
    // Each provider is cast to its concrete factory type before get is called, so a provider of
    // any other type throws ClassCastException; the providers are read at create time, not at
    // construction.
    return new DeviceComponent(((ContextFactory) contextProvider).get(), ((DeviceClientFactory) clientProvider).get(), ((DeviceStoreFactory) storeProvider).get(), ((DeviceSettingsFactory) settingsProvider).get());
  }
}
