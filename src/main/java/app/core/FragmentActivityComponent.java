package app.core;

import dagger.Component;

/**
 * Injects the help tab from the application's component.
 */
@Component(dependencies = AppComponent.class, modules = FragmentModule.class)
public interface FragmentActivityComponent {
    void inject(HelpFragment fragment);
}
