package app.core;

/**
 * A pool of reusable instances.
 */
public interface InstancePool {
    Object acquire();

    boolean release(Object instance);

    void releaseAll(Object[] instances, int count);
}
