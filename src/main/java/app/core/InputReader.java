package app.core;

/**
 * The input that a ReadCallback reads samples from.
 */
public interface InputReader {
}
