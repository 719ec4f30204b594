package app.core;

/**
 * Supplies an object on demand, and callers cast the result.
 */
public interface Provider2 {
    public Object get();
}
