package app.core;

/**
 * The state that EmptyInstances holds.
 */
public class SharedState {
}
