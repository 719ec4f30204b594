package app.core;

/**
 * The JS engine a JsEngineRejectListener is made for.
 */
public interface JsEngineContext {
}
