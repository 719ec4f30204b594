package app.core;

/**
 * An operation whose result is delivered later.
 */
public abstract class PendingOperation {
}
