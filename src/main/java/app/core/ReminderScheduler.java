/*
 * Schedules two separate alarms through AlarmManager from stored preferences. The first is a
 * one-shot broadcast to RequestMeasureReceiver, set auto_update_interval minutes ahead. The second
 * is a daily broadcast to AlarmReceiver at a stored time of day. Each alarm is identified by its
 * own request code, 183001 for measurements and 183000 for the reminder, and the schedule, lookup
 * and cancel methods must use the same code and receiver so the system matches their
 * PendingIntents. Both schedule methods return early when a matching PendingIntent exists, so
 * changing a time needs a cancel first; start rebuilds both from preferences.
 */
package app.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garteno.heartrate.R;
import com.garteno.heartrate.service.AlarmReceiver;
import com.garteno.heartrate.service.RequestMeasureReceiver;

import java.util.Calendar;

public class ReminderScheduler {
    public Context context;

    /**
     * Source of the auto_update_interval, reminder and reminder_time settings read below.
     */
    public KeyValueStore prefManager;
    public ReminderScheduler (Context context){
        this.context = context;
        prefManager = new KeyValueStore(context);
    }

    public final void scheduleNext() {
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The interval is stored as a string of minutes, and -1, also the default for a missing
        // key, means automatic updates are off; a non-numeric value makes parseLong throw
        // NumberFormatException.
        long minutes = Long.parseLong(prefManager.preferences.getString(
                "auto_update_interval", "-1"));
        if(minutes != -1) {
            // An existing PendingIntent counts as already scheduled, so the method returns without
            // setting a second alarm. The PendingIntent is one-shot, so once the alarm has fired it
            // is gone and the next alarm can be set.
            if(isAutoUpdateScheduled())
                return;

            Intent intent = new Intent(context, RequestMeasureReceiver.class);

            final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                    183001, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            // Minutes to milliseconds: 15 minutes gives 1000 * 15 * 60 = 900000 ms, so the alarm
            // fires 15 minutes from now.
            long interval = 1000 * minutes * 60;

            // Below KitKat a repeating alarm is set, from KitKat up to M an exact single alarm,
            // and from M an alarm clock. The version ranges do not overlap, so exactly one call
            // runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + interval, interval, pIntent);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis() + interval, pIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis() + interval, pIntent), pIntent);
        } else {
            // An interval of -1 removes any pending measurement alarm.
            cancelAutoUpdate();
        }
    }

    public final void cancelAutoUpdate() {
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, RequestMeasureReceiver.class);

        // FLAG_UPDATE_CURRENT yields the existing PendingIntent if one is present. Both
        // AlarmManager.cancel and PendingIntent.cancel then void it, so isAutoUpdateScheduled
        // reports false afterwards.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                183001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pIntent);
        pIntent.cancel();
    }

    private boolean isAutoUpdateScheduled() {
        Intent intent = new Intent(context, RequestMeasureReceiver.class);

        final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                183001, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this lookup never
        // creates one.
        return pIntent != null;
    }

    /**
     * Only the hour and minute of time are used; its date is ignored.
     */
    public final void schedule(long time){
        if(isReminderScheduled())
            return;

        Calendar localTime = Calendar.getInstance();
        localTime.setTimeInMillis(time);

        int hour = localTime.get(Calendar.HOUR_OF_DAY);
        int minute = localTime.get(Calendar.MINUTE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", context.getString(R.string.app_name));
        intent.putExtra("content", context.getString(R.string.reminder_content));

        // Example: for a reminder at 08:30 and a current time of 09:10, currentHour 9 > 8, so the
        // first alarm is tomorrow at 08:30:00; at 08:29 it would be today.
        Calendar calendar = Calendar.getInstance();
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);

        // Reminder time already passed today: start tomorrow
        if(currentHour > hour || (currentHour == hour && currentMinutes >= minute))
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Milliseconds keep whatever value getInstance gave them.
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 183000, intent, PendingIntent.FLAG_IMMUTABLE);
        // Repeats every INTERVAL_DAY from the first trigger; RTC does not wake a sleeping device.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

    private boolean isReminderScheduled(){
        Intent intent = new Intent(context, AlarmReceiver.class);

        final PendingIntent pIntent = PendingIntent.getBroadcast(context,
                183000, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        return pIntent != null;
    }

    public final void cancel() {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, not only the reminder.
        mNotificationManager.cancelAll();

        Intent reminderIntent = new Intent(context, AlarmReceiver.class);
        // Same request code and target as schedule so the cancel matches.
        // FLAG_CANCEL_CURRENT also voids the existing PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 183000, reminderIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(sender);
        // The new PendingIntent is cancelled as well, so the FLAG_NO_CREATE lookup in schedule
        // returns null afterwards and the reminder can be scheduled again.
        sender.cancel();
    }

    /**
     * Private, so it is reached only through start. scheduleNext reads the interval again itself;
     * the check here only skips the call when updates are off, so this path never cancels the
     * measurement alarm.
     */
    private void rescheduleAlarms() {
        long minutes = Long.parseLong(prefManager.preferences.getString("auto_update_interval", "-1"));

        if(minutes != -1) {
            scheduleNext();
        }

        if (prefManager.preferences.getBoolean("reminder", false)) {
            // reminder_time holds epoch milliseconds, and schedule keeps only its hour and minute.
            long reminderTime = prefManager.preferences.getLong("reminder_time", -1);
            if(reminderTime != -1) {
                schedule(reminderTime);
            }
        }
    }

    public final void start() {
        if(prefManager == null){
            prefManager = new KeyValueStore(context);
        }

        // The new instance makes its own prefManager in its constructor.
        ReminderScheduler ah = new ReminderScheduler(context);
        ah.rescheduleAlarms();
    }
}
