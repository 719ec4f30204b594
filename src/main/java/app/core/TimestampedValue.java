/*
 * Pairs a long timestamp with an arbitrary value, both held in final public fields with matching
 * getters.
 */
package app.core;

public class TimestampedValue {
    public final long timestamp;
    public final Object value;

    public TimestampedValue(long timestamp, Object value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getValue() {
        return value;
    }

}
