package androidx.health.connect.client.response;

import androidx.health.connect.client.records.Record;

import java.util.List;

/**
 * Stand-in for a Health Connect read result (see HealthConnectClient): one page of records and the
 * token of the next page, null on the last.
 */
public final class ReadRecordsResponse<T extends Record> {
    private final List<T> records;
    private final String pageToken;

    public ReadRecordsResponse(List<T> records, String pageToken) {
        this.records = records;
        this.pageToken = pageToken;
    }

    public List<T> getRecords() {
        return records;
    }

    public String getPageToken() {
        return pageToken;
    }
}
