package com.garteno.heartrate.wearservice;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import o.AppInjector;
import o.AppModule;
import o.Injected;
import o.PrefManager;
import o.ReminderReceiver;

/**
 * Schedules the auto-update alarm and the daily reminder. Request code 183001 identifies the
 * auto-update PendingIntent and 183000 the reminder one; every lookup must reuse the same code and
 * receiver.
 */
public class AlarmHelper {
    public Context context;

    @Injected
    public PrefManager prefManager;
    public AlarmHelper (Context context){
        this.context = context;
        // The field has no initializer, so it is always null here and injection always runs in the
        // constructor.
        if(prefManager == null){
            Application application = (Application) this.context.getApplicationContext();
            AppInjector.Builder builder = AppInjector.builder();
            builder.appModule = new AppModule(application);
            builder.build().inject(this);
        }
    }

    public final void scheduleAutoUpdate() {
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The interval is stored as a string in minutes, and "-1" means disabled. A non-numeric
        // value makes parseLong throw NumberFormatException.
        long minutes = Long.parseLong(prefManager.preferences.sharedPreferences.getString(
                "auto_update_interval", "-1"));
        if(minutes != -1) {
            // An existing PendingIntent counts as already scheduled, so the method returns without
            // setting a second alarm.
            if(isAutoUpdateScheduled())
                return;

            Intent intent = new Intent(context, RequestMeasureReceiver.class);

            final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                    183001, intent, 0);

            Calendar calendar = Calendar.getInstance();
            // minutes is a long, so the product is computed in long. For example, 15 minutes gives
            // 900000 ms.
            long interval = 1000 * minutes * 60;

            // Only below API 19 does this repeat. The setExact and setAlarmClock branches fire
            // once.
            if (Build.VERSION.SDK_INT < 19)
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + interval, interval, pIntent);
            else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23)
                alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis() + interval, pIntent);
            if (Build.VERSION.SDK_INT >= 23)
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis() + interval, pIntent), pIntent);
        } else {
            cancelAutoUpdate();
        }
    }

    public final void cancelAutoUpdate() {
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, RequestMeasureReceiver.class);

        final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                183001, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent itself is cancelled as well, so the FLAG_NO_CREATE lookup returns null
        // afterwards and scheduling can happen again.
        alarmManager.cancel(pIntent);
        pIntent.cancel();
    }

    private boolean isAutoUpdateScheduled() {
        Intent intent = new Intent(context, RequestMeasureReceiver.class);

        final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                183001, intent, PendingIntent.FLAG_NO_CREATE);

        return pIntent != null;
    }

    /**
     * Only the hour and minute of time are used; its date is ignored.
     */
    public final void scheduleReminder(long time){
        if(isReminderScheduled())
            return;

        Calendar localTime = Calendar.getInstance();
        localTime.setTimeInMillis(time);

        int hour = localTime.get(Calendar.HOUR_OF_DAY);
        int minute = localTime.get(Calendar.MINUTE);

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("title", context.getString(R.string.app_name));
        intent.putExtra("content", context.getString(R.string.reminder_content));

        Calendar calendar = Calendar.getInstance();
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);

        // Reminder time already passed today: start tomorrow
        if(currentHour > hour || (currentHour == hour && currentMinutes >= minute))
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Milliseconds are left as they are.
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 183000, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

    private boolean isReminderScheduled(){
        Intent intent = new Intent(context, ReminderReceiver.class);

        final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                183000, intent, PendingIntent.FLAG_NO_CREATE);

        return pIntent != null;
    }

    private void rescheduleAlarms() {
        long minutes = Long.parseLong(prefManager.preferences.sharedPreferences.getString("auto_update_interval", "-1"));

        if(minutes != -1) {
            scheduleAutoUpdate();
        }

        if (Boolean.valueOf(prefManager.preferences.sharedPreferences.getBoolean("reminder", false))) {
            // -1 means no reminder time was stored.
            Long reminderTime = Long.valueOf(prefManager.preferences.sharedPreferences.getLong("reminder_time", -1));
            if(reminderTime != -1) {
                scheduleReminder(reminderTime);
            }
        }
    }

    public final void restoreAlarms() {
        if(prefManager == null){
            Application application = (Application) context.getApplicationContext();
            AppInjector.Builder builder = AppInjector.builder();
            builder.appModule = new AppModule(application);
            builder.build().inject(this);
        }

        // The new instance injects its own prefManager in its constructor.
        AlarmHelper ah = new AlarmHelper(context);
        ah.rescheduleAlarms();
    }
}
