package app.core;

/**
 * The builder that StringPair.create() returns.
 */
public class DefaultStringPairBuilder implements StringPairBuilder {
}
