package com.garteno.heartrate.ui.about;

import app.core.AdLoaderFactory;

/**
 * Sets the injected fields of AboutActivity.
 */
public abstract class AboutActivityInjector  {

    /**
     * Assigns the field directly, so it must stay visible within this package.
     */
    public static void injectPresenterFactory(AboutActivity injectee, AdLoaderFactory client) {
        injectee.presenterFactory = client;
    }
}
