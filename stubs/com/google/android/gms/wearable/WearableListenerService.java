package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Wearable API's WearableListenerService. The link (see Wearable) hands an event
 * to a listener service by starting it with an intent that names the event; onStartCommand then
 * calls onMessageReceived or onDataChanged. A subclass that overrides onStartCommand calls super.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Object event = intent == null ? null : Wearable.takeEvent(intent);
        if (event instanceof MessageEvent) {
            onMessageReceived((MessageEvent) event);
        } else if (event instanceof DataEventBuffer) {
            onDataChanged((DataEventBuffer) event);
        }
        return START_NOT_STICKY;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }
}
