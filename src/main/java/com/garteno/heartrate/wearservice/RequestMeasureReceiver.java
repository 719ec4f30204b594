/*
 * Handles a broadcast by briefly waking the screen and then launching RequestMeasureService,
 * choosing how to start it by API level. Injector is set up at the start of onReceive and released
 * at its end, so injected helpers are valid only during that call.
 */
package com.garteno.heartrate.wearservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lib.Injected;
import lib.Injector;
import lib.MeasureRequestor;
import lib.ScreenWaker;

public class RequestMeasureReceiver extends BroadcastReceiver {
    public static final String TAG = RequestMeasureReceiver.class.getSimpleName();

    @Injected
    public MeasureRequestor measureRequestor;

    @Override
    public void onReceive(Context context, Intent intent) {
        Injector.init(context);

        //Wake phone screen
        if (Build.VERSION.SDK_INT >= 19) {
            ScreenWaker wakeLock = new ScreenWaker(context);
            wakeLock.acquire();
            wakeLock.release();
        }

        Intent notificationServiceIntent = new Intent(context, RequestMeasureService.class);
        // Above API 25 (for example 26), the service must call startForeground soon after it
        // starts, which RequestMeasureService does in onCreate for 26 and up; older levels restart
        // the service if it is already running.
        if (Build.VERSION.SDK_INT > 25) {
            context.startForegroundService(notificationServiceIntent);
        } else if (!isServiceRunning(RequestMeasureService.class, context)) {
            context.startService(notificationServiceIntent);
        } else {
            stopMeasureService(context);
            context.startService(notificationServiceIntent);
        }

        //Finished, release temporary resources.
        Injector.release();
    }

    public final void stopMeasureService(Context context) {
        Intent intent = new Intent(context, RequestMeasureService.class);
        context.stopService(intent);
    }

    public final boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals (service.service.getClassName())) {
                // A matching service that is neither started nor bound by a client is stopped
                // here, yet the method still reports it as running, so onReceive stops it again
                // before restarting it.
                if(!service.started && service.clientLabel == 0) {
                    stopMeasureService(context);
                }
                return true;
            }
        }
        return false;
    }
}
