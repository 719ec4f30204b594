package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Stand-in for the Wearable API's DataApi, the data items through the older GoogleApiClient
 * (Wearable.DataApi; see Wearable).
 */
public interface DataApi {
    PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri);

    void deleteDataItems(GoogleApiClient client, Uri uri);
}
