package app.core;

/**
 * A message.
 */
public interface MessageLite {
}
