/*
 * Immutable holder for two int values, both set once in the constructor.
 */
package app.core;

public final class IntPair {

    public final int firstValue;
    public final int secondValue;

    public IntPair(IntPairOwner outer, int first, int second) {
        this.firstValue = first;
        this.secondValue = second;
    }

}
