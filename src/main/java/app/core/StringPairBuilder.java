package app.core;

/**
 * Builds a StringPair.
 */
public interface StringPairBuilder {
}
