package app.core;

/**
 * A state that is not final yet; ActiveState is one.
 */
public interface IncompleteState {
}
