/*
 * Exposes the kv0 base as a java.util.Map by adding entry, key and value views. All three views
 * come from one dw instance created on first use. Its callbacks read ʻॱ, the ι array and the base
 * lookups ʻ and ʽ, and send writes back through this map, so a change made through a view acts on
 * the map itself. putAll passes ʻॱ plus the incoming size to ˋ, then puts each entry.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.core.dw;
import app.core.kv0;

public class ArrayMapCompat extends kv0 implements Map {


    /**
     * Cached view helper built by getCollections; it stays null until a view is first requested.
     */
    public dw collections;

    public ArrayMapCompat() {
    }

    public ArrayMapCompat(int capacity) {
        super(capacity);
    }


    public ArrayMapCompat(kv0 map) {
        super(map);
    }

    /**
     * Created once and then reused, so entrySet, keySet and values all share the same dw
     * callbacks.
     */
    public final dw getCollections() {
        if (collections == null) {
            collections = new dw() {
                @Override
                public int ˎ() {
                    return ArrayMapCompat.this.ʻॱ;
                }

                @Override
                public Object ˊ(int index, int offset) {
                    // Reads ι at twice the index plus the offset, e.g. index 3 with offset 1 reads
                    // ι[7].
                    return ArrayMapCompat.this.ι[(index << 1) + offset];
                }

                @Override
                public int ˏ(Object key) {
                    return ArrayMapCompat.this.ʻ(key);
                }

                @Override
                public int ᐝ(Object value) {
                    return ArrayMapCompat.this.ʽ(value);
                }

                @Override
                public Map ˋ() {
                    return ArrayMapCompat.this;
                }

                // Writes through a view go through put, so they follow the same insert path as
                // direct calls.
                @Override
                public void ʻ(Object key, Object value) {
                    ArrayMapCompat.this.put(key, value);
                }

                @Override
                public Object ʽ(int index, Object item) {
                    return ArrayMapCompat.this.ͺ(index, item);
                }

                @Override
                public void ʼ(int index) {
                    ArrayMapCompat.this.ˏॱ(index);
                }

                @Override
                public void ॱ() {
                    ArrayMapCompat.this.clear();
                }
            };
        }
        return collections;
    }


    @Override
    public void putAll(Map map) {
        ˋ(ʻॱ + map.size());
        Set set = map.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            put(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public Set entrySet() {
        return getCollections().ˏॱ();
    }


    @Override
    public Set keySet() {
        return getCollections().ͺ();
    }


    @Override
    public Collection values() {
        return getCollections().ॱˊ();
    }


    public boolean removeAll(Collection collection) {
        // This is not a Map override; the removal is done by dw's static helper, which is given
        // this map.
        return dw.ॱˎ(this, collection);
    }
}
