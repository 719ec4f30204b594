/*
 * Tests what the phone does with data from the paired watch. Helpers run repository queries on
 * AppDatabase.databaseExecutor and block for the result, read the watch record ids in the phone's
 * last /updateSuccess, and fetch notification 100, the heart rate alert. One test checks a stored
 * record with its default note, the high alert and the result shown on the open main screen.
 * Another checks the Health Connect write and the history update flag with no screen open. A third
 * checks the alert limits at 50 and 49 BPM and that a crash on a watch thread ends in an error log
 * under the service's tag.
 */
package com.garteno.heartrate.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.health.connect.client.HealthConnectHost;
import androidx.health.connect.client.permission.HealthPermission;
import app.core.HeartRateRecord;
import app.core.HeartRateRepository;
import app.core.SettingsStore;
import kotlin.jvm.internal.Reflection;
import launch.PhoneHost;
import launch.WatchHost;
import timber.log.Timber;

import static launch.PhoneHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's side of the watch link: records, alerts, acknowledgements and crash reports from the watch. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {

    /**
     * submit then get blocks the test until the job has run on the database thread; a failure in
     * the job comes back wrapped in an ExecutionException.
     */
    static <T> T onDatabaseThread(Callable<T> job) throws Exception {
        return AppDatabase.databaseExecutor.submit(job).get();
    }

    static List<?> history() throws Exception {
        HeartRateRepository repository = new HeartRateRepository(app());
        return onDatabaseThread(() -> repository.queryByKey(""));
    }

    /** The watch's record ids in the phone's last /updateSuccess. */
    static List<Long> acknowledged() {
        List<Long> ids = new ArrayList<>();
        // Each item of the "DataMapList" array in the last /updateSuccess carries one watch record
        // id under "_id".
        for (DataMap item : WatchHost.Heard.last("/updateSuccess").getDataMapArrayList("DataMapList")) {
            ids.add(item.getLong("_id"));
        }
        return ids;
    }

    static Notification alert() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    @Test
    public void watchMeasurementIsStoredAlertedAcknowledgedAndShownOnTheOpenMainScreen() throws Exception {
        MainActivity main = PhoneHost.startMain().get();
        WatchHost.pair();
        WatchHost.fireAlarm();
        // 130 BPM over 30 readings: high enough for the high alert checked below.
        WatchHost.beat(130, 30);

        List<?> stored = history();
        assertEquals(1, stored.size());
        HeartRateRecord record = (HeartRateRecord) stored.get(0);
        assertEquals(130, (int) record.getHeartRate());
        assertEquals("heartrate", record.getType());
        assertEquals(app().getString(R.string.default_wear_note), record.getNote());
        assertEquals(app().getString(R.string.high_hr_notify_title), alert().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, acknowledged().size());
        // A positive id shows the phone acknowledged a real watch record.
        assertTrue(acknowledged().get(0) > 0);
        // Message 111 reached the open main screen: the measure tab shows the watch's result.
        assertTrue(((TextView) main.findViewById(R.id.last_result_tv)).getText().toString().contains("130"));
    }

    @Test
    public void aWatchMeasurementWhileNoScreenIsOpenIsWrittenToHealthConnectAndMarksTheHistoryForUpdate() throws Exception {
        // No main activity is started here, so no screen is open when the record arrives.
        PhoneHost.reset();
        PhoneHost.grantInstallPermissions();
        WatchHost.pair();
        SettingsStore settings = ((com.garteno.heartrate.App) app()).appComponent.settingsStore();
        // Turned on, together with the Health Connect write permission for heart rate records
        // below, before the measurement.
        settings.setGoogleFitNew(true);
        HealthConnectHost.grantedPermissions.add(HealthPermission.getWritePermission(
                Reflection.getOrCreateKotlinClass(androidx.health.connect.client.records.HeartRateRecord.class)));
        WatchHost.fireAlarm();
        WatchHost.beat(70, 30);

        assertTrue(settings.isUpdateHistory());
        // Health Connect gets the new record, with its own sample.
        assertEquals(1, HealthConnectHost.records.size());
        List<androidx.health.connect.client.records.HeartRateRecord.Sample> samples =
                ((androidx.health.connect.client.records.HeartRateRecord) HealthConnectHost.records.get(0)).getSamples();
        assertEquals(1, samples.size());
        assertEquals(70L, samples.get(0).getBeatsPerMinute());
    }

    @Test
    public void alertsOnlyBeyondTheLimitsAndWatchCrashesAreLogged() throws Exception {
        PhoneHost.reset();
        PhoneHost.grantInstallPermissions();
        WatchHost.pair();
        WatchHost.fireAlarm();
        // 50 BPM is stored but raises no alert.
        WatchHost.beat(50, 30);
        assertEquals(1, history().size());
        assertNull(alert());

        WatchHost.fireAlarm();
        // 49 BPM, one lower, raises the low alert, so the low limit lies between 49 and 50.
        WatchHost.beat(49, 30);
        assertEquals(2, history().size());
        assertEquals(app().getString(R.string.low_hr_notify_title), alert().extras.getString(Notification.EXTRA_TITLE));

        // A thread of the watch dies: its crash reporter sends the exception to the phone.
        Timber.plant(new Timber.DebugTree());
        try {
            // The exception is not caught on this thread, so it goes to the uncaught exception
            // handler set in the process.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("sensor gone");
            });
            crash.start();
            // join waits for the thread to die before settle delivers the report to the phone.
            crash.join();
            WatchHost.settle();
        } finally {
            Timber.uprootAll();
        }
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DataLayerListenerService.TAG)) {
            // |= keeps the flag true once any ERROR entry holding the message has been seen.
            logged |= item.type == Log.ERROR && item.msg.contains("sensor gone");
        }
        assertTrue(logged);
    }
}
