package androidx.health.connect.client.records.metadata;

/**
 * Stand-in for a Health Connect record's metadata (see HealthConnectClient): the id and origin
 * that the store gives a record, the device and how it was recorded.
 */
public final class Metadata {
    public static final Metadata EMPTY = new Metadata("", new DataOrigin(""), null, 0);

    private final String id;
    private final DataOrigin dataOrigin;
    private final Device device;
    private final int recordingMethod;

    public Metadata(String id, DataOrigin dataOrigin, Device device, int recordingMethod) {
        this.id = id;
        this.dataOrigin = dataOrigin;
        this.device = device;
        this.recordingMethod = recordingMethod;
    }

    public String getId() {
        return id;
    }

    public DataOrigin getDataOrigin() {
        return dataOrigin;
    }

    public Device getDevice() {
        return device;
    }

    public int getRecordingMethod() {
        return recordingMethod;
    }
}
