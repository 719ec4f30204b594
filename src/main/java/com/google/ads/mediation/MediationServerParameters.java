/*
 * Fills annotated public fields of a subclass from a map of server parameters by reflection. load
 * gathers every public field carrying Parameter into a map keyed by the annotation's name. It then
 * assigns each matching entry's string value to its field and removes that field from the map. The
 * names of required fields still left are joined and thrown as a MappingException through
 * sneakyThrow. Message text comes from decodeString over the static encodedBytes table, and
 * several of those results are not used.
 */
package com.google.ads.mediation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class MediationServerParameters {
    private static final byte[] encodedBytes = {107, 31, 38, 108, 28, -30, 1, 18, 11, 3, -13, 8, -14, -2, -69, 82, -15, 12, 3, -18, 12, -83, 78, 0, 3, -12, 5, -2, -79, 76, -5, 9, -1, -11, 4, -8, -46, -27, 18, 11, 3, -13, 8, -14, -2, -69, 82, -15, 12, 3, -18, 12, -83, 78, 0, 3, -12, 5, -2, -71, 74, -75, -10, 76, -5, 9, -1, -11, 4, -8, -46, -27, 17, 12, 3, -18, 12, -83, 78, 0, 3, -12, 5, -2, -79, 1, -13, 32, -80, 82, -15, 12, 3, -18, 12, -83, 78, 0, 3, -12, 5, -2, 4, -84, 69, 2, -5, 6, -9, 14, -84, 67, 0, 14, -16, -3, 16, -16, -2, -55, -15, 51, 26, -80, 82, 1, -6, -1, 1, -14, 13, -1, -84, 83, -13, 0, 9, -84, 76, -9, 13, -1, -19, 5, -3, -70, 68, 3, 10, -13, -4, 12, -83, 64, 2, -1, -69, 64, -66, 69, 2, -5, 6, -9, -69, 86, -15, 10, -13, -73, 83, -13, -4, -70, 31, 15, 16, 16, -18, 11, -9, 14, -16, 12, -83, 64, 12, -1, 0, 4, -20, 18, -12, 5, -2, -67, -13, 78, 2, -83, 78, 6, -18, 12, -1, -10, -6, 0, -70, 83, -13, -4, -70, 75, 2, -15, 2, -61, 0, -10, 76, -9, 14, -13, 6, -12, -55, -3, 66, 11, 5, -10, -9, -69, 77, 0, 4, -85, 65, 2, -70, 82, -15, 14, -59, -27, 33, 30, 2, -69, 51, 36, -10, -12, 24, -10, 18, -9, -12, -3, 16, -16, -2, -69, 82, -15, 12, 3, -18, 12, -83, 78, 0, 3, -12, 5, -2, -53, -27, -3, 66, 11, 5, -10, -9, -69, 77, 0, 4, -85, 65, 2, -70, 82, -15, 14, -59, -27, 40, 34, -1, -8, 1, -7, 10, -77, 32, 33, -1, 1, 13, -1};
    private static int decodeSeed = 222;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface Parameter {
        String name();

        boolean required() default true;
    }

    /**
     * A checked exception, yet load throws it without declaring it, by way of sneakyThrow.
     */
    public static final class MappingException extends Exception {
        public MappingException(String detailMessage) {
            super(detailMessage);
        }
    }

    public void load(Map<String, String> serverParameters) {
        Map<String, Field> fieldsByName = new HashMap<>();
        // getFields returns only public fields, inherited ones included, so non-public annotated
        // fields are never filled. Two fields with the same name leave only the later one in the
        // map.
        for (Field field : getClass().getFields()) {
            Parameter parameter = field.getAnnotation(Parameter.class);
            if (parameter != null) {
                fieldsByName.put(parameter.name(), field);
            }
        }
        if (fieldsByName.isEmpty()) {
            // Decoded message is discarded
            decodeString((byte) -encodedBytes[303], encodedBytes[23], encodedBytes[15]);
        }
        for (Map.Entry<String, String> entry : serverParameters.entrySet()) {
            // remove lets each field take at most one value, and it leaves in the map exactly the
            // fields that no entry reached.
            Field target = fieldsByName.remove(entry.getKey());
            if (target != null) {
                try {
                    // Values are assigned as strings. A field of another type raises
                    // IllegalArgumentException, which is caught, and the entry is skipped.
                    target.set(this, entry.getValue());

                } catch (IllegalAccessException e) {
                    entry.getKey();
                    byte b = encodedBytes[105];
                    decodeString(b, b | 0x7c, encodedBytes[111]);
                    byte b2 = encodedBytes[121];
                    decodeString(b2, encodedBytes[0], 274);

                } catch (IllegalArgumentException e2) {
                    entry.getKey();
                    byte b3 = encodedBytes[105];
                    decodeString(b3, b3 | 0x7c, encodedBytes[111]);
                    byte b4 = encodedBytes[121];
                    decodeString(b4, 113, decodeSeed);

                }
            } else {
                // Decoded messages are discarded
                entry.getKey();
                entry.getValue();
                byte b = encodedBytes[23];
                decodeString(b, b | 0x73, 249);
                decodeString((byte) -encodedBytes[277], 137, encodedBytes[32]);
                decodeString(encodedBytes[121], decodeSeed & 0x3ad, encodedBytes[111]);
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Separator text from the table is placed between names, so the message lists each missing
        // required name in the HashMap's iteration order.
        for (Field missing : fieldsByName.values()) {
            if (missing.getAnnotation(Parameter.class).required()) {
                decodeString(encodedBytes[9], encodedBytes[3] + 1, encodedBytes[105]);
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(decodeString((byte) (encodedBytes[298] + 1), 139, encodedBytes[15] - 1));
                }
                stringBuilder.append(missing.getAnnotation(Parameter.class).name());
            }
        }
        if (stringBuilder.length() > 0) {
            String prefix = decodeString(encodedBytes[9], encodedBytes[0] - 1, encodedBytes[246]);
            String names = String.valueOf(stringBuilder.toString());
            // sneakyThrow's return type only lets this be written as a throw; the method throws
            // the exception itself.
            throw sneakyThrow(new MappingException(names.length() == 0 ? new String(prefix) : prefix.concat(names)));
        }
    }

    // Decodes a string from the encoded byte table
    private static String decodeString(byte size, int lengthBase, int seed) {
        // Builds 141 - lengthBase characters, starting from 85 - size. Each next value is the
        // previous one plus the table byte at the next index plus one, reading forward from index
        // seed + 5. Each value is truncated to a byte, and the high-byte String constructor maps
        // it to a char from 0 to 255.
        int key = 4 + seed;
        int encryptSize = 85 - size;
        byte[] encrypted = new byte[141 - lengthBase];
        int last = encrypted.length - 1;
        int t = 0;
        while (true) {
            encrypted[t] = (byte) encryptSize;
            if (t++ == last) {
                return new String(encrypted, 0).intern();
            }
            encryptSize = encodedBytes[++key] + encryptSize + 1;
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception passes without a throws clause, and
        // the method never returns normally.
        throw (T) thrown;
    }
}
