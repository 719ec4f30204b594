package com.google.android.gms.wearable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.android.internal.os.IResultReceiver;

/**
 * Stand-in for the watch's companion app on the phone, a host that is not rebuilt: it takes the
 * REMOTE_INTENT that an app broadcasts to open an activity on a watch, and answers the intent's
 * result receiver: success (0) when the watch's node is connected on the link (see Wearable),
 * failure (1) when it is not. The activity itself (the watch's store page) is the watch's and is not
 * opened. The link installs it on the phone the first time a client is made.
 */
public final class CompanionHost extends BroadcastReceiver {
    private static Context installedIn;

    static synchronized void install(Context context) {
        if (installedIn != context) {
            installedIn = context;
            context.registerReceiver(new CompanionHost(),
                    new IntentFilter("com.google.android.wearable.intent.action.REMOTE_INTENT"), Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ResultReceiver result = intent.getParcelableExtra("com.google.android.wearable.intent.extra.RESULT_RECEIVER");
        String nodeId = intent.getStringExtra("com.google.android.wearable.intent.extra.NODE_ID");
        boolean connected = Wearable.connectedDevice(Wearable.deviceOf(context), nodeId) != null;
        if (result == null) {
            return;
        }
        // The answer goes through the receiver's binder to the sender's receiver, as Android's
        // ResultReceiver.send does (Robolectric's send stays in the copy that the intent carries).
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        try {
            IResultReceiver.Stub.asInterface(parcel.readStrongBinder()).send(connected ? 0 : 1, null);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            parcel.recycle();
        }
    }
}
