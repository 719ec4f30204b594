/*
 * A Marker implementation whose shared instance is created when the class is initialized.
 */
package app.core;

public final class Singleton implements Marker {
    public static final Singleton INSTANCE;

    static {
        INSTANCE = new Singleton();
    }

}
