package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Wearable API's DataClient: puts and deletes data items of the link, as the
 * device it was made for (see Wearable).
 */
public class DataClient {
    private final Wearable.Device device;

    DataClient(Wearable.Device device) {
        this.device = device;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Wearable.putDataItem(device, request);
    }

    /**
     * Deletes the items at the uri's path: those of the uri's node, or of every node when the uri
     * names none (wear:/path). The task answers how many were deleted.
     */
    public Task<Integer> deleteDataItems(Uri uri) {
        return Wearable.deleteDataItems(uri);
    }
}
