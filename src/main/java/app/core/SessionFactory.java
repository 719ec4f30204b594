/*
 * Factory that builds a new Session on each get() call, filling its thirteen constructor arguments
 * from the injected providers. Context, settings and sensor come from their providers' dedicated
 * methods after a cast to that provider type. The export value comes from get() after a cast to
 * ExportProvider. The other nine come from the plain get() and are cast to the expected type. A
 * provider of the wrong type therefore fails with a ClassCastException at get() time, not at
 * construction.
 */
package app.core;

public final class SessionFactory implements ObjectFactory {
  public final InstanceProvider notificationProvider;
  public final InstanceProvider exportProvider;
  public final InstanceProvider prefsProvider;
  public final InstanceProvider syncProvider;
  public final InstanceProvider analyticsProvider;
  public final InstanceProvider databaseProvider;
  public final InstanceProvider billingProvider;
  public final InstanceProvider contextProvider;
  public final InstanceProvider settingsProvider;
  public final InstanceProvider clockProvider;
  public final InstanceProvider storeProvider;
  public final InstanceProvider networkProvider;
  public final InstanceProvider sensorProvider;

  /**
   * Parameters are stored one to one; their order, not the field declaration order, matches the
   * argument order passed to Session in get().
   */
  public SessionFactory(InstanceProvider contextProvider, InstanceProvider settingsProvider, InstanceProvider storeProvider, InstanceProvider billingProvider, InstanceProvider analyticsProvider, InstanceProvider networkProvider, InstanceProvider databaseProvider, InstanceProvider prefsProvider, InstanceProvider clockProvider, InstanceProvider sensorProvider, InstanceProvider notificationProvider, InstanceProvider exportProvider, InstanceProvider syncProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.storeProvider = storeProvider;
    this.billingProvider = billingProvider;
    this.analyticsProvider = analyticsProvider;
    this.networkProvider = networkProvider;
    this.databaseProvider = databaseProvider;
    this.prefsProvider = prefsProvider;
    this.clockProvider = clockProvider;
    this.sensorProvider = sensorProvider;
    this.notificationProvider = notificationProvider;
    this.exportProvider = exportProvider;
    this.syncProvider = syncProvider;
  }

  @Override
  public final Object get() {
      // Providers are queried in constructor order each time, so whether the Session shares any
      // dependency with earlier sessions depends on what each provider returns.
      return new Session(((ContextProvider) this.contextProvider).provideContext(), ((SettingsProvider) this.settingsProvider).provideSettings(), (StoreManager) this.storeProvider.get(), (BillingManager) this.billingProvider.get(), (AnalyticsTracker) this.analyticsProvider.get(), (NetworkClient) this.networkProvider.get(), (DatabaseHelper) this.databaseProvider.get(), (PrefsStore) this.prefsProvider.get(), (ClockSource) this.clockProvider.get(), ((SensorProvider) this.sensorProvider).provideSensor(), (NotificationHelper) this.notificationProvider.get(), ((ExportProvider) this.exportProvider).get(), (SyncManager) this.syncProvider.get());
  }
}
