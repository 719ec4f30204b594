/*
 * Peeks 8 bytes into the caller's scratch buffer and parses them as an element id followed by an
 * unsigned size, kept as a long.
 */
package app.core;

import java.io.IOException;

public final class ElementHeader {
    public final int elementId;
    public final long elementSize;

    public ElementHeader(int elementId, long elementSize) {
        this.elementId = elementId;
        this.elementSize = elementSize;
    }

    public static ElementHeader read(InputReader input, ScratchBuffer scratch) throws IOException {
        byte[] data = scratch.getData();
        DefaultInputReader reader = (DefaultInputReader) input;
        // input must be a DefaultInputReader or the cast throws. Rewinding to 0 afterwards makes
        // the reads start at the first peeked byte.
        reader.peekFully(data, 0, 8, false);
        scratch.setPosition(0);
        int id = scratch.readInt();
        long size = scratch.readUnsignedInt();
        return new ElementHeader(id, size);
    }
}
