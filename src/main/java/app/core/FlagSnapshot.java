/*
 * Copies the `first`, `second` and `third` boolean fields of a `FlagSource` into final fields when
 * it is built, so later changes to the source never show through the getters.
 */
package app.core;

public final class FlagSnapshot {

    public final boolean third;
    public final boolean second;
    public final boolean first;

    public FlagSnapshot(FlagSource source) {
        third = source.third;
        second = source.second;
        first = source.first;

    }

    public boolean getSecond() {
        return second;
    }

    public boolean getThird() {
        return third;
    }

    public boolean getFirst() {
        return first;
    }
}
