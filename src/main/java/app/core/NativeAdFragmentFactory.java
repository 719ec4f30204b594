/*
 * Starts an ad load each time a view is created. It configures the injected request builder with
 * the request config, extras and a listener module, plus a page source when a flag allows it. It
 * then assembles an ad component from the SDK component, attaching the callbacks, view factory,
 * lifecycle binder, an event module and a view module for the container. It returns the future
 * from the component's loader. All collaborators come from the constructor and are reused on every
 * call.
 */
package app.core;

import android.os.Bundle;
import android.view.ViewGroup;

public final class NativeAdFragmentFactory extends AdComponentFactory {
    public final AdCallbacks adsCallbacks;
    public final ViewGroup container;
    public final AdRequestBuilder fragmentBinder;
    public final LifecycleBinder lifecycleBinder;
    public final Navigator navigator;
    public final Presenter presenter;
    public final PageSource pageSource;
    public final SdkComponent sdkComponent;
    public final UiEventSource uiEvents;
    public final ViewFactory viewFactory;

    public NativeAdFragmentFactory(SdkComponent sdkComponent, AdRequestBuilder requestBuilder, ViewFactory viewFactory, AdCallbacks adCallbacks, LifecycleBinder lifecycleBinder, UiEventSource uiEventSource, ViewGroup viewGroup, Navigator navigator, Presenter presenter, PageSource pageSource) {
        this.sdkComponent = sdkComponent;
        this.fragmentBinder = requestBuilder;
        this.viewFactory = viewFactory;
        this.adsCallbacks = adCallbacks;
        this.lifecycleBinder = lifecycleBinder;
        this.uiEvents = uiEventSource;
        this.container = viewGroup;
        this.navigator = navigator;
        this.presenter = presenter;
        this.pageSource = pageSource;
    }

    @Override
    public final ResultFuture onCreateView(AdRequestConfig requestConfig, Bundle bundle, AdResponse response, AdConfiguration configuration) {
        // The same request builder receives these setters on every call, before build is called
        // below.
        this.fragmentBinder.setRequestConfig(requestConfig);
        this.fragmentBinder.setExtras(bundle);
        // A new listener module ties this call's configuration and response to the shared
        // presenter.
        this.fragmentBinder.setListenerModule(new ListenerModule(configuration, response, this.presenter));
        // The flag is read on each call, so a change affects only later loads.
        if (((Boolean) FlagRegistry.getInstance().getValue(Flags.PAGE_SOURCE_ENABLED)).booleanValue()) {
            this.fragmentBinder.setPageSource(this.pageSource);
        }
        AdComponentBuilder componentBuilder = this.sdkComponent.newAdComponentBuilder();
        // The request is built only after all of this call's setters have been applied.
        componentBuilder.setRequest(this.fragmentBinder.build());
        componentBuilder.setCallbacks(this.adsCallbacks);
        componentBuilder.setViewFactory(this.viewFactory);
        componentBuilder.setLifecycleBinder(this.lifecycleBinder);
        // The event and view modules are created fresh on each call around the shared UI event
        // source, navigator and container.
        componentBuilder.setEventModule(new EventModule(this.uiEvents, this.navigator));
        componentBuilder.setViewModule(new ViewModule(this.container));
        AdLoader adLoader = componentBuilder.build().adLoader();
        // The loader creates its own request and starts loading it; the caller receives the
        // resulting future.
        return adLoader.load(adLoader.createRequest());
    }
}
