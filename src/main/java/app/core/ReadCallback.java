/*
 * Declares three callbacks: emit a sample, skip to a timestamp, and read a sample from an
 * `InputReader`.
 */
package app.core;

import java.io.IOException;

public interface ReadCallback {
    void emitSample(int size, long timestamp);

    void skipTo(long timestamp);

    boolean readSample(InputReader reader, long size) throws IOException;
}
