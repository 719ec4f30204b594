package androidx.health.connect.client;

import android.content.Context;

import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.reflect.KClass;

/**
 * Stand-in for the Health Connect client library (not served here), called members only. The
 * Health Connect app is a host and is not rebuilt: its records, grants and availability are kept
 * in memory by {@link HealthConnectHost}. The suspend functions return their result at once, which
 * is how a coroutine treats a call that does not suspend.
 */
public interface HealthConnectClient {
    int SDK_UNAVAILABLE = 1;
    int SDK_AVAILABLE = 3;

    static int getSdkStatus(Context context) {
        return HealthConnectHost.sdkStatus;
    }

    static HealthConnectClient getOrCreate(Context context) {
        if (getSdkStatus(context) != SDK_AVAILABLE) {
            throw new IllegalStateException("Service not available");
        }
        return new HealthConnectHost.Client(context.getPackageName());
    }

    PermissionController getPermissionController();

    Object insertRecords(List<? extends Record> records, Continuation<? super InsertRecordsResponse> continuation);

    <T extends Record> Object readRecords(ReadRecordsRequest<T> request, Continuation<? super ReadRecordsResponse<T>> continuation);

    Object deleteRecords(KClass<? extends Record> recordType, TimeRangeFilter timeRangeFilter, Continuation<? super Unit> continuation);
}
