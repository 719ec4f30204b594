package app.core;

/**
 * The host of a callback adapter.
 */
public interface CallbackHost {
}
