/*
 * Keeps a dismissed notification in step with other devices. A DISMISS start command for
 * notification id 4 connects the wearable client. Once it is connected, the data items at path
 * /both are deleted, and the client is disconnected when the delete result arrives. Independently,
 * any deletion event for /both cancels local notification 4.
 */
package com.garteno.heartrateplus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import shared.ApiClient;
import shared.ApiResult;
import shared.GoogleApiHelper;
import shared.NotificationHelper;
import shared.ResultListener;
import shared.WearDataApi;
import shared.WearDataEvent;
import shared.WearDataEventBuffer;
import shared.WearableApi;
import shared.WearableEventService;

public class DismissListener extends WearableEventService implements GoogleApiHelper.ConnectionListener,
        GoogleApiHelper.ConnectionFailedListener, ResultListener {
  private ApiClient client;

  /**
   * The client is only built here; it is connected solely by onStartCommand, so onConnected runs
   * only after a dismiss request.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Builds a client for the wearable API with this service as its listener.
    GoogleApiHelper.ClientBuilder clientBuilder = new GoogleApiHelper.ClientBuilder(this).addApi(WearableApi.API);

    if (this == null) {
      throw new NullPointerException(String.valueOf("Listener must not be null"));
    }
    clientBuilder.callbacks.add(this);
    if (this == null) {
      throw new NullPointerException(String.valueOf("Listener must not be null"));
    }
    clientBuilder.failedListeners.add(this);
    client = clientBuilder.build();
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    Uri.Builder builder = new Uri.Builder();
    // The path /both must match the one checked in onDataChanged, or deletions would not cancel
    // the notification.
    Uri uri = builder.scheme("wear")
            .path("/both")
            .build();

    // The result callback is this service, so onResult runs when the delete finishes.
    WearableApi.DataApi.deleteDataItems(client, uri).setResultCallback(this);
  }

  @Override
  public void onConnectionSuspended(int cause) {
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
  }

  @Override
  public void onResult(ApiResult result) {
    ((WearDataApi.DeleteResult) result).getStatus();

    // once the delete has completed, we can disconnect our client
    client.disconnect();
  }

  @Override
  public final void onDataChanged(final WearDataEventBuffer dataEvents) {
    // Type 2 events at path /both cancel notification 4; other events and paths are ignored.
    for (final WearDataEvent event : dataEvents) {
      // 2: data item deleted
      if (event.getType() == 2 &&
              "/both".equals(event.getDataItem().getUri().getPath())) {
        NotificationHelper.from(this)
                .cancel(4);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only the DISMISS action with notification-id 4 connects the client; every intent is still
    // passed to the superclass unchanged.
    if (intent != null &&
            "com.garteno.heartrate.synchronizednotifications.DISMISS".equals(intent.getAction()) &&
            intent.getIntExtra("notification-id", -1) == 4) {
      // connect the client; once connected the data item is deleted so the
      // dismissal gets synched across the other devices
      client.connect();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
