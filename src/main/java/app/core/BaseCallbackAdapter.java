package app.core;

/**
 * Receives callback events.
 */
public abstract class BaseCallbackAdapter {
    public abstract void onCallback(CallbackEvent event);
}
