/*
 * Random-access list that can be frozen, reports whether it is mutable, and can produce a mutable
 * copy with a given capacity.
 */
package app.core;

import java.util.List;
import java.util.RandomAccess;

public interface ProtobufList<E> extends List<E>, RandomAccess {
    void makeImmutable();

    boolean isMutable();

    ProtobufList<E> mutableCopyWithCapacity(int i);
}
