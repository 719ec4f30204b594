package app.core;

import android.content.Context;

import com.garteno.heartrate.service.DataLayerListenerService;

import dagger.Component;

/**
 * The application's component; the screens' components depend on it for these helpers.
 */
@Component(modules = ContextProvider.class)
public interface AppComponent {
    Context context();

    SettingsStore settingsStore();

    HeartRateRepository heartRateRepository();

    ExportHelper exportHelper();

    HealthConnectManager healthConnectManager();

    void inject(DataLayerListenerService service);
}
