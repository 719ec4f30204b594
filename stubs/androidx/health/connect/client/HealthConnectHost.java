/*
 * Keeps Health Connect's availability, granted permissions and stored records as shared static
 * state and serves them through Client, which checks the matching permission before each insert,
 * read or delete and gives each inserted record a fresh UUID and the caller's package as origin.
 */
package androidx.health.connect.client;

import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Stand-in for the Health Connect app, the host that the client talks to (see
 * {@link HealthConnectClient}): whether it is available, the permissions the user has granted in it,
 * and the records it stores, in memory for the life of the process (a read keeps to its request's
 * time range; every delete covers all time, the only range the app deletes). Stored records get an
 * id and the writing app as their origin; reading, writing and deleting need the matching permission.
 */
public final class HealthConnectHost {
    public static volatile int sdkStatus = HealthConnectClient.SDK_AVAILABLE;
    public static final Set<String> grantedPermissions = Collections.synchronizedSet(new HashSet<>());
    public static final List<Record> records = Collections.synchronizedList(new ArrayList<>());

    private HealthConnectHost() {
    }

    static final class Client implements HealthConnectClient, PermissionController {
        private final String packageName;

        Client(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public PermissionController getPermissionController() {
            return this;
        }

        @Override
        public Object getGrantedPermissions(Continuation<? super Set<String>> continuation) {
            synchronized (grantedPermissions) {
                return new HashSet<>(grantedPermissions);
            }
        }

        @Override
        public Object insertRecords(List<? extends Record> toInsert, Continuation<? super InsertRecordsResponse> continuation) {
            List<String> ids = new ArrayList<>();
            List<Record> stored = new ArrayList<>();
            for (Record record : toInsert) {
                requirePermission(HealthPermission.getWritePermission(kotlinClass(record)));
                // Only heart-rate records can be stored, and other types already fail in
                // HealthPermission above, whereas the library accepts every record type.
                HeartRateRecord heartRate = (HeartRateRecord) record;
                Metadata given = record.getMetadata();
                String id = UUID.randomUUID().toString();
                stored.add(new HeartRateRecord(heartRate.getStartTime(), heartRate.getStartZoneOffset(),
                        heartRate.getEndTime(), heartRate.getEndZoneOffset(), heartRate.getSamples(),
                        new Metadata(id, new DataOrigin(packageName), given.getDevice(), given.getRecordingMethod())));
                ids.add(id);
            }
            records.addAll(stored);
            return new InsertRecordsResponse(ids);
        }

        @Override
        public <T extends Record> Object readRecords(ReadRecordsRequest<T> request, Continuation<? super ReadRecordsResponse<T>> continuation) {
            requirePermission(HealthPermission.getReadPermission(request.getRecordType()));
            Class<T> type = JvmClassMappingKt.getJavaClass(request.getRecordType());
            List<T> found = new ArrayList<>();
            synchronized (records) {
                for (Record record : records) {
                    if (type.isInstance(record) && request.getTimeRangeFilter().contains(startTime(record))
                            && (request.getDataOriginFilter().isEmpty()
                            || request.getDataOriginFilter().contains(record.getMetadata().getDataOrigin()))) {
                        found.add(type.cast(record));
                    }
                }
            }
            found.sort((a, b) -> startTime(a).compareTo(startTime(b)));
            if (!request.isAscendingOrder()) {
                Collections.reverse(found);
            }
            return new ReadRecordsResponse<>(new ArrayList<>(found.subList(0, Math.min(found.size(), request.getPageSize()))));
        }

        @Override
        public Object deleteRecords(KClass<? extends Record> recordType, TimeRangeFilter timeRangeFilter, Continuation<? super Unit> continuation) {
            requirePermission(HealthPermission.getWritePermission(recordType));
            Class<? extends Record> type = JvmClassMappingKt.getJavaClass(recordType);
            // The time range is ignored, so every record of the type from the caller's package is
            // removed, whereas the library deletes only those in the given range.
            synchronized (records) {
                for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                    Record record = it.next();
                    if (type.isInstance(record)
                            && record.getMetadata().getDataOrigin().getPackageName().equals(packageName)) {
                        it.remove();
                    }
                }
            }
            return Unit.INSTANCE;
        }

        private static KClass<? extends Record> kotlinClass(Record record) {
            return JvmClassMappingKt.getKotlinClass(record.getClass());
        }

        private static void requirePermission(String permission) {
            if (!grantedPermissions.contains(permission)) {
                throw new SecurityException("Caller doesn't have " + permission);
            }
        }

        private static Instant startTime(Record record) {
            return ((HeartRateRecord) record).getStartTime();
        }
    }
}
