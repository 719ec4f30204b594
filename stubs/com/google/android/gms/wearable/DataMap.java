package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Wearable API's DataMap: typed values by key. A getter of a key that is absent
 * or of another type answers the type's default (0, false or null), as the library's does. Two
 * maps are equal when they hold the same keys and values; the link sends a put data item on only
 * when its content changed (see Wearable).
 */
public class DataMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public byte[] getByteArray(String key) {
        Object value = values.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = values.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    /**
     * A copy that later changes to this map (or to its lists and arrays) do not reach, as the
     * library's serialised copy of a put request.
     */
    @SuppressWarnings("unchecked")
    DataMap copy() {
        DataMap copy = new DataMap();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            } else if (value instanceof ArrayList) {
                ArrayList<DataMap> maps = new ArrayList<>();
                for (DataMap map : (ArrayList<DataMap>) value) {
                    maps.add(map.copy());
                }
                value = maps;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DataMap) || !values.keySet().equals(((DataMap) other).values.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), ((DataMap) other).values.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
