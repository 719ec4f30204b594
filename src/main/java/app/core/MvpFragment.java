/*
 * Gets the presenter from loader 0 started in onCreate, and attaches it in whichever of onStart
 * and onLoadFinished comes second. presenterPending records a start that happened before the
 * presenter arrived, and firstStart tells the presenter whether this is its first start for this
 * fragment. onStop stops and detaches the presenter, so attach and detach pair with the fragment's
 * start and stop.
 */
package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garteno.heartrate.App;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the tab fragments: injected from the application's component before its view is made,
 * with its presenter P from a loader, attached and started while the fragment is started.
 */
public abstract class MvpFragment<P extends AdPresenter<V>, V> extends Fragment
        implements LoaderManager.LoaderCallbacks<AdPresenter> {

    public P presenter;
    /**
     * Set by onStart when no presenter has arrived yet; compareAndSet in onLoadFinished clears it
     * so that a pending start attaches only once.
     */
    public final AtomicBoolean presenterPending = new AtomicBoolean(false);
    /**
     * True until the first attach, so presenter.start receives true only on this fragment
     * instance's first start.
     */
    public boolean firstStart = true;

    public abstract AdLoaderFactory getPresenterFactory();

    public abstract void injectComponent(AppComponent appComponent);

    /**
     * Called each time the presenter has been attached to this fragment.
     */
    public void onEnter() {
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public boolean isActive() {
        return ExportHelper.isFragmentActive(this);
    }

    public boolean isFragmentReady() {
        return presenter != null && isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes before initLoader because initLoader may call onCreateLoader at once,
        // and that asks getPresenterFactory for the factory.
        injectComponent(((App) requireActivity().getApplication()).getAppComponent());
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter == null) {
            presenterPending.set(true);
        } else {
            attachPresenter();
        }
    }

    @Override
    public void onStop() {
        // stop comes before detach so the presenter can still reach its view while stopping.
        if (presenter != null) {
            presenter.stop();
            presenter.detach();
        }
        super.onStop();
    }

    /**
     * Requires a non-null presenter; both callers check for that first.
     */
    public void attachPresenter() {
        // The cast is unchecked, so a subclass must itself implement V.
        presenter.attach((V) this);
        presenter.start(firstStart);
        firstStart = false;
        onEnter();
    }

    @Override
    public Loader<AdPresenter> onCreateLoader(int id, Bundle args) {
        return new AdPresenterLoader(requireContext(), getPresenterFactory());
    }

    @Override
    public void onLoadFinished(Loader<AdPresenter> loader, AdPresenter data) {
        presenter = (P) data;
        if (presenterPending.compareAndSet(true, false)) {
            attachPresenter();
        }
    }

    @Override
    public void onLoaderReset(Loader<AdPresenter> loader) {
        // After a reset, the next onStart only sets presenterPending and waits for a new
        // presenter.
        presenter = null;
    }
}
