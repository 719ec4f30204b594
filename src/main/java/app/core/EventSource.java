package app.core;

/**
 * The source an EventCallback is made for.
 */
public interface EventSource {
}
