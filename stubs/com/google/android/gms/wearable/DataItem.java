package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for the Wearable API's DataItem: a data item of the link, at wear://node-id/path (see
 * Wearable). Its content is read through DataMapItem.
 */
public final class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
