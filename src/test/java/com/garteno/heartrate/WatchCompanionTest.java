/*
 * Runs the phone and a paired watch in one Robolectric process through PhoneHost and WatchHost. A
 * measure request, sent by the phone or raised by the watch's own alarm, starts a measurement, and
 * WatchHost.beat feeds it simulated readings. The result is then read back from the phone's heart
 * rate history. history() queries that history on the database executor, and notifications()
 * exposes posted notifications so tests can check the watch's measuring notification and reminders
 * copied from the phone. Before each test, wearWatch resets the phone host, grants install
 * permissions and pairs the watch, in that order, so pairing applies to the fresh state.
 */
package com.garteno.heartrate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.service.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.HeartRateRecord;
import app.core.HeartRateRepository;
import launch.PhoneHost;
import launch.WatchHost;

import static launch.PhoneHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch companion: asked by the phone or by its own alarm, it measures and sends the result. */
@RunWith(RobolectricTestRunner.class)
public class WatchCompanionTest {

    @Before
    public void wearWatch() {
        PhoneHost.reset();
        PhoneHost.grantInstallPermissions();
        WatchHost.pair();
    }

    /**
     * Returns the heart rate of every stored record in query order, found with an empty key; the
     * query runs on AppDatabase.databaseExecutor and get() blocks until it has finished.
     */
    static List<Integer> history() throws Exception {
        HeartRateRepository repository = new HeartRateRepository(app());
        List<Integer> rates = new ArrayList<>();
        // The result is iterated as Object, so each element is cast to HeartRateRecord to read its
        // rate.
        for (Object each : AppDatabase.databaseExecutor.submit(() -> repository.queryByKey("")).get()) {
            rates.add(((HeartRateRecord) each).getHeartRate());
        }
        return rates;
    }

    /**
     * The Robolectric shadow of the system notification service, used to look up posted
     * notifications by id.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void phoneMeasureAlarmMakesTheWatchMeasureAndItsRecordReachesThePhone() throws Exception {
        app().sendBroadcast(new Intent(app(), com.garteno.heartrate.service.RequestMeasureReceiver.class));
        // settle lets the message reach the watch before the list of messages it heard is checked.
        WatchHost.settle();
        assertEquals(List.of("/measureNow"), WatchHost.Heard.messages);

        // Two accurate readings and the measurement ends early, when it is 100% done.
        assertTrue(WatchHost.beat(80, 30) < 25);
        assertEquals(List.of(80), history());
        // A message on /update shows the watch sent its result to the phone.
        assertNotNull(WatchHost.Heard.last("/update"));
    }

    @Test
    public void theWatchMeasuresInTheForegroundUntilTheMeasurementEnds() throws Exception {
        WatchHost.fireAlarm();
        // Notification 1101 is the one the watch shows while it measures in the foreground.
        Notification measuring = notifications().getNotification(1101);
        assertNotNull(measuring.getSmallIcon());

        WatchHost.beat(80, 30);
        // The measuring notification is gone once the readings end the measurement.
        assertNull(notifications().getNotification(1101));
        assertEquals(List.of(80), history());
    }

    @Test
    public void twoResultsSentOneAfterTheOtherBothReachThePhone() throws Exception {
        // Each record gets a different time (now plus its rate), so the two results are distinct
        // records.
        for (int rate : new int[]{72, 75}) {
            common.HeartRateRecord record = new common.HeartRateRecord();
            record.setResult(rate);
            record.setType("heartrate");
            record.setTimeTested(System.currentTimeMillis() + rate);
            // Both are sent back to back before any settle, so the second send starts before the
            // first has been delivered.
            UtilityService.sendResultToPhone(app(), record, true);
        }
        WatchHost.settle();
        List<Integer> rates = history();
        // Sorted because only arrival is checked, not the order in which the records were stored.
        Collections.sort(rates);
        assertEquals(List.of(72, 75), rates);
    }

    @Test
    public void phoneReminderShowsOnTheWatchUntilDismissedOnThePhone() throws Exception {
        // The phone's reminder receiver gets the title and content as intent extras.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("title", "Heart Rate").putExtra("content", "Time to measure"));
        WatchHost.settle();
        // Id 2 is the watch's copy of the reminder; id 4 is the phone's own reminder notification.
        Notification onWatch = notifications().getNotification(2);
        assertEquals("Heart Rate", onWatch.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to measure", onWatch.extras.getString(Notification.EXTRA_TEXT));

        // Sending the phone notification's delete intent is the user dismissing it on the phone.
        notifications().getNotification(4).deleteIntent.send();
        WatchHost.settle();
        // After settle, the dismissal has reached the watch and its copy is removed.
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void measuringRules() throws Exception {
        // The watch's app in the foreground refuses to measure.
        MyApplication.setActive();
        WatchHost.fireAlarm();
        // A return of 0 is how the refusal shows.
        assertEquals(0, WatchHost.beat(80, 30));
        MyApplication.clearActive();

        // Readings under 28 never count: at the end nothing is saved.
        WatchHost.fireAlarm();
        assertTrue(WatchHost.beat(20, 30) >= 24);
        assertEquals(List.of(), history());

        // One counted reading is enough at the end; later readings under 28 do not replace it.
        WatchHost.fireAlarm();
        // One reading at 75 is taken before the low ones.
        WatchHost.beat(75, 1);
        WatchHost.beat(20, 30);
        assertEquals(List.of(75), history());
    }
}
