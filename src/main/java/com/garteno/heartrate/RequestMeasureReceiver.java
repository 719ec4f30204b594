package com.garteno.heartrate;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import common.DependencyHolder;
import common.KioskModeManager;

// This class catches messages from the device to start new measuring service.
// Checks are made prior to starting service to prevent double instances of service.
public class RequestMeasureReceiver extends BroadcastReceiver {


    public static final String TAG = RequestMeasureReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Initialize dependencies
        DependencyHolder.init(context);

        int sdkInt = Build.VERSION.SDK_INT;

        KioskModeManager kioskModeManager = new KioskModeManager(context);
        kioskModeManager.start();
        kioskModeManager.release();

        // Manually check if service is running and kill if it is
        final Intent enabledIntent = new Intent(context, MeasureService.class);

        // From API 26 the service is started in the foreground with no running check.
        // MeasureService calls startForeground in onCreate to match.
        if (sdkInt > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(enabledIntent);
        }
        else {
            // Before starting the service, stop the service if it currently is running.
            if(isServiceRunning(MeasureService.class, context)) {

                // Stop currently running service
                context.stopService(enabledIntent);
            }
            // Any running instance was stopped just above, so this starts a fresh one.
            context.startService(enabledIntent);
        }
    }

    public final void stopMeasureService(Context context) {

        final Intent stopIntent = new Intent(context, MeasureService.class);
        context.stopService(stopIntent);
    }

    public final boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {

                // Service is hanging without attached client UI present. Kill it.
                if ((!service.started)&&(service.clientLabel==0)) {
                    // Stops an instance that is neither started nor bound with a client label.
                    // True is returned either way, so onReceive stops it again.
                    stopMeasureService(context);
                }
                return true;
            }
        }
        return false;
    }
}
