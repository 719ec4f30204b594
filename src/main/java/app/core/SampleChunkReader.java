/*
 * Steps through two tables together, one sample per call. For each sample, it reads the next value
 * from the sample table into sampleTimestamp, 64-bit when useLargeOffsets is set. When a sample
 * starts a new chunk, it reads a new sampleOffset from the chunk table, along with the index where
 * the next chunk begins. Both tables are read from offset 12, beginning with an entry count.
 */
package app.core;

public final class SampleChunkReader {
    public final ByteReader chunkTable;
    public int chunkEntriesRemaining;
    public int nextChunkStart;
    public final int sampleCount;
    public int sampleIndex;
    public int sampleOffset;
    public final ByteReader sampleSizeTable;
    public long sampleTimestamp;
    public final boolean useLargeOffsets;

    public SampleChunkReader(ByteReader chunkData, ByteReader sampleData, boolean useLargeOffsets) throws ParserException {
        this.chunkTable = chunkData;
        this.sampleSizeTable = sampleData;
        this.useLargeOffsets = useLargeOffsets;
        sampleData.setPosition(12);
        this.sampleCount = sampleData.readUnsignedIntAsInt();
        chunkData.setPosition(12);
        this.chunkEntriesRemaining = chunkData.readUnsignedIntAsInt();
        // The first chunk entry must begin at 1. The table is left just after that value.
        Checks.checkState(chunkData.readInt() == 1, "first_chunk must be 1");
        // Starts at -1 so the first call lands on index 0. nextChunkStart starts at 0, so sample 0
        // reads the first chunk entry.
        this.sampleIndex = -1;
    }

    public final boolean moveToNextSample() {
        int i = this.sampleIndex + 1;
        this.sampleIndex = i;
        // Once the index reaches sampleCount, it returns false without reading either table.
        if (i == this.sampleCount) {
            return false;
        }
        this.sampleTimestamp = this.useLargeOffsets ? this.sampleSizeTable.readUnsignedLong() : this.sampleSizeTable.readUnsignedInt();
        if (this.sampleIndex == this.nextChunkStart) {
            this.sampleOffset = this.chunkTable.readUnsignedIntAsInt();
            // Skips the remaining 4-byte field of the entry.
            this.chunkTable.skipBytes(4);
            int i2 = this.chunkEntriesRemaining - 1;
            this.chunkEntriesRemaining = i2;
            // The next entry's first_chunk is 1-based. For example, 5 means index 4 starts a
            // chunk. With no entries left, -1 is never matched.
            this.nextChunkStart = i2 > 0 ? this.chunkTable.readUnsignedIntAsInt() - 1 : -1;
        }
        return true;
    }
}
