package app.core;

import com.garteno.heartrate.ui.main.MainActivity;

import dagger.Component;

/**
 * Injects the main screen: the helpers from the application's component, and the main presenter's
 * factory from ActivityModule.
 */
@Component(dependencies = AppComponent.class, modules = ActivityModule.class)
public interface MainComponent {
    void inject(MainActivity activity);
}
