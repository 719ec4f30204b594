/*
 * Pair of nullable Long values that serializes to a map keyed 0 for the start and 1 for the end.
 */
package app.core;

import java.util.HashMap;

public final class LongPair extends MapSerializable {

  public Long startValue;
  public Long endValue;

  public LongPair() {

  }

  public LongPair(String string) {
    HashMap<Integer, Object> hashMap = MapSerializable.fromString(string);

    // When the string cannot be turned into a map, both fields stay null; a non-Long value under
    // key 0 or 1 throws ClassCastException.
    if (hashMap != null) {
      startValue = (Long) hashMap.get(0);
      endValue = (Long) hashMap.get(1);
    }
  }

  @Override
  public final HashMap<Integer, Object> toMap() {
    HashMap<Integer, Object> hashMap = new HashMap<>();
    // Null fields are stored as null values, so the map always has both keys.
    hashMap.put(0, startValue);
    hashMap.put(1, endValue);
    return hashMap;
  }

}
