package androidx.health.connect.client.response;

import androidx.health.connect.client.records.Record;

import java.util.List;

/**
 * Stand-in for a Health Connect read result (see HealthConnectClient): one page of records.
 */
public final class ReadRecordsResponse<T extends Record> {
    private final List<T> records;

    public ReadRecordsResponse(List<T> records) {
        this.records = records;
    }

    public List<T> getRecords() {
        return records;
    }
}
