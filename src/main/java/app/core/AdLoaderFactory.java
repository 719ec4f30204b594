package app.core;

/**
 * Creates a screen's presenter; the loader calls it once per screen.
 */
public interface AdLoaderFactory {
    AdPresenter create();
}
