package app;

import com.garteno.heartrate.ui.about.AboutActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;

import app.core.AppComponent;
import app.core.ComponentProvider;

import dagger.Component;

/**
 * The About and settings screens' component: like the shop's, its presenter factory from ComponentProvider and
 * the helpers from the app's component.
 */
@Component(dependencies = AppComponent.class, modules = ComponentProvider.class)
public interface AdComponent {
    void inject(AboutActivity activity);

    void inject(SettingActivity activity);
}
