/*
 * Checks the periodic measure alarm. Choosing a 30 minute interval in settings sets an alarm for
 * RequestMeasureReceiver. Firing it starts RequestMeasureService, which goes to the foreground
 * with notification 1607, sends /measureNow to the watch, stops itself and sets the next alarm 30
 * minutes on. assertAlarmIn30MinutesFrom allows for the clock moving between a saved time and the
 * check.
 */
package com.garteno.heartrate.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.Arrays;

import app.core.SettingsFragment;
import app.core.SettingsFragmentTest;
import launch.PhoneHost;
import launch.WatchHost;

@RunWith(RobolectricTestRunner.class)
public class RequestMeasureReceiverTest {

    @Test
    public void measureAlarmAsksTheWatchToMeasureAndSetsTheNextAlarm() {
        MainActivity main = PhoneHost.startMain().get();
        WatchHost.pair();
        WatchHost.settle();
        SettingsFragment screen = SettingsFragmentTest.openSettings(main);
        // Taken before the tap, so the alarm's base time cannot be earlier.
        long before = System.currentTimeMillis();
        SettingsFragmentTest.tap(screen, "auto_update_interval", "30");
        assertAlarmIn30MinutesFrom(before);
        WatchHost.settle();

        // The alarm goes off; the receiver starts the service in the foreground.
        SettingsFragmentTest.alarms().fireAlarm(AlarmReceiverTest.alarmFor(RequestMeasureReceiver.class));
        // Taken again after firing, so the next alarm is measured from the service's run.
        before = System.currentTimeMillis();
        PhoneHost.idle();
        Intent started = shadowOf(PhoneHost.app()).getNextStartedService();
        assertEquals(RequestMeasureService.class.getName(), started.getComponent().getClassName());
        IntentServiceController<RequestMeasureService> service =
                Robolectric.buildIntentService(RequestMeasureService.class, started).create();
        assertEquals(1607, shadowOf(service.get()).getLastForegroundNotificationId());
        // onStartCommand is called by hand, with flags 0 and start id 1, to run the request.
        service.get().onStartCommand(started, 0, 1);
        WatchHost.settle();
        assertEquals(Arrays.asList("/measureNow"), WatchHost.Heard.messages);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertAlarmIn30MinutesFrom(before);
    }

    /** The measure alarm is set 30 minutes from a moment between before and now (the wall clock runs on). */
    static void assertAlarmIn30MinutesFrom(long before) {
        // 30 * 60000 ms is 30 minutes; taking it off the trigger gives the base time, e.g. before
        // 1,000,000 and trigger 2,800,000 give 1,000,000.
        long at = AlarmReceiverTest.alarmFor(RequestMeasureReceiver.class).getTriggerAtMs() - 30 * 60000;
        assertTrue(at >= before && at <= System.currentTimeMillis());
    }
}
