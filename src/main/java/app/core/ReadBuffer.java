/*
 * Holds a required `StreamSource` plus mutable `payload`, `count` and `position` fields; the
 * one-argument constructor rejects a null source by throwing `NullPointerException`.
 */
package app.core;

public final class ReadBuffer {
    public final StreamSource source;
    public Object payload;
    public int count;
    public long position;

    public ReadBuffer() {
        // Loads the default source, then always fails.
        StreamSource source = StreamSource.DEFAULT;
        throw null;
    }

    public ReadBuffer(StreamSource source) {
        if (source == null) {
            throw null;
        } else {
            this.source = source;
        }
    }
}
