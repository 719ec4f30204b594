package app.core;

/**
 * Tells which int codes are allowed.
 */
public interface CodeFilter {
    boolean isAllowed(int code);
}
