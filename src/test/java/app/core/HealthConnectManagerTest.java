/*
 * Tests the Health Connect link end to end under Robolectric. A fake Health Connect host holds the
 * SDK status, the granted permissions and the stored records. A watch fake supplies the
 * measurement. Each test starts a fresh install with a status, then turns sync on from settings.
 * It answers the permission screen, measures, and then checks what the host holds, what the app
 * asked, and the local history. Helpers must run in order: start, then openSettings, then the
 * toggle, then measure.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.HealthConnectHost;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;

import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import launch.PhoneHost;
import launch.WatchHost;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectManagerTest {

    /** The Health Connect app's permission screen, opened by the app: the user allows what it asks. */
    static void allowInHealthConnect(Activity activity) {
        // Takes the next request started for a result. It must be Health Connect's permission
        // request.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionController.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        // Grants every permission the app asked for before returning RESULT_OK, so the app's next
        // check finds them held.
        HealthConnectHost.grantedPermissions.addAll(Arrays.asList(asked.intent.getStringArrayExtra(PermissionController.EXTRA_PERMISSION_NAMES)));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        PhoneHost.idle();
    }

    static boolean askedHealthConnect(Activity activity) {
        // Consumes started requests until one asks Health Connect for permissions. Returns false
        // once none are left.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (PermissionController.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    static List<HeartRateRecord> history() throws Exception {
        HeartRateRepository repository = new HeartRateRepository(PhoneHost.app());
        // The raw list from queryRecords is cast unchecked. The time bounds cover every record.
        return AppDatabase.databaseExecutor.submit(() -> (List<HeartRateRecord>) repository.queryRecords(0, Long.MAX_VALUE, null, 0)).get();
    }

    /**
     * A new install started from the launcher, measuring with the paired watch (as in
     * WatchMeasurementTest), while the Health Connect app has the given status.
     */
    static MainActivity start(int healthConnect) {
        PhoneHost.reset();
        // Set before the activity is built, so the app sees this status from its first check.
        HealthConnectHost.sdkStatus = healthConnect;
        PhoneHost.grantInstallPermissions();
        // Measuring source "1" and the shown flag set the store as in WatchMeasurementTest.
        // Pairing follows the start, as in that test.
        SettingsFragmentTest.store().setMeasureSource("1");
        SettingsFragmentTest.store().setGettingStartedWasShowWear(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PhoneHost.launcherIntent()).setup().get();
        PhoneHost.idle();
        WatchHost.pair();
        return main;
    }

    /** The measure tab starts measuring, and the wearer's heart beats at 72 until its result. */
    static void measure() throws Exception {
        // 150 ms of main-looper time starts the measurement, and the watch fake then delivers the
        // beats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        WatchHost.settle();
        WatchHost.beat(72, 35);
        // The new history holds only this measurement, so get(0) is its result.
        assertEquals(72, (int) history().get(0).getHeartRate());
    }

    @Test
    public void measurementIsWrittenToHealthConnectAndImportBringsItIntoHistory() throws Exception {
        MainActivity main = start(HealthConnectClient.SDK_AVAILABLE);
        SettingsFragment screen = SettingsFragmentTest.openSettings(main);
        SettingsFragmentTest.tap(screen, "google_fit_new", null);
        allowInHealthConnect(screen.requireActivity());
        assertTrue(SettingsFragmentTest.store().isGoogleFitNew());
        assertTrue(SettingsFragmentTest.store().isGoogleFitLog());

        // A measurement ends at 72 bpm.
        measure();
        // Read after measuring. The other app's record spans the last minute and holds a single
        // sample of 99.
        long now = System.currentTimeMillis();
        assertEquals(1, HealthConnectHost.records.size());
        androidx.health.connect.client.records.HeartRateRecord written =
                (androidx.health.connect.client.records.HeartRateRecord) HealthConnectHost.records.get(0);
        assertEquals(72, written.getSamples().get(0).getBeatsPerMinute());
        // Another app's record, which the import leaves out.
        HealthConnectHost.records.add(new androidx.health.connect.client.records.HeartRateRecord(Instant.ofEpochMilli(now - 60000), null, Instant.ofEpochMilli(now), null,
                Collections.singletonList(new androidx.health.connect.client.records.HeartRateRecord.Sample(Instant.ofEpochMilli(now - 60000), 99)),
                new Metadata("other", new DataOrigin("com.example.other"), null, 0)));

        // Import: the first tap asks for reading, the next imports.
        for (int tap = 0; tap < 2; tap++) {
            screen.findPreference("google_fit_import").performClick();
            SettingsFragmentTest.confirm();
            // Only the first tap opens the permission screen. On the second tap reading is already
            // granted, so the import runs.
            if (tap == 0) {
                allowInHealthConnect(screen.requireActivity());
            }
        }
        List<HeartRateRecord> history = history();
        // The history still holds one record. Its time equals the written sample's time, and the
        // toast counts one import.
        assertEquals(1, history.size());
        assertEquals(72, (int) history.get(0).getHeartRate());
        assertEquals(written.getSamples().get(0).getTime().toEpochMilli(), (long) history.get(0).getTimestamp());
        assertEquals("1 records imported from Health Connect.", ShadowToast.getTextOfLatestToast());

        // Manage opens Health Connect's own screen.
        screen.findPreference("google_fit_manage").performClick();
        // The action string must match Health Connect's settings screen.
        assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS",
                shadowOf(screen.requireActivity()).getNextStartedActivity().getAction());

        // Delete: this app's records go, the other app's stay.
        screen.findPreference("google_fit_delete_data").performClick();
        SettingsFragmentTest.confirm();
        // Only the record whose id is "other" stays.
        assertEquals(1, HealthConnectHost.records.size());
        assertEquals("other", HealthConnectHost.records.get(0).getMetadata().getId());
    }

    @Test
    public void refusedInHealthConnectNothingIsWrittenAndTheNextMeasurementAsksAgain() throws Exception {
        MainActivity main = start(HealthConnectClient.SDK_AVAILABLE);
        SettingsFragment screen = SettingsFragmentTest.openSettings(main);
        SettingsFragmentTest.tap(screen, "google_fit_new", null);
        ShadowActivity.IntentForResult asked = shadowOf(screen.requireActivity()).getNextStartedActivityForResult();
        // Cancelling grants nothing. The sync switch is not asserted here.
        shadowOf(screen.requireActivity()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        measure();
        assertTrue(HealthConnectHost.records.isEmpty());
        // Checked on the main screen: the measurement asks for permission again instead of
        // writing.
        assertTrue(askedHealthConnect(main));
    }

    @Test
    public void withoutHealthConnectNothingIsAskedOrWritten() throws Exception {
        MainActivity main = start(HealthConnectClient.SDK_UNAVAILABLE);
        SettingsFragment screen = SettingsFragmentTest.openSettings(main);
        SettingsFragmentTest.tap(screen, "google_fit_new", null);
        // With the SDK unavailable, the toggle starts no permission request.
        assertFalse(askedHealthConnect(screen.requireActivity()));
        measure();
        assertTrue(HealthConnectHost.records.isEmpty());
        assertFalse(askedHealthConnect(main));
    }

    @Test
    public void withoutHealthConnectAnImportIsConfirmedAndNothingHappens() throws Exception {
        MainActivity main = start(HealthConnectClient.SDK_UNAVAILABLE);
        SettingsFragment screen = SettingsFragmentTest.openSettings(main);
        screen.findPreference("google_fit_import").performClick();
        SettingsFragmentTest.confirm();
        // The confirmed import asks for nothing and adds no records.
        assertFalse(askedHealthConnect(screen.requireActivity()));
        assertTrue(history().isEmpty());
    }
}
