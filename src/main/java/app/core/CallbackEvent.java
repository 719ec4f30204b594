package app.core;

/**
 * An event given to a callback adapter.
 */
public interface CallbackEvent {
}
