package app.core;

/**
 * The event type that ExtendedEvent narrows.
 */
public interface BaseEvent {
}
