package app.core;

import com.garteno.heartrate.ui.shop.RemoveAdsActivity;

import dagger.Component;

/**
 * The shop screen's component: its presenter factory from ComponentProvider, the helpers from the
 * app's component.
 */
@Component(dependencies = AppComponent.class, modules = ComponentProvider.class)
public interface RemoveAdsActivityComponent {
    void inject(RemoveAdsActivity activity);
}
