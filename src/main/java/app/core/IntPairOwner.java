package app.core;

/**
 * The owner an IntPair is made for.
 */
public interface IntPairOwner {
}
