/*
 * Holds one SharedState created at class load, and getInstance always returns that same object.
 */
package app.core;

public abstract class EmptyInstances {
    public static final SharedState instance = new SharedState();

    public static SharedState getInstance() {
        return instance;
    }
}
