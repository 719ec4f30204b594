package app.core;

/**
 * A parsed message, such as the key of a KeyHolder.
 */
public interface ParseResult {
}
