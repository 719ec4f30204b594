/*
 * Ties a dialog fragment to a presenter that outlives it: onCreate injects the subclass and starts
 * loader 0, whose AdPresenterLoader hands the same presenter back to each new instance. The
 * presenter may arrive before or after onStart, so attachPending records a start that found no
 * presenter, and onLoadFinished finishes that attach. While started, the presenter is attached
 * with this fragment as its view and started; onStop stops and detaches it.
 */
package app.core;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garteno.heartrate.App;

/**
 * Base of the dialog screens, like MvpFragment for the tabs: injected on create, with its
 * presenter P from a loader, attached and started while the fragment is started.
 */
public abstract class BaseFragment<P extends AdPresenter<V>, V> extends DialogFragment
        implements LoaderManager.LoaderCallbacks<AdPresenter> {

    /**
     * Null until the loader delivers, and null again after a loader reset.
     */
    public P presenter;
    public boolean attachPending = false;
    public boolean firstStart = true;

    public abstract void setupComponent(AppComponent appComponent);

    public abstract AdLoaderFactory getPresenterFactory();

    /**
     * Closes the screen; the host calls it when it pauses.
     */
    public void release() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initLoader, so a factory that setupComponent injects is ready when
        // onCreateLoader asks for it.
        setupComponent(((App) requireActivity().getApplication()).getAppComponent());
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        attachPending = presenter == null;
        if (presenter != null) {
            attachPresenter();
        }
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.stop();
            presenter.detach();
        }
        super.onStop();
    }

    public void attachPresenter() {
        // The fragment itself is the view, so a subclass must implement V.
        presenter.attach((V) this);
        presenter.start(firstStart);
        firstStart = false;
    }

    @Override
    public Loader<AdPresenter> onCreateLoader(int id, Bundle args) {
        return new AdPresenterLoader(requireContext(), getPresenterFactory());
    }

    @Override
    public void onLoadFinished(Loader<AdPresenter> loader, AdPresenter data) {
        presenter = (P) data;
        if (attachPending) {
            attachPending = false;
            attachPresenter();
        }
    }

    @Override
    public void onLoaderReset(Loader<AdPresenter> loader) {
        presenter = null;
    }
}
