/*
 * Holds one SharedObject created at class initialization; every getInstance call returns that same
 * object.
 */
package app.core;

public abstract class SharedInstance {
    public static final SharedObject instance = new SharedObject();

    public static SharedObject getInstance() {
        return instance;
    }
}
