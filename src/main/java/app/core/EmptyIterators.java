/*
 * Shared empty iterator and iterable, handed out under any element type through unchecked casts.
 * The casts cannot fail at use, because neither one ever yields an element.
 */
package app.core;

import java.util.Collections;
import java.util.Iterator;

public abstract class EmptyIterators {
    public static final Iterator EMPTY_ITERATOR = Collections.emptyIterator();
    public static final Iterable EMPTY_ITERABLE = Collections.emptyList();

    public static <T> Iterator<T> emptyIterator() {
        return (Iterator<T>) EMPTY_ITERATOR;
    }

    public static <T> Iterable<T> emptyIterable() {
        return (Iterable<T>) EMPTY_ITERABLE;
    }
}
