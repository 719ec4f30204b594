package app.core;

/**
 * The result an EventCallback receives.
 */
public interface EventResult {
}
