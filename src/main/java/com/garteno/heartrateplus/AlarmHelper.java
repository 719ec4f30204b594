/*
 * Schedules two alarms from stored settings. The first is a measurement broadcast to
 * MeasureAlarmReceiver every reminderInterval minutes, with request code 183001. The second is a
 * daily reminder broadcast for ReminderNotificationService, with request code 183000. Each
 * scheduler first cancels any alarm matching its PendingIntent, so calling it again replaces the
 * alarm rather than adding a second one. On boot-type broadcasts, onReceive reloads AppSettings
 * and calls both schedulers again, because system alarms are cleared by a reboot.
 */
package com.garteno.heartrateplus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import shared.AppSettings;
import shared.MeasureAlarmReceiver;
import shared.ReminderNotificationService;

/**
 * Acts as the receiver for the boot broadcasts handled in onReceive, and also exposes static
 * helpers that any code holding a Context can call.
 */
public class AlarmHelper extends BroadcastReceiver {

	/**
	 * Reloads AppSettings itself, so callers need not load first. A reminderInterval of -1 cancels
	 * the measurement alarm, and any other value schedules it again from now.
	 */
	public static void startMeasurementAlarm(Context context) {

        AppSettings.load(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // interval in minutes, -1 when measuring is off
        long reminderInterval = AppSettings.reminderInterval;

        int REQUEST_CODE = 183001;
        int FLAGS = 0;

        Intent broadcastIntent = new Intent(context, MeasureAlarmReceiver.class);
        // Built before the branch so the else path can cancel with an equal intent. Alarms match
        // by target component and request code, so 183001 must stay identical wherever this alarm
        // is set or cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, broadcastIntent, FLAGS);

        if (reminderInterval != -1) {
            Calendar cal = Calendar.getInstance();
            // Converts minutes to milliseconds: a reminderInterval of 15 gives 60 * 1000 * 15 =
            // 900000 ms, and the first firing comes that long after now.
            long interval = 60 * 1000 * reminderInterval;
            long firstRepetition = cal.getTimeInMillis() + interval;

            // If there is already an alarm for this kind of intent then cancel it
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            broadcastIntent = new Intent(context, MeasureAlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, broadcastIntent, FLAGS);
            // Clears the earlier alarm so that rescheduling leaves only one pending measurement
            // alarm.
            am.cancel(pendingIntent);

            // Only this pre-KitKat branch repeats on its own; setExact and setAlarmClock below
            // each fire once at firstRepetition.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.setRepeating(AlarmManager.RTC, firstRepetition, interval, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC, firstRepetition, pendingIntent);
            }

            // From M upward the alarm is registered as an alarm clock, using the same
            // PendingIntent as its show intent; together the version checks cover every API level
            // exactly once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(firstRepetition, pendingIntent);
                alarmManager.setAlarmClock(info, pendingIntent);
            }
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Keeps only the hour and minute of time, dropping its date and seconds, and schedules a daily
     * broadcast at that clock time. It starts today if that time is still ahead, otherwise
     * tomorrow. cancelReminder runs first, which also removes every notification the app is
     * showing.
     */
    public static void scheduleReminder(long time, Context context) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int reminderHour = cal.get(Calendar.HOUR_OF_DAY);
        int reminderMins = cal.get(Calendar.MINUTE);

        cancelReminder(context);

        Intent reminderIntent = new Intent(context, ReminderNotificationService.class);
        reminderIntent.putExtra("title", context.getString(R.string.reminder));
        reminderIntent.putExtra("text", context.getString(R.string.time_to_measure));

        Calendar calendar = Calendar.getInstance();

        int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int nowMins = Calendar.getInstance().get(Calendar.MINUTE);

        // Example: with a reminder at 07:30 and now 09:00, the first alarm is tomorrow 07:30; now
        // 07:29 gives today 07:30; now exactly 07:30 also moves to tomorrow because of the >=
        // check.
        if (nowHour > reminderHour || (nowHour == reminderHour && nowMins >= reminderMins)) {
            // now is later than alarm time, skip to next day
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, reminderHour);
        calendar.set(Calendar.MINUTE, reminderMins);
        // Seconds are zeroed, but milliseconds keep the value taken from the current time.
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;

        // RTC is not a wakeup type, so a sleeping device gets the broadcast when it next wakes.
        // FLAG_UPDATE_CURRENT refreshes the title and text extras on an existing PendingIntent
        // with code 183000.
        alarm.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context, 183000, reminderIntent, FLAGS));

    }

    /**
     * Cancels all of the app's notifications, not only the reminder. It then matches the alarm by
     * request code 183000 and the same target component; FLAG_CANCEL_CURRENT also invalidates any
     * existing PendingIntent for it.
     */
    public static void cancelReminder(Context context) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        Intent reminderIntent = new Intent(context, ReminderNotificationService.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 183000, reminderIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Accepts the standard boot action and two quick-boot variants; any other action does
        // nothing.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") ||
                intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWERON")) {

            AppSettings.load(context);

            long reminderInterval = AppSettings.reminderInterval;

            // startMeasurementAlarm reloads settings itself; this check only skips a call that
            // would just cancel.
            if (reminderInterval != -1) {
                // schedule the measurement alarm
                startMeasurementAlarm(context);
            }

            boolean reminderEnabled = AppSettings.reminderEnabled;

            if (reminderEnabled) {
                // reminder_time holds epoch milliseconds, and -1 means it was never set; only its
                // hour and minute are used.
                long reminderTime = AppSettings.preferences.getLong("reminder_time", -1);
                if (reminderTime != -1) {
                    // schedule reminder to take a measurement
                    scheduleReminder(reminderTime, context);
                }
            }

        }

    }

}
