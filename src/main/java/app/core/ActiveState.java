/*
 * Singleton marker for the active incomplete state; toString returns "Active".
 */
package app.core;

public final class ActiveState implements IncompleteState {
    public static final ActiveState INSTANCE = new ActiveState();

    @Override
    public String toString() {
        return "Active";
    }
}
