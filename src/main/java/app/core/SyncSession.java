package app.core;

/**
 * The session a SyncSnapshot is taken in.
 */
public interface SyncSession {
}
