/*
 * Single-method source of a long timestamp, letting callers supply their own.
 */
package app.core;

public interface TimestampProvider {
    long getTimestamp();
}
