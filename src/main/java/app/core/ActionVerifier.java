package app.core;

/**
 * Tells whether an int code names a known action.
 */
public interface ActionVerifier {
    boolean isValidAction(int code);
}
