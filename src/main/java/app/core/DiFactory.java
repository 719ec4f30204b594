package app.core;

public final class DiFactory implements ObjectFactory {

    public final Provider2 contextProvider;

    public final Provider2 clientProvider;

    public final Provider2 storeProvider;

    public final Provider2 settingsProvider;

    public DiFactory(Provider2 contextProvider, Provider2 clientProvider, Provider2 storeProvider, Provider2 settingsProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public final Object create() {
    return new DeviceComponent(((ContextFactory) contextProvider).get(), ((DeviceClientFactory) clientProvider).get(), ((DeviceStoreFactory) storeProvider).get(), ((DeviceSettingsFactory) settingsProvider).get());
  }
}
