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
        SettingsFragmentTest.tap(screen, "auto_update_interval", "30");
        WatchHost.settle();
        assertEquals(System.currentTimeMillis() + 30 * 60000,
                AlarmReceiverTest.alarmFor(RequestMeasureReceiver.class).getTriggerAtMs(), 1000);

        // The alarm goes off; the receiver starts the service in the foreground.
        SettingsFragmentTest.alarms().fireAlarm(AlarmReceiverTest.alarmFor(RequestMeasureReceiver.class));
        PhoneHost.idle();
        Intent started = shadowOf(PhoneHost.app()).getNextStartedService();
        assertEquals(RequestMeasureService.class.getName(), started.getComponent().getClassName());
        IntentServiceController<RequestMeasureService> service =
                Robolectric.buildIntentService(RequestMeasureService.class, started).create();
        assertEquals(1607, shadowOf(service.get()).getLastForegroundNotificationId());
        service.handleIntent();
        WatchHost.settle();
        assertEquals(Arrays.asList("/measureNow"), WatchHost.Heard.messages);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(System.currentTimeMillis() + 30 * 60000,
                AlarmReceiverTest.alarmFor(RequestMeasureReceiver.class).getTriggerAtMs(), 1000);
    }
}
