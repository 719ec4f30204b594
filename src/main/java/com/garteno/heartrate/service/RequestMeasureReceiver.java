/*
 * Broadcast receiver that, when triggered, schedules the next reminder through ReminderScheduler
 * and starts RequestMeasureService in the foreground, holding a WakeLockManager wake lock while it
 * does so.
 */
package com.garteno.heartrate.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import app.core.HeartRateRepository;
import app.core.ReminderScheduler;
import app.WakeLockManager;
import timber.log.Timber;

public class RequestMeasureReceiver extends BroadcastReceiver {

    public static final String TAG = "RequestMeasureReceiver";

    @Inject HeartRateRepository repository;

    @Override
    public void onReceive(Context context, Intent intent) {

        Timber.tag(TAG).d("Alarm fired to request measurement.");

        WakeLockManager.acquire(context);

        ReminderScheduler reminders = new ReminderScheduler(context);

        reminders.scheduleNext();

        reminders.start();

        Intent msgIntent = new Intent(context, RequestMeasureService.class);

        Timber.tag(TAG).d("Starting measure service.");

        // Android requires a service started this way to call startForeground soon, and
        // RequestMeasureService does so in its onCreate.
        context.startForegroundService(msgIntent);

        WakeLockManager.release();
    }
}
