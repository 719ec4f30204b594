/*
 * Builds the app-wide helpers on the application context. None of the provide methods is scoped,
 * so each request builds a new instance; exportHelper and healthConnectManager get their
 * repository and settings from heartRateRepository and settingsStore here.
 */
package app.core;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * The application's Dagger module: the application context and the app-wide helpers built on it.
 */
@Module
public class ContextProvider {
    public final Context context;

    public ContextProvider(Context context) {
        this.context = context;
    }

    @Provides
    public Context context() {
        return context;
    }

    @Provides
    public SettingsStore settingsStore() {
        // Settings read two stores: a KeyValueStore on the context and the app_keys file.
        return new SettingsStore(context, new KeyValueStore(context), new AppKeyStore(context));
    }

    @Provides
    public HeartRateRepository heartRateRepository() {
        return new HeartRateRepository(context);
    }

    @Provides
    public ExportHelper exportHelper(HeartRateRepository repository, SettingsStore settings) {
        return new ExportHelper(context, repository, settings);
    }

    @Provides
    public HealthConnectManager healthConnectManager(HeartRateRepository repository, SettingsStore settings) {
        return new HealthConnectManager(repository, settings);
    }
}
