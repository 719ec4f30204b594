package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API's PutDataMapRequest: a DataMap to fill for a path, then turned
 * into the PutDataRequest that DataClient.putDataItem takes.
 */
public final class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.copy());
    }
}
