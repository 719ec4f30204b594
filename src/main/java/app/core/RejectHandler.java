package app.core;

/**
 * Rejects a reference.
 */
public interface RejectHandler {
    void reject();
}
