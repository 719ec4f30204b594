/*
 * Injects ResultFragment with ResultModule's presenter factory and the app component's bindings.
 */
package app.core;

import dagger.Component;

@Component(dependencies = AppComponent.class, modules = ResultModule.class)
public interface ResultComponent {
    void inject(ResultFragment fragment);
}
