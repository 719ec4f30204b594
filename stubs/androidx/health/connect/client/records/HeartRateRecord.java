/*
 * Holds a heart-rate interval, its samples and metadata in final fields, and rejects a start that
 * is not before the end and a sample outside 0 to 300 BPM.
 */
package androidx.health.connect.client.records;

import androidx.health.connect.client.records.metadata.Metadata;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

/**
 * Stand-in for the Health Connect heart-rate record (see HealthConnectClient): beats per minute
 * sampled over a time interval.
 */
public final class HeartRateRecord implements Record {
    private final Instant startTime;
    private final ZoneOffset startZoneOffset;
    private final Instant endTime;
    private final ZoneOffset endZoneOffset;
    private final List<Sample> samples;
    private final Metadata metadata;

    public HeartRateRecord(Instant startTime, ZoneOffset startZoneOffset, Instant endTime,
                           ZoneOffset endZoneOffset, List<Sample> samples, Metadata metadata) {
        if (!startTime.isBefore(endTime)) {
            throw new IllegalArgumentException("startTime must be before endTime.");
        }
        this.startTime = startTime;
        this.startZoneOffset = startZoneOffset;
        this.endTime = endTime;
        this.endZoneOffset = endZoneOffset;
        this.samples = samples;
        this.metadata = metadata;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public ZoneOffset getStartZoneOffset() {
        return startZoneOffset;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public ZoneOffset getEndZoneOffset() {
        return endZoneOffset;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    public static final class Sample {
        private final Instant time;
        private final long beatsPerMinute;

        public Sample(Instant time, long beatsPerMinute) {
            if (beatsPerMinute < 0 || beatsPerMinute > 300) {
                throw new IllegalArgumentException("beatsPerMinute must be between 0 and 300.");
            }
            this.time = time;
            this.beatsPerMinute = beatsPerMinute;
        }

        public Instant getTime() {
            return time;
        }

        public long getBeatsPerMinute() {
            return beatsPerMinute;
        }
    }
}
