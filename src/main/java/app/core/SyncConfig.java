package app.core;

/**
 * The configuration a SyncSnapshot is taken with.
 */
public interface SyncConfig {
}
