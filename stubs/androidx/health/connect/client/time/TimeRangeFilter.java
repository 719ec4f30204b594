package androidx.health.connect.client.time;

import java.time.Instant;

/**
 * Stand-in for a Health Connect time range (see HealthConnectClient): the no-argument filter is
 * all time; between takes records that start at or after its start and before its end.
 */
public final class TimeRangeFilter {
    private final Instant startTime;
    private final Instant endTime;

    public TimeRangeFilter() {
        this(null, null);
    }

    private TimeRangeFilter(Instant startTime, Instant endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static TimeRangeFilter between(Instant startTime, Instant endTime) {
        return new TimeRangeFilter(startTime, endTime);
    }

    public boolean contains(Instant time) {
        return (startTime == null || !time.isBefore(startTime)) && (endTime == null || time.isBefore(endTime));
    }
}
