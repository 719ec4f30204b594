package app.core;

/**
 * The owner of an EmptyJsonCallable.
 */
public interface JsonSource {
}
