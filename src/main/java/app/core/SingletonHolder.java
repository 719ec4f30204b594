/*
 * Holds one SharedInstance created when this class initializes; getInstance returns that object.
 */
package app.core;

public abstract class SingletonHolder {
    public static final SharedInstance INSTANCE = new SharedInstance();

    public static SharedInstance getInstance() {
        return INSTANCE;
    }
}
