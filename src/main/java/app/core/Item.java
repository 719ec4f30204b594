package app.core;

/**
 * An item that an ItemRegistry holds, and its builder.
 */
public interface Item {
    interface Builder {
    }
}
