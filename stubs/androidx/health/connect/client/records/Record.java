package androidx.health.connect.client.records;

import androidx.health.connect.client.records.metadata.Metadata;

/**
 * Stand-in for a Health Connect record (see HealthConnectClient).
 */
public interface Record {
    Metadata getMetadata();
}
