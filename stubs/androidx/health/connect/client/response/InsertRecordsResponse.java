package androidx.health.connect.client.response;

import java.util.List;

/**
 * Stand-in for a Health Connect insert result (see HealthConnectClient): the ids the store gave the
 * records, in order.
 */
public final class InsertRecordsResponse {
    private final List<String> recordIdsList;

    public InsertRecordsResponse(List<String> recordIdsList) {
        this.recordIdsList = recordIdsList;
    }

    public List<String> getRecordIdsList() {
        return recordIdsList;
    }
}
