/*
 * Tests measuring on the phone with the watch as the source. openWithWatchSource sets the source
 * to "1" and marks the wear getting-started as shown before the main screen starts, because the
 * measure tab begins by itself on launch; it then optionally pairs the watch and advances the main
 * looper and WatchHost so the start request reaches the watch. WatchHost.beat feeds readings that
 * update the measure tab until a result is stored and a stop message is sent. The error cases are
 * read from the latest alert's title, and tapToStart starts a new attempt after each change.
 */
package app.core;

import android.Manifest;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import launch.PhoneHost;
import launch.WatchHost;

import static launch.PhoneHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Measuring on the phone's measure tab with the watch as the source (HeartRateMonitor in wear mode). */
@RunWith(RobolectricTestRunner.class)
public class WatchMeasurementTest {

    /** The main screen with the watch chosen as the measure source; the measure tab starts by itself. */
    static MainActivity openWithWatchSource(boolean paired) {
        // Both settings must be in place before startMain, since the measure tab starts as soon as
        // the screen comes up.
        SettingsStore settings = ((App) app()).appComponent.settingsStore();
        settings.setMeasureSource("1");
        settings.setGettingStartedWasShowWear(true);
        MainActivity main = PhoneHost.startMain().get();
        if (paired) {
            WatchHost.pair();
        }
        // Advances the main looper's clock by 150 ms so delayed startup work runs, then lets the
        // watch side process what it received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        WatchHost.settle();
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void liveMeasurementShowsTheWatchsValuesAndEndsWithItsResult() throws Exception {
        MainActivity main = openWithWatchSource(true);
        // Right after start, the only message the watch has heard is the live-measure request.
        assertEquals(List.of("/measureNowLive"), WatchHost.Heard.messages);

        // The readout is zero-padded to three digits: 72 shows as "072".
        WatchHost.beat(72, 5);
        assertEquals("072", text(main, R.id.bpm_result_tv));
        assertEquals(app().getString(R.string.status_processing), text(main, R.id.top_message_tv));
        int progress = ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress();
        // A partial reading moves the progress bar past 10 without filling it.
        assertTrue(progress > 10 && progress < 100);

        // This reading completes the measurement: progress reaches 100, the stop message follows
        // the start, and one record with the last value and the wearable note is stored.
        WatchHost.beat(75, 30);
        assertEquals("075", text(main, R.id.bpm_result_tv));
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        assertEquals(List.of("/measureNowLive", "/measureNowLiveStop"), WatchHost.Heard.messages);
        HeartRateRepository repository = new HeartRateRepository(app());
        List<?> stored = AppDatabase.databaseExecutor.submit(() -> repository.queryByKey("")).get();
        assertEquals(1, stored.size());
        assertEquals(75, (int) ((HeartRateRecord) stored.get(0)).getHeartRate());
        assertEquals("Wearable device", ((HeartRateRecord) stored.get(0)).getNote());
    }

    @Test
    public void watchNotConnectedChargingOrWithoutSensorPermissionShowsErrors14To16() {
        MainActivity main = openWithWatchSource(false);
        // With no watch paired, the automatic start ends in the not-connected alert.
        assertEquals(app().getString(R.string.error_wear_not_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        WatchHost.pair();
        // A watch on AC power refuses to measure; plugging in 0 afterwards means no power source.
        WatchHost.plugIn(BatteryManager.BATTERY_PLUGGED_AC);
        tapToStart(main);
        assertEquals(app().getString(R.string.error_wear_not_measure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        WatchHost.plugIn(0);
        // With the body-sensors permission denied, the next start shows the permission alert.
        shadowOf(app()).denyPermissions(Manifest.permission.BODY_SENSORS);
        tapToStart(main);
        assertEquals(app().getString(R.string.error_wear_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    static void tapToStart(MainActivity main) {
        ((View) main.findViewById(R.id.top_message_tv).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        WatchHost.settle();
    }
}
