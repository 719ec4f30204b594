package androidx.health.connect.client.time;

/**
 * Stand-in for a Health Connect time range (see HealthConnectClient). The app only asks for all
 * time, which is the no-argument filter.
 */
public final class TimeRangeFilter {
    public TimeRangeFilter() {
    }
}
