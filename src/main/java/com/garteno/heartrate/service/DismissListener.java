/*
 * Runs as a Wear data-layer listener service that ties a notification on this device to the
 * "/both" data item. A DISMISS intent carrying notification id 4 deletes the "/both" items. Once
 * that deletion task completes, the service leaves the foreground, releases WakeLockManager and
 * stops. In the other direction, onDataChanged cancels local notification 4 whenever a "/both"
 * item is reported deleted, so a dismissal on either side clears both. On Android O and later,
 * onCreate posts a minimal ongoing notification so the service runs in the foreground, and
 * stopAndFinish later removes it.
 */
package com.garteno.heartrate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garteno.heartrate.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Iterator;

import app.WakeLockManager;

public class DismissListener extends WearableListenerService {

    public static final String TAG = DismissListener.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Ensure we are a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The manager may be null, so both the channel lookup and the channel creation are
            // guarded; when it is null, a fresh channel object is built but not registered.
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "Background Service";
            NotificationChannel notificationChannel = null;
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            }
            // The channel is created only the first time; later instances reuse the existing
            // "Background Service" channel, which RequestMeasureService also uses under the same
            // id.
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
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOnlyAlertOnce(true);
            Notification notification1 = notificationBuilder.build();
            // Id 1606 identifies this foreground notification, and stopForeground(true) in
            // stopAndFinish removes it again.
            startForeground(1606, notification1);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, goes straight to the superclass without touching the
        // data layer.
        if (intent != null && "com.garteno.heartrate.synchronizednotifications.DISMISS".equals(intent.getAction())) {
            // A missing extra yields -1, which fails the check below; only id 4, the same id that
            // onDataChanged cancels, triggers the deletion.
            int notificationId = intent.getIntExtra("notification-id", -1);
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
        DataClient client = Wearable.getDataClient(this);
        Uri uri = new Uri.Builder().scheme("wear").path("/both").build();
        // The listener runs whether the deletion succeeded or failed, so the service shuts down
        // once the task finishes, and a failure is not reported.
        client.deleteDataItems(uri).addOnCompleteListener(new OnCompleteListener<Integer>() {
            @Override
            public void onComplete(Task<Integer> task) {
                stopAndFinish();
            }
        });
    }

    public void stopAndFinish() {
        // This matches the Android O check in onCreate, so stopForeground runs only when
        // startForeground ran.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            //Remove the ongoing notification.
            stopForeground(true);
        }
        WakeLockManager.release();
        stopSelf();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (Iterator iterator = dataEventBuffer.iterator(); iterator.hasNext();) {
            DataEvent event = (DataEvent) iterator.next();
            // Only deletions on path "/both" cancel notification 4. All other events in the
            // buffer are skipped.
            if (event.getType() == DataEvent.TYPE_DELETED && "/both".equals(event.getDataItem().getUri().getPath())) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(4);
            }
        }
    }
}
