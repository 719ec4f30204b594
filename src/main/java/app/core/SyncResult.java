package app.core;

/**
 * The result a SyncSnapshot holds.
 */
public interface SyncResult {
}
