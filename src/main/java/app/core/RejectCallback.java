package app.core;

/**
 * Told when a reference is rejected.
 */
public interface RejectCallback {
    void onReject();
}
