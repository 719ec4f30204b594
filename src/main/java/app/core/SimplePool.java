/*
 * Bounded last-in first-out pool over a fixed array, where size counts the occupied slots from
 * index 0. acquire pops the most recently released element or returns null when empty. release and
 * releaseAll push elements until the array is full.
 */
package app.core;

/**
 * 一个简单的对{@link InstancePool}的非线程安全实现。
 */
public class SimplePool implements InstancePool {
    public int size;
    /**
     * 用于存储池中元素的数组
     */
    private final Object[] pool;

    /**
     * 创建一个新的 {@link SimplePool}
     *
     * @param maxPoolSize 池中的最大元素数
     */
    public SimplePool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxPoolSize];
    }

    @Override
    public Object acquire() {
        if (size > 0) {
            final int lastPooledIndex = size - 1;
            Object instance = pool[lastPooledIndex];
            // Clearing the slot drops the pool's reference so the array does not keep the
            // handed-out object alive.
            pool[lastPooledIndex] = null;
            size--;
            return instance;
        }
        return null;
    }

    @Override
    public void releaseAll(Object[] internalPool, int elementsInPool) {
        // The count is clamped to the source length; a zero or negative count adds nothing, and
        // elements past a full pool are skipped.
        if (elementsInPool > internalPool.length) {
            elementsInPool = internalPool.length;
        }
        for (int i = 0; i < elementsInPool; i++) {
            Object element = internalPool[i];
            if (size < pool.length) {
                pool[size] = element;
                size++;
            }
        }
    }

    @Override
    public boolean release(Object instance) {
        // A full pool refuses the instance and returns false; an instance already pooled is not
        // detected, so releasing it twice stores it twice.
        if (size < pool.length) {
            pool[size] = instance;
            size++;
            return true;
        }
        return false;
    }
}
