/*
 * Dagger component injecting MeasureFragment from AppComponent and MeasureModule.
 */
package app.core;

import dagger.Component;

@Component(dependencies = AppComponent.class, modules = MeasureModule.class)
public interface MeasureComponent {
    void inject(MeasureFragment fragment);
}
