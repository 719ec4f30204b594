/*
 * Turns an alarm broadcast into a reminder. It reads the title and content extras, posts a
 * notification with id 4 that opens MainActivity with a measure-now extra, and sends the same text
 * to the watch data layer under "/both". On API 26 and later the "Measure Reminder" channel is
 * created once, at high importance. If posting throws SecurityException, the notification is
 * rebuilt without a vibration pattern and posted again.
 */
package com.garteno.heartrate.wearservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garteno.heartrate.R;
import com.garteno.heartrate.view.impl.MainActivity;

import shared.CompletionListener;
import shared.DataMapRequest;
import shared.DataPutRequest;
import shared.NotificationManagerSupport;
import shared.NotificationSupport;
import shared.ResultTask;
import shared.WearDataClient;
import shared.WearDataItem;
import shared.WearableApi;

public class AlarmReceiver extends android.content.BroadcastReceiver {
    /**
     * Set on each onReceive; showNotification reads it, so it must be called only after onReceive
     * has assigned it.
     */
    public Context context = null;
    public static final String TAG = com.garteno.heartrate.wearservice.AlarmReceiver.class.getSimpleName();

    public WearDataClient wearClient;
    public String title;
    public String content;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Assumes the intent carries extras; a missing key gives a null title or content.
        Bundle bundle = intent.getExtras();
        title = bundle.getString("title");
        content = bundle.getString("content");

        // The fixed id 4 means each new alarm replaces the previous reminder instead of stacking.
        showNotification(title, content, 4, true);

        // Assigned before sendToWear, which does nothing while the client is null.
        wearClient = WearableApi.getDataClient(context);
        sendToWear(title, content, "/both");
    }

    public final void showNotification(String title, String message, int notificationId, boolean dismissable) {

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.putExtra("EXTRA_ACTION_MEASURE_FROM_NOTIFICATION", "ACTION_MEASURE_NOW");
        int flags = 0;
        // FLAG_IMMUTABLE is added only above API 30; on API 30 and below the flags stay 0. Request
        // code 0 makes every reminder share one PendingIntent slot.
        if (Build.VERSION.SDK_INT > 30) flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, flags);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if it is missing. Android fixes a channel's vibration
            // and light settings once it exists, so editing them here does not change an installed
            // channel.
            if (manager.getNotificationChannel("Measure Reminder") == null) {
                final int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("Measure Reminder", "Measure Reminder", importance);
                channel.setLightColor(Color.YELLOW);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                manager.createNotificationChannel(channel);
            }
        }

        // The lights, vibration and sound set on the builder matter only below API 26; from API 26
        // on, the channel's settings apply.
        NotificationSupport.Builder builder = new NotificationSupport.Builder(context, "Measure Reminder")
                .setContentIntent(resultPendingIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker("Measure Reminder")
                .setStyle(new NotificationSupport.ExpandedTextStyle().bigText(message))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLights(Color.YELLOW, 500, 500)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        if (dismissable) {
            // Dismissing the notification sends this action, carrying the notification id, to a
            // service. FLAG_UPDATE_CURRENT with request code 0 replaces the extras each time.
            Intent remote = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
            remote.putExtra("notification-id", notificationId);
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT > 30) flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, remote, flags);
            builder.setDeleteIntent(pendingIntent);
        }

        try {
            NotificationManagerSupport.from(context).notify(notificationId, builder.build());
        } catch (SecurityException ex) {
            // retry without a vibration pattern
            builder = new NotificationSupport.Builder(context, "Measure Reminder")
                    .setContentIntent(resultPendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker("Measure Reminder")
                    .setStyle(new NotificationSupport.ExpandedTextStyle().bigText(message))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLights(Color.YELLOW, 500, 500)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            if (dismissable) {
                Intent remote = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
                remote.putExtra("notification-id", notificationId);
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT > 30) flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, remote, flags);
                builder.setDeleteIntent(pendingIntent);
            }

            // This second attempt is not guarded, so a further exception propagates out of
            // onReceive.
            NotificationManagerSupport.from(context).notify(notificationId, builder.build());
        }
    }

    public final void sendToWear(String title, String content, String path) {
        if (wearClient != null) {
            // The watch side reads the "content" and "title" keys from the data item at the given
            // path.
            DataMapRequest dataMapRequest = DataMapRequest.create(path);
            dataMapRequest.getDataMap().putString("content", content);
            dataMapRequest.getDataMap().putString("title", title);
            DataPutRequest request = dataMapRequest.asPutDataRequest();

            wearClient.putDataItem(request)
                    .addOnCompleteListener(new CompletionListener<WearDataItem>() {
                        @Override
                        public void onComplete(ResultTask<WearDataItem> task) {
                            // Success needs no action; only a failure is logged, as a warning with
                            // its exception.
                            if (task.isSuccessful()) {
                                com.garteno.heartrate.wearservice.AlarmReceiver.getTag();
                            } else {
                                Log.w(com.garteno.heartrate.wearservice.AlarmReceiver.getTag(), "Sending reminder to wear failed", task.getException());
                            }
                        }
                    });
        }
    }

    public static String getTag() {
        return TAG;
    }
}
