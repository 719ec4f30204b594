/*
 * Handles a reminder alarm broadcast by posting a high-importance local notification and mirroring
 * its title and content to paired Wear devices through the Data Layer. onReceive stores the
 * Context in a field first, because showNotification reads it from there. It also sets
 * wearableClient before calling sendWearableNotification, which only logs an error when the client
 * is null. The fields hold values from the latest broadcast only.
 */
package com.garteno.heartrate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.BaseBundle;
import android.os.Build;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import timber.log.Timber;

public class AlarmReceiver extends BroadcastReceiver {

    public DataClient wearableClient;
    public String title, content;
    public Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        Timber.d("Receive reminder alarm");

        this.context = context;

        // Extract data included in the Intent
        BaseBundle bundle = intent.getExtras();
        // Extras are read with no null check, so the alarm intent must carry a bundle holding
        // title and content.
        title = bundle.getString("title");
        content = bundle.getString("content");

        // The 4 becomes the notification id inside showNotification, so each reminder replaces the
        // previous one instead of stacking.
        showNotification(title, content, 4, true);

        wearableClient = Wearable.getDataClient(context);
        // The item is written under the path /both, which receivers match on.
        sendWearableNotification(title, content, "/both");
    }

    public final void sendWearableNotification(String title, String text, String path) {

        if (wearableClient != null) {
            // The map carries the content and title strings under fixed keys. The completion
            // listener only logs the outcome, and nothing is retried on failure.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path);
            putDataMapRequest.getDataMap().putString("content",text);
            putDataMapRequest.getDataMap().putString("title",title);
            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            wearableClient.putDataItem(putDataRequest).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        Timber.d("Sync success");
                    } else {
                        Timber.d("Sync failed");
                    }
                }
            });
        } else {
            Timber.e("buildWearableOnlyNotification(): no Google API Client connection");
        }
    }

    public final void showNotification(String title, String text, int priority, boolean dismissable) {
        // Tapping the notification opens MainActivity as a launcher MAIN intent carrying
        // EXTRA_ACTION_MEASURE_FROM_NOTIFICATION set to ACTION_MEASURE_NOW.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("EXTRA_ACTION_MEASURE_FROM_NOTIFICATION", "ACTION_MEASURE_NOW");
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0);

        // Create or update.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String channelId = "Measure Reminder";

        int color = Color.YELLOW;

        // The user-visible name of the channel.
        CharSequence name = "Measure Reminder";

        // The channel is created only when missing. Once it exists, Android ignores later changes
        // to its importance, lights and vibration, so edits here do not reach devices that already
        // have the channel.
        NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
        if (mChannel == null) {
            mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setLightColor(color);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            // The pattern alternates off and on times in milliseconds: wait 1000, vibrate 1000,
            // wait 1000, vibrate 1000, wait 1000.
            mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationManager.createNotificationChannel(mChannel);
        }


        // On Android 8 and later the channel settings decide sound, vibration and importance. The
        // builder's lights, vibrate and priority calls take effect only on older releases.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                channelId)
                .setContentIntent(intent)  // provide pending intent
                .setContentTitle(title)
                .setContentText(text)
                .setChannelId(channelId)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(text))
                .setSmallIcon(R.mipmap.ic_launcher) // provide small icon for notification
                .setLights(color, 500, 500)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true);

        // When dismissable, swiping the notification away starts a service with the DISMISS
        // action, limited to this package. The intent carries the notification id as
        // notification-id.
        if (dismissable) {
            Intent broadcastIntent = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
            broadcastIntent.putExtra("notification-id", priority);
            broadcastIntent.setPackage(context.getPackageName());
            // With request code 0, FLAG_UPDATE_CURRENT makes the newest notification-id extra
            // overwrite the earlier one.
            PendingIntent actionIntent = PendingIntent.getService(context, 0,
                    broadcastIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(actionIntent);
        }

        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // priority doubles as the notification id, so posting again with an id already shown
            // updates that notification.
            notificationManagerCompat.notify(priority, builder.build());
        } catch (SecurityException e) {
            // Retry without a vibration pattern
            NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context,
                    channelId)
                    .setContentIntent(intent)  // provide pending intent
                    .setContentTitle(title)
                    .setContentText(text)
                    .setChannelId(channelId)
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(text))
                    .setSmallIcon(R.mipmap.ic_launcher) // provide small icon for notification
                    .setLights(color, 500, 500)
                    .setSound(RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true);

            // builder2 repeats every setting of the first builder except setVibrate, including
            // this delete intent.
            if (dismissable) {
                Intent broadcastIntent = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
                broadcastIntent.putExtra("notification-id", priority);
                broadcastIntent.setPackage(context.getPackageName());
                PendingIntent actionIntent = PendingIntent.getService(context, 0,
                        broadcastIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                builder2.setDeleteIntent(actionIntent);
            }

            // The retry is posted under the same id. A second SecurityException here is not caught
            // and leaves the method.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(priority, builder2.build());
        }
    }
}
