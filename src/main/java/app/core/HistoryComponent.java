package app.core;

import dagger.Component;

/**
 * Injects the history tab from the application's component and its own module.
 */
@Component(dependencies = AppComponent.class, modules = HistoryModule.class)
public interface HistoryComponent {
    void inject(HistoryFragment fragment);
}
