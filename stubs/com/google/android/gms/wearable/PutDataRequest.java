package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API's PutDataRequest: a path and a copy of the DataMap to put there
 * (see PutDataMapRequest and DataClient.putDataItem).
 */
public final class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
