/*
 * Marker subtype of BaseEvent that declares no members of its own.
 */
package app.core;

public interface ExtendedEvent extends BaseEvent {
}
