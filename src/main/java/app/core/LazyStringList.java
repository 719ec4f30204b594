/*
 * List of strings whose entries may be stored as String, ByteSeq or raw byte arrays and are turned
 * into String when read. Every mutator calls ensureMutable first, so the non-mutable EMPTY
 * instance rejects changes. Structural changes bump modCount, while set leaves it alone because
 * the size stays the same.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class LazyStringList extends MutableListBase implements RandomAccess, LazyStringSource {
    /**
     * Shared empty instance, built with mutability off over Collections.emptyList.
     */
    public static final LazyStringList EMPTY = new LazyStringList(false);
    public static final LazyStringSource EMPTY_VIEW = EMPTY;
    public final List list;

    /**
     * Starts with a default capacity of 10.
     */
    public LazyStringList() {
        this(10);
    }

    public LazyStringList(int i) {
        super(true);
        this.list = new ArrayList(i);
    }

    /**
     * Adopts the given list without copying. mutableCopyWithCapacity relies on this by passing in
     * a freshly filled list.
     */
    public LazyStringList(ArrayList arrayList) {
        super(true);
        this.list = arrayList;
    }

    /**
     * The flag is not read; the result is always empty and non-mutable.
     */
    public LazyStringList(boolean z) {
        super(false);
        this.list = Collections.emptyList();
    }

    @Override
    public final boolean addAll(Collection collection) {
        // Appends by delegating to the indexed addAll at position size().
        return addAll(size(), collection);
    }

    @Override
    public final LazyStringSource getUnmodifiableView() {
        // Wraps a mutable list in a read-only view and returns a non-mutable one as it is.
        return isMutable() ? new ReadOnlyStringList(this) : this;
    }

    /**
     * Converts any stored entry form to String. Anything that is not a String or ByteSeq is cast
     * to byte[], so other types throw ClassCastException. Unlike get, the converted string is not
     * written back.
     */
    public static String toUtf8String(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof ByteSeq) {
            ByteSeq byteSeq = (ByteSeq) obj;
            return byteSeq.decode(TextEncoding.UTF_8);
        }
        return TextEncoding.decodeUtf8((byte[]) obj);
    }

    @Override
    public final void add(int i, Object obj) {
        // Only String values are accepted here and in set. Another type throws ClassCastException
        // before the list is touched.
        String str = (String) obj;
        ensureMutable();
        this.list.add(i, str);
        this.modCount++;
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        ensureMutable();
        // Takes another lazy list's raw entries, so undecoded bytes are copied as bytes instead of
        // being decoded by iteration.
        if (collection instanceof LazyStringSource) {
            collection = ((LazyStringSource) collection).getUnderlyingElements();
        }
        boolean addAll = this.list.addAll(i, collection);
        this.modCount++;
        return addAll;
    }

    @Override
    public final void clear() {
        ensureMutable();
        this.list.clear();
        this.modCount++;
    }

    @Override
    public final Object remove(int i) {
        ensureMutable();
        Object remove = this.list.remove(i);
        this.modCount++;
        // Returns the removed entry as a String, whatever form it was stored in.
        return toUtf8String(remove);
    }

    @Override
    public final Object set(int i, Object obj) {
        String str = (String) obj;
        ensureMutable();
        return toUtf8String(this.list.set(i, str));
    }

    @Override
    public final int size() {
        return this.list.size();
    }

    // Decodes raw entries on access and caches the string when the bytes are valid UTF-8
    @Override
    public final String get(int i) {
        byte[] bytes;
        Object obj = this.list.get(i);
        if (!(obj instanceof String)) {
            if (!(obj instanceof ByteSeq)) {
                bytes = (byte[]) obj;
                String decoded = TextEncoding.decodeUtf8(bytes);
                if (Utf8Validator.isValid(bytes)) {
                    // Invalid bytes stay raw and are decoded again on every call. Writing the
                    // decoded string back does not change modCount.
                    this.list.set(i, decoded);
                }
                return decoded;
            }
            ByteSeq byteSeq = (ByteSeq) obj;
            String decoded = byteSeq.decode(TextEncoding.UTF_8);
            if (byteSeq.isValidUtf8()) {
                this.list.set(i, decoded);
            }
            return decoded;
        }
        return (String) obj;
    }

    @Override
    public final Object getRaw(int i) {
        return this.list.get(i);
    }

    @Override
    public final void addByteString(ByteSeq byteSeq) {
        ensureMutable();
        this.list.add(byteSeq);
        this.modCount++;
    }

    @Override
    public final GrowableList mutableCopyWithCapacity(int i) {
        // Capacity must be at least the current size; for example, size 5 with capacity 3 throws
        // IllegalArgumentException. The copy gets a new list that holds the same entry objects.
        if (i >= size()) {
            ArrayList arrayList = new ArrayList(i);
            arrayList.addAll(this.list);
            return new LazyStringList(arrayList);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public final List getUnderlyingElements() {
        // Read-only view of the live list, raw byte entries included, so later changes show
        // through it.
        return Collections.unmodifiableList(this.list);
    }
}
