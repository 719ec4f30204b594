/*
 * Tests the daily measure reminder. alarmFor finds the scheduled alarm whose pending intent
 * targets a given receiver class, and RequestMeasureReceiverTest uses it too. The first test turns
 * the reminder on in settings, grants the notification permission and picks 7:30. It then checks
 * for a daily repeating alarm at that time and fires it, which posts phone notification 4 and
 * sends the same words to the watch on /both. Tapping the notification moves the main screen to
 * the measure tab, and a second tap on the switch removes the alarm. The second test denies the
 * permission and checks that the reminder is off and its ask flag is set.
 */
package com.garteno.heartrate.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import app.core.ReminderTimeDialog;
import app.core.SettingsFragment;
import app.core.SettingsFragmentTest;
import launch.PhoneHost;
import launch.WatchHost;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /** The alarm set for the receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Scans every alarm on the shadow alarm manager and returns the first whose saved intent
        // names the receiver's class, so with two such alarms only the first listed is seen.
        for (ShadowAlarmManager.ScheduledAlarm alarm : SettingsFragmentTest.alarms().getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        // null means no alarm targets that receiver, which the reminder-off step relies on.
        return null;
    }

    @Test
    public void reminderAtATimeNotifiesItsTapOpensTheMeasureTabAndOffCancelsIt() throws Exception {
        ActivityController<MainActivity> main = PhoneHost.startMain();
        // Pairing and settling come before settings open, so the watch is there to hear the
        // reminder message later.
        WatchHost.pair();
        WatchHost.settle();
        SettingsFragment screen = SettingsFragmentTest.openSettings(main.get());

        // Reminder on; Android asks for the notification permission and the user allows it.
        SettingsFragmentTest.tap(screen, "reminder", null);
        ShadowActivity settings = shadowOf(screen.requireActivity());
        // The settings activity's last permission request; its requestCode and permissions are
        // passed back unchanged in the result call below.
        ShadowActivity.PermissionsRequest asked = settings.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Granting on the shadow changes the permission state; delivering the result then runs the
        // app's callback, and the test needs both.
        settings.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screen.requireActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // idle runs the main-looper work queued by the permission result.
        PhoneHost.idle();
        assertTrue(SettingsFragmentTest.store().isReminder());

        // The time: 7:30 on the picker, then OK.
        screen.findPreference("reminder_time").performClick();
        PhoneHost.idle();
        // The dialog is found by the tag it was shown with, once idle has let the fragment
        // transaction run.
        ReminderTimeDialog timeDialog = (ReminderTimeDialog) screen.getParentFragmentManager().findFragmentByTag("TIME_FRAGMENT");
        timeDialog.timePicker.setHour(7);
        timeDialog.timePicker.setMinute(30);
        ((AlertDialog) timeDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(AlarmReceiver.class);
        Calendar at = Calendar.getInstance();
        // The trigger time is turned into local calendar fields to compare hour and minute.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Together with the next check this pins the trigger within the coming 24 hours: at 8:00
        // now it is 7:30 tomorrow, at 6:00 it is 7:30 today.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The stored reminder time holds the same hour as the alarm.
        at.setTimeInMillis(SettingsFragmentTest.store().getReminderTime());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));

        // The alarm goes off: notification 4, and the same words for the watch.
        SettingsFragmentTest.alarms().fireAlarm(alarm);
        WatchHost.settle();
        Notification reminder = shadowOf((NotificationManager) PhoneHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals("Measure Reminder", reminder.getChannelId());
        // The watch gets the reminder text under the "content" key of the last /both message.
        assertEquals(PhoneHost.app().getString(R.string.reminder_content), WatchHost.Heard.last("/both").getString("content"));

        // On the history tab, the user taps the notification.
        ViewPager tabs = main.get().findViewById(R.id.view_pager);
        // Tab 2 is selected first so that a move to tab 1 can be seen.
        tabs.setCurrentItem(2);
        reminder.contentIntent.send();
        // The tap starts MainActivity; the test hands that intent to the running activity with
        // newIntent itself.
        Intent opened = shadowOf(PhoneHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        main.newIntent(opened);
        PhoneHost.idle();
        // Tab 1 is the measure tab the tap should open.
        assertEquals(1, tabs.getCurrentItem());

        // Reminder off.
        SettingsFragmentTest.tap(screen, "reminder", null);
        assertNull(alarmFor(AlarmReceiver.class));
        assertFalse(SettingsFragmentTest.store().isReminder());
    }

    @Test
    public void notificationsRefusedTurnTheReminderOff() {
        // Settings are opened without pairing a watch.
        SettingsFragment screen = SettingsFragmentTest.openSettings(PhoneHost.startMain().get());
        SettingsFragmentTest.tap(screen, "reminder", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.requireActivity()).getLastRequestedPermission();
        screen.requireActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(SettingsFragmentTest.store().isReminder());
        // The ask flag is true after the permission is refused.
        assertTrue(SettingsFragmentTest.store().isAskSetReminder());
    }
}
