package com.garteno.heartrate.wearservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.garteno.heartrate.R;

import java.util.Iterator;

import lib.AsyncResult;
import lib.CompletionListener;
import lib.Injector;
import lib.NotificationManagerWrapper;
import lib.Notifications;
import lib.WearClients;
import lib.WearDataClient;
import lib.WearDataEvent;
import lib.WearDataEventBuffer;
import lib.WearDataListenerService;

/**
 * Keeps the "/both" wear data item and notification 4 in step. Dismissing the notification deletes
 * the item, and an event on the item cancels the notification.
 */
public class DismissListener extends WearDataListenerService {

    public static final String TAG = DismissListener.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Ensure we are a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // The id is also the channel name and the notification title. RequestMeasureService
            // uses the same id, so whichever service creates the channel first fixes its settings.
            String CHANNEL_ID = "Background Service";
            NotificationChannel notificationChannel = null;
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            }
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_MIN;
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            //Create new ongoing notification
            Notifications.Builder notificationBuilder = new Notifications.Builder(this, CHANNEL_ID)
                    .setContentTitle(CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOnlyAlertOnce(true);
            Notification notification1 = notificationBuilder.build();
            // Id 1606 differs from RequestMeasureService's 1607, so the two ongoing notifications
            // stay separate.
            startForeground(1606, notification1);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.garteno.heartrate.synchronizednotifications.DISMISS".equals(intent.getAction())) {
            int notificationId = intent.getIntExtra("notification-id", -1);
            // Only notification 4 triggers the delete. A missing extra reads as -1 and is ignored.
            if (notificationId == 4) {
                // remove resource in the watch and stop the service
                deleteWearData();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Deletes the "/both" items from the Android wear data layer.
     */
    public final void deleteWearData() {
        WearDataClient client = WearClients.getDataClient(this);
        Uri uri = new Uri.Builder().scheme("wear").path("/both").build();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder sb = new StringBuilder("Deleting Uri: ").append(uri.toString());
        }
        client.deleteDataItems(uri).addCompletionListener(new CompletionListener<Integer>() {
            @Override
            public void onComplete(AsyncResult<Integer> task) {
                if (!task.isSuccessful()) {
                    getTag();
                }
                // This runs whether or not the delete succeeded, so a failed delete is not retried
                // and the service still stops.
                stopAndFinish();
            }
        });
    }

    public void stopAndFinish() {
        // This matches the >= 26 check in onCreate, so stopForeground runs only when
        // startForeground ran.
        if (Build.VERSION.SDK_INT > 25) {
            //Remove the ongoing notification.
            stopForeground(true);
        }
        Injector.release();
        stopSelf();
    }

    @Override
    public void onDataChanged(WearDataEventBuffer dataEventBuffer) {
        for (Iterator iterator = dataEventBuffer.iterator(); iterator.hasNext();) {
            WearDataEvent event = (WearDataEvent) iterator.next();
            // Only type 2 events on path "/both" cancel notification 4. All other events in the
            // buffer are skipped.
            if (event.getType() == 2 && "/both".equals(event.getDataItem().getUri().getPath())) {
                NotificationManagerWrapper notificationManager = NotificationManagerWrapper.from(this);
                notificationManager.cancel(4);
            }
        }
    }
}
