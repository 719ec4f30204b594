/*
 * Bridges Wearable messages and data items to local work: "/measureNow" and "/measureNowLive"
 * messages start or restart MeasureService, while changed data items at "/watch-only" or "/both"
 * post one local notification, id 2, from their "title" and "content" strings. A deleted "/both"
 * item cancels that notification. Dismissing a "/both" notification sends a service intent back to
 * onStartCommand, which connects the client built in onCreate. onConnected then queries the
 * "/both" items, and onResult deletes them and disconnects, so those steps run in that order on
 * the one shared client.
 */
package com.garteno.heartrate;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Iterator;

import app.WakeLockManager;
import lib.AppTracker;

public class NotificationUpdateService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    /**
     * Action of the delete intent; onStartCommand acts on it only when the "notification-id" extra
     * is 4, matching what showNotification puts.
     */
    private static final String DISMISS_SYNCHRONIZED_NOTIFICATION = "com.garteno.heartrate.synchronizednotifications.DISMISS";
    private static final String WEAR_NOTIFICATION_PATH = "/both";
    private static final String WEAR_WEARONLY_NOTIFICATION_PATH = "/watch-only";

    /**
     * Built in onCreate, connected only by the dismiss intent and disconnected again in onResult.
     */
    private GoogleApiClient apiClient;

    @Override
    public final void onResult(Result result) {
        // This callback is registered only by onConnected's getDataItems call, so the cast holds.
        DataItemBuffer dataItemBuffer = (DataItemBuffer) result;
        for (DataItem dataItem : dataItemBuffer) {
            Wearable.DataApi.deleteDataItems(this.apiClient, dataItem.getUri());
        }
        // The buffer must be released after iterating and before the client is disconnected.
        dataItemBuffer.release();
        this.apiClient.disconnect();
    }

    private boolean isServiceRunning(Class<?> cls) {
        // Integer.MAX_VALUE asks for every running service the system will report.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                // Whatever class is checked, a match that is neither started nor labelled for a
                // client stops MeasureService. True is still returned.
                if (!runningServiceInfo.started && runningServiceInfo.clientLabel == 0) {
                    stopService(new Intent(this, MeasureService.class));
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Other message paths are ignored after the superclass call.
        if (messageEvent.getPath().equals("/measureNow") || messageEvent.getPath().equals("/measureNowLive")) {
            // The wake lock is acquired for both measure paths, whether or not MeasureService is
            // already running.
            WakeLockManager.acquire(this);
            // The message path goes to MeasureService as the "type" extra.
            Intent intent = new Intent(this, MeasureService.class).putExtra("type", messageEvent.getPath());
            // A running MeasureService is stopped before the new start, so it is recreated with
            // the new "type" instead of being reused.
            if (isServiceRunning(MeasureService.class)) {
                stopService(intent);
                startService(intent);
                return;
            }
            startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared AppTracker is created once and then registered on every creation of this
        // service.
        if (AppTracker.instance == null) {
            AppTracker.instance = new AppTracker(this);
        }
        AppTracker.instance.register();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this).addApi(Wearable.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        // Building only sets up the client; connect happens later in onStartCommand.
        this.apiClient = builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent may be null, as when the system restarts the service, so it is checked before
        // reading the action.
        if (intent != null && DISMISS_SYNCHRONIZED_NOTIFICATION.equals(intent.getAction()) && intent.getIntExtra("notification-id", -1) == 4) {
            this.apiClient.connect();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onDataChanged(DataEventBuffer dataEventBuffer) {
        Iterator it = dataEventBuffer.iterator();
        while (it.hasNext()) {
            DataEvent dataEvent = (DataEvent) it.next();
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = dataEvent.getDataItem();
                if (dataItem == null) {
                    // A changed event without an item stops processing of the rest of the buffer.
                    throw new IllegalStateException("provided dataItem is null");
                }
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                String content = dataMap.getString("content");
                String title = dataMap.getString("title");
                // Paths must match exactly; "/watch-only" gives a notification without a delete
                // intent, "/both" one with it, and any other path is ignored.
                if (WEAR_WEARONLY_NOTIFICATION_PATH.equals(dataEvent.getDataItem().getUri().getPath())) {
                    showNotification(title, content, false);
                } else if (WEAR_NOTIFICATION_PATH.equals(dataEvent.getDataItem().getUri().getPath())) {
                    showNotification(title, content, true);
                }
            } else if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
                // Only "/both" deletions cancel, so a "/watch-only" notification stays until the
                // user clears it.
                if (WEAR_NOTIFICATION_PATH.equals(dataEvent.getDataItem().getUri().getPath())) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
                }
            }
        }
    }

    private void showNotification(String title, String content, boolean dismissible) {
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        // Lights blink 500 ms on and 500 ms off; the vibrate pattern alternates 1000 ms pauses and
        // 1000 ms vibrations.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentIntent(contentIntent).setContentTitle(title).setContentText(content).setSmallIcon(R.mipmap.ic_launcher).setLights(Color.YELLOW, 500, 500).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000}).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true);
        if (dismissible) {
            Intent intent = new Intent(DISMISS_SYNCHRONIZED_NOTIFICATION);
            intent.putExtra("notification-id", 4);
            intent.setPackage(getPackageName());
            // An existing matching PendingIntent takes this intent's extras.
            builder.setDeleteIntent(PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, builder.build());
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // No authority is set, so the query matches "/both" items from any node.
        Uri uri = new Uri.Builder().scheme("wear").path(WEAR_NOTIFICATION_PATH).build();
        // Results arrive in onResult, which deletes them.
        Wearable.DataApi.getDataItems(this.apiClient, uri).setResultCallback(this);
    }

    /**
     * Nothing is done; the client is left as it is.
     */
    @Override
    public final void onConnectionSuspended(int cause) {
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
