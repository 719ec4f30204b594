/*
 * IntentService that asks every connected wearable node to take a measurement. onCreate takes a
 * wake lock and promotes the service to the foreground with a minimal notification. onHandleIntent
 * looks up the connected nodes and sends the "/measureNow" path to each one with no payload. It
 * then blocks its worker thread on a latch until the lookup callback has run finishMeasurement,
 * which removes the notification, releases the wake lock and stops the service.
 */
package com.garteno.heartrate.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.garteno.heartrate.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.WakeLockManager;
import timber.log.Timber;

/**
 * Foreground service that asks the watch to start a measurement.
 */
public class RequestMeasureService extends IntentService {

    public static final String TAG = "RequestMeasureService";

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public RequestMeasureService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Matched by WakeLockManager.release in finishMeasurement, which the node lookup callback
        // calls.
        WakeLockManager.acquire(this);

        //Foreground support
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel mChannel = null;
        if(mgr != null) {
            mChannel = mgr.getNotificationChannel("Background Service");
        }

        // The channel is created only once, and later starts reuse the existing one. If the
        // NotificationManager is unavailable, no channel is created, but the notification is still
        // built with the same channel id.
        if (mChannel == null && mgr != null) {
            mChannel = new NotificationChannel("Background Service", "Background Service", NotificationManager.IMPORTANCE_MIN);
            // Configure the notification channel.
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mgr.createNotificationChannel(mChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, "Background Service")
                .setContentTitle("Background Service")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(-2)
                .setOnlyAlertOnce(true).build();

        // Called in onCreate so the service meets the foreground requirement of
        // startForegroundService; stopForeground(true) in finishMeasurement removes this
        // notification again.
        startForeground(1607, notification);


        Timber.i("Starting RequestMeasureService to the watch.");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Timber.i("RequestMeasureService starting a request to the watch.");

        final NodeClient nodeClient = Wearable.getNodeClient(this);
        final MessageClient messageClient = Wearable.getMessageClient(this);
        // The latch has one count, released by the lookup callback. Play services Task listeners
        // added without an executor run on the main thread, so this worker thread can wait without
        // blocking them.
        final CountDownLatch done = new CountDownLatch(1);

        // The node lookup is asynchronous. finishMeasurement runs once inside the callback,
        // whether the lookup succeeds or fails, and onHandleIntent waits until then.
        nodeClient.getConnectedNodes().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        List<Node> nodes = (List<Node>) task.getResult();
                        // Each node gets its own asynchronous sendMessage. An empty node list
                        // sends nothing and goes straight to finishMeasurement.
                        for (Node node : nodes) {

                            // ask the watch to measure now
                            Task messageTask = messageClient.sendMessage(node.getId(), "/measureNow", null);

                            messageTask.addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task sendTask) {
                                    if (!sendTask.isSuccessful()) {
                                        Timber.w("Request Open wear app failed to send message to watch: %s", sendTask.getException());
                                    }
                                }
                            });
                        }
                    } else {
                        Timber.i("Failed CapabilityApi: %s",
                                task.getException());
                    }

                    // Runs right after the sends are queued, without waiting for their completion
                    // listeners.
                    finishMeasurement();
                    done.countDown();
                }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further; finishMeasurement
            // still runs when the callback arrives.
            Thread.currentThread().interrupt();
        }
    }

    public void finishMeasurement(){
        stopForeground(true);
        WakeLockManager.release();
        stopSelf();
    }
}
