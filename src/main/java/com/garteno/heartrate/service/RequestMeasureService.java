package com.garteno.heartrate.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.garteno.heartrate.R;

import java.util.List;

import app.core.Logger2;
import app.WakeLockManager;
import app.core.WearNode;
import app.core.f00;
import app.core.i40;
import app.core.n01;
import app.core.n50;
import app.core.o40;
import app.core.sc1;

/**
 * Foreground service that asks the watch to start a measurement.
 */
public class RequestMeasureService extends IntentService {

    public static final String TAG = "RequestMeasureService";

    public RequestMeasureService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Released in finishMeasurement, once the node lookup callback has run.
        WakeLockManager.acquire(this);

        //Foreground support
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel mChannel = null;
        if(mgr != null) {
            mChannel = mgr.getNotificationChannel("Background Service");
        }

        // An existing channel is reused. It is created only when missing. With no
        // NotificationManager, no channel is made, but the notification is still built.
        if (mChannel == null && mgr != null) {
            mChannel = new NotificationChannel("Background Service", "Background Service", NotificationManager.IMPORTANCE_MIN);
            // Configure the notification channel.
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mgr.createNotificationChannel(mChannel);
        }

        Notification notification = new o40.u559(this, "Background Service")
                .ᐝ("Background Service")
                .ॱᐝ(R.mipmap.ic_launcher)
                .ˏ(true)
                .ॱˎ(-2)
                .ॱˋ(true).ˊ();

        // A service started with startForegroundService must call startForeground soon after
        // starting, or the platform stops the app.
        startForeground(1607, notification);


        Logger2.info("Starting RequestMeasureService to the watch.");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger2.info("RequestMeasureService starting a request to the watch.");

        final i40 nodeClient = sc1.ᐝ(this);
        final f00 messageClient = sc1.ˏ(this);

        // The node lookup is asynchronous. finishMeasurement runs once inside the callback,
        // whether the lookup succeeds or fails.
        nodeClient.ʽॱ().ˎ(new n50() {
            @Override
            public void ॱ(n01 task) {
                    if (task.ॱˎ()) {
                        List<WearNode> nodes = (List<WearNode>) task.ͺ();
                        // Each node gets its own message. A failure for one node is only logged
                        // and does not stop the others.
                        for (WearNode node : nodes) {

                            // ask the watch to measure now
                            n01 messageTask = messageClient.ʾ(node.getId(), "/measureNow", null);

                            if (!messageTask.ॱˎ()) {
                                Logger2.warning("Request Open wear app failed to send message to watch: %s", messageTask.ˏॱ());
                            }
                        }
                    } else {
                        Logger2.info("Failed CapabilityApi: %s",
                                task.ˏॱ());
                    }

                    finishMeasurement();
                }
        });
    }

    /**
     * Undoes onCreate: removes the notification, releases the wake lock and stops the service.
     */
    public void finishMeasurement(){
        stopForeground(true);
        WakeLockManager.release();
        stopSelf();
    }
}
