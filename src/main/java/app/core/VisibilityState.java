package app.core;

/**
 * Whether an ad is visible.
 */
public class VisibilityState {
    public boolean visible;
}
