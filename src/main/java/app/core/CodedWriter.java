/*
 * Base for writers that encode values in protocol-buffer wire format into a buffer. It also has
 * static helpers that compute encoded sizes before anything is written. Subclasses supply the
 * per-type write methods and spaceLeft. newInstance returns an array-backed writer over a byte
 * range, and checkNoSpaceLeft confirms that a presized buffer was filled exactly. Strings whose
 * UTF-8 length cannot be measured fall back to charset encoding, both when sizing and in
 * writeIllFormedString.
 */
package app.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CodedWriter extends Placeholder {
    public static final Logger LOGGER = Logger.getLogger(CodedWriter.class.getName());
    /**
     * Evaluated once, when the class is loaded.
     */
    public static final boolean useUnsafe = UnsafeAccess.isAvailable();
    public CodedWriterAdapter buffer;

    public abstract void writeBool(int i, boolean z);

    public abstract void writeByte(byte b);

    public abstract void writeBytes(byte[] bytes, int i, int i2);

    public abstract void writeFixed32(int i, int i2);

    public abstract void writeFixed32NoTag(int i);

    public abstract void writeFixed64(int i, long j);

    public abstract void writeInt32(int i, int i2);

    public abstract void writeInt32NoTag(int i);

    public abstract void writeInt64(int i, long j);

    public abstract void writeInt64NoTag(long j);

    public abstract void writeMessage(int i, ByteChunk chunk);

    public abstract void writeSFixed32(int i, int i2);

    public abstract void writeString(int i, String str);

    public abstract void writeUInt32(int i, int i2);

    public abstract void writeUInt32NoTag(int i);

    public abstract void writeUInt64NoTag(long j);

    public CodedWriter(CodedWriterToken token) {
    }

    public static int computeStringSizeNoTag(String str) {
        int length;
        try {
            // An unpaired surrogate makes encodedLength throw. The length is then taken from the
            // charset bytes, matching what writeIllFormedString writes.
            length = Utf8Util.encodedLength(str);
        } catch (UnpairedSurrogateException unused) {
            length = str.getBytes(TextEncoding.CHARSET).length;
        }
        // Adds the varint length prefix to the byte count; for example, a 200-byte string needs 2
        // + 200 = 202 bytes.
        return computeVarint32Size(length) + length;
    }

    /**
     * Each mask tests whether any bit above 7, 14, 21 or 28 is set. For example, 300 has bits
     * above 7 but none above 14, so it takes 2 bytes. Negative values set the top bits and always
     * take 5 bytes.
     */
    public static int computeVarint32Size(int i) {
        if ((i & (-128)) == 0) {
            return 1;
        }
        if ((i & (-16384)) == 0) {
            return 2;
        }
        if (((-2097152) & i) == 0) {
            return 3;
        }
        return (i & (-268435456)) == 0 ? 4 : 5;
    }

    public static int computeVarint64Size(long j) {
        // Each 7 bits of significant width costs one byte. With lz leading zeros, the result is
        // (640 - 9*lz) >>> 6. Worked values: 0 gives lz=64 and 64>>>6 = 1; 300 gives lz=55 and
        // 145>>>6 = 2; a negative value gives lz=0 and 640>>>6 = 10.
        return 640 - Long.numberOfLeadingZeros(j) * 9 >>> 6;
    }

    public static int computeMessageSizeNoTag(SizedMessage message, SizeSchema schema) {
        // The message must be an AbstractSizedMessage, or the cast fails.
        int size = ((AbstractSizedMessage) message).getSerializedSize(schema);
        return computeVarint32Size(size) + size;
    }

    public static int computeMessageSize(int i, SizedMessage message, SizeSchema schema) {
        // The tag is the field number shifted past the 3 wire-type bits. For example, field 16
        // gives 128, which needs 2 bytes.
        int computeVarint32Size = computeVarint32Size(i << 3);
        return computeVarint32Size + computeMessageSizeNoTag(message, schema);
    }

    public final void checkNoSpaceLeft() {
        if (spaceLeft() != 0) {
            throw new IllegalStateException("Did not write as much data as expected.");
        }
    }

    public abstract int spaceLeft();

    public static CodedWriter newInstance(byte[] bytes, int i, int i2) {
        return new ArrayCodedWriter(bytes, i, i2);
    }

    public static boolean isUnsafeEnabled() {
        return useUnsafe;
    }

    public final void writeIllFormedString(String str, UnpairedSurrogateException exception) throws OutOfSpaceException {
        // Logs a warning, then writes the charset bytes with a varint length prefix. An
        // IndexOutOfBoundsException from a too-small buffer is rethrown as OutOfSpaceException.
        LOGGER.logp(Level.WARNING, "com.google.protobuf.CodedOutputStream", "inefficientWriteStringNoTag", "Converting ill-formed UTF-16. Your Protocol Buffer will not round trip correctly!", exception);
        byte[] bytes = str.getBytes(TextEncoding.CHARSET);
        try {
            int length = bytes.length;
            writeUInt32NoTag(length);
            writeBytes(bytes, 0, length);
        } catch (IndexOutOfBoundsException e) {
            throw new OutOfSpaceException(e);
        }
    }
}
