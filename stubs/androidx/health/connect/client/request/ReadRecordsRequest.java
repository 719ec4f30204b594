package androidx.health.connect.client.request;

import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.util.Set;

import kotlin.reflect.KClass;

/**
 * Stand-in for a Health Connect read request (see HealthConnectClient): records of one type in a
 * time range, from the given apps (all when empty), at most a page of them. The app reads the first
 * page only (no page token).
 */
public final class ReadRecordsRequest<T extends Record> {
    private final KClass<T> recordType;
    private final TimeRangeFilter timeRangeFilter;
    private final Set<DataOrigin> dataOriginFilter;
    private final boolean ascendingOrder;
    private final int pageSize;

    public ReadRecordsRequest(KClass<T> recordType, TimeRangeFilter timeRangeFilter,
                              Set<DataOrigin> dataOriginFilter, boolean ascendingOrder, int pageSize,
                              String pageToken) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be positive.");
        }
        this.recordType = recordType;
        this.timeRangeFilter = timeRangeFilter;
        this.dataOriginFilter = dataOriginFilter;
        this.ascendingOrder = ascendingOrder;
        this.pageSize = pageSize;
    }

    public KClass<T> getRecordType() {
        return recordType;
    }

    public TimeRangeFilter getTimeRangeFilter() {
        return timeRangeFilter;
    }

    public Set<DataOrigin> getDataOriginFilter() {
        return dataOriginFilter;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    public int getPageSize() {
        return pageSize;
    }
}
