/*
 * Adapts an iterator of strings, wrapping each element in a StringValue as it is returned. A
 * non-String element fails the cast in next.
 */
package app.core;

import java.util.Iterator;

public final class WrappedStringIterator implements Iterator {
    public final Iterator delegate;

    public WrappedStringIterator(Iterator it) {
        this.delegate = it;
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final Object next() {
        return new StringValue((String) this.delegate.next());
    }
}
