/*
 * Holds a single shared INSTANCE; the class declares no state.
 */
package app.core;

public final class Instances {
    public static final Instances INSTANCE = new Instances();
}
