package app.core;

/**
 * Base of the screens' presenters. A presenter outlives its screen through the loader that holds
 * it; the screen attaches and starts it on start, and stops and detaches it on stop.
 */
public abstract class AdPresenter<V> {
    public V view;

    public void attach(V view) {
        this.view = view;
    }

    /**
     * firstStart is true for the first start of a newly created screen.
     */
    public void start(boolean firstStart) {
    }

    public void stop() {
    }

    public void detach() {
        this.view = null;
    }
}
