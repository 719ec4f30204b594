/*
 * Asks every connected watch node to take a measurement by sending it a "/measureNow" message with
 * no payload. onCreate sets up the Injector scope and, on API 26 and up, a foreground
 * notification. onHandleIntent runs on the IntentService worker thread and looks up connected
 * nodes asynchronously. It then blocks on a latch until the lookup's callback has sent the
 * messages and called finishService. finishService undoes the foreground state and the Injector
 * scope, then stops the service.
 */
package com.garteno.heartrate.wearservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garteno.heartrate.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import android.util.Log;

import lib.AsyncResult;
import lib.CompletionListener;
import lib.Injector;
import lib.Notifications;
import lib.WearClients;
import lib.WearMessageClient;
import lib.WearNode;
import lib.WearNodeClient;

public class RequestMeasureService extends IntentService {
    public static final String TAG = RequestMeasureService.class.getSimpleName();

    public RequestMeasureService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialized here and released in finishService, so the injection scope spans the whole
        // handling of the intent.
        Injector.init(this);

        //Ensure we are a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "Background Service";
            NotificationChannel notificationChannel = null;
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            }
            // Uses the same "Background Service" channel id as DismissListener, so whichever
            // service runs first creates the channel.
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
            // Id 1607 keeps this notification separate from the 1606 used by DismissListener.
            startForeground(1607, notification1);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        //Wear Api
        final WearNodeClient capabilityClient = WearClients.getNodeClient(this);
        final WearMessageClient measureClient = WearClients.getMessageClient(this);
        // A count of one: the callback counts it down once, after finishService, which releases
        // the waiting worker thread.
        final CountDownLatch done = new CountDownLatch(1);

        // finishService is called from this callback on success and on failure. The release and
        // stop therefore wait until the node lookup completes, and onHandleIntent blocks until then.
        capabilityClient.getConnectedNodes().addCompletionListener(new CompletionListener<List<WearNode>>() {
            @Override
            public void onComplete(AsyncResult<List<WearNode>> request) {
                if (request.isSuccessful()) {
                    for (WearNode node : request.getResult()) {
                        //Request measurement
                        AsyncResult<Integer> messageRequest = measureClient.sendMessage(node.getId(), "/measureNow", null);
                        messageRequest.addCompletionListener(new CompletionListener<Integer>() {
                            @Override
                            public void onComplete(AsyncResult<Integer> sendRequest) {
                                if (!sendRequest.isSuccessful()) {
                                    Log.w(TAG, new StringBuilder().append("Request Open wear app failed to send message to watch: ")
                                            .append(sendRequest.getException()).toString());
                                }
                            }
                        });
                    }
                } else {
                    // A failed node lookup sends nothing but still falls through to finishService
                    // below.
                    Log.w(TAG, new StringBuilder().append("Failed CapabilityApi: ").append(request.getException()).toString());
                }
                //Finished, release temporary resources.
                finishService();
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting, so finishService then runs
            // later from the callback.
            Thread.currentThread().interrupt();
        }
    }

    public void finishService() {
        // The >25 check matches the >=26 check in onCreate, so stopForeground runs only when
        // startForeground did.
        if (Build.VERSION.SDK_INT > 25) {
            //Remove the ongoing notification.
            stopForeground(true);
        }
        // Pairs with Injector.init in onCreate.
        Injector.release();
        stopSelf();
    }
}
