/*
 * Abstract label-and-tag pair whose instances are assembled through the builder that create
 * returns.
 */
package app.core;

public abstract class StringPair {
    public abstract String getLabel();

    public abstract String getTag();

    public static StringPairBuilder create() {
        return new DefaultStringPairBuilder();
    }
}
