/*
 * Turns a record type into its read or write permission name; only heart rate is known here,
 * unlike the library.
 */
package androidx.health.connect.client.permission;

import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.Record;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Stand-in for the Health Connect permission names (see HealthConnectClient): the read and write
 * permission of a record type.
 */
public final class HealthPermission {
    private HealthPermission() {
    }

    public static String getReadPermission(KClass<? extends Record> recordType) {
        return "android.permission.health.READ_" + typeName(recordType);
    }

    public static String getWritePermission(KClass<? extends Record> recordType) {
        return "android.permission.health.WRITE_" + typeName(recordType);
    }

    private static String typeName(KClass<? extends Record> recordType) {
        if (JvmClassMappingKt.getJavaClass(recordType) == HeartRateRecord.class) {
            return "HEART_RATE";
        }
        throw new IllegalArgumentException("Given recordType is not valid : " + recordType);
    }
}
