package app.core;

/**
 * Told when an ad's visibility changes.
 */
public interface VisibilityChangeListener {
    void onVisibilityChanged(VisibilityState state);
}
