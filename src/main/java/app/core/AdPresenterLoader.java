package app.core;

import android.content.Context;

import androidx.loader.content.Loader;

/**
 * Holds one presenter made by the factory, and delivers it again to each new instance of the
 * screen, so that the presenter survives configuration changes.
 */
public class AdPresenterLoader extends Loader<AdPresenter> {
    public final AdLoaderFactory factory;
    public AdPresenter presenter;

    public AdPresenterLoader(Context context, AdLoaderFactory factory) {
        super(context);
        this.factory = factory;
    }

    @Override
    protected void onStartLoading() {
        if (presenter == null) {
            presenter = factory.create();
        }
        deliverResult(presenter);
    }

    @Override
    protected void onReset() {
        presenter = null;
    }
}
