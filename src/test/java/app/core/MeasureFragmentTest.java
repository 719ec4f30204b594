/*
 * Runs whole measurements from the started main activity under Robolectric. Camera frames are
 * pushed through the preview callback, and sensor events go through the shadow sensor manager.
 * idle advances the main looper, so the code's timers and countdowns run. Permission screens are
 * answered by replying to the intent the activity started. Results are then checked on the result
 * fragment, on the tab's views and in the repository. A camera shadow can make open fail. setUp
 * resets the host and frees the camera before each test, and endProcess stops the other loopers
 * after it.
 */
package app.core;

import static launch.PhoneHost.idle;
import static launch.PhoneHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import androidx.core.view.GravityCompat;
import androidx.preference.PreferenceManager;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.service.AlarmReceiver;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import launch.PhoneHost;

/**
 * Measuring from the measure tab, as the app is started. The camera's frame times and the vendor
 * sensor's sample times are read from the host's clock (instrumentedPackages), so frames fed every
 * 33 ms of that clock are 30 frames a second to the code, and its countdowns run on the same clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core.CameraPreview", "app.core.SensorTracker"},
        shadows = MeasureFragmentTest.CameraDevice.class)
public class MeasureFragmentTest {
    /** Robolectric's camera, which another app may hold: open then fails as on a device. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        /**
         * When true, open throws the way a device does when the camera is held elsewhere. setUp
         * clears it before each test.
         */
        static boolean busy;

        /**
         * Takes the place of Camera.open for the whole test class. When the camera is free it uses
         * Robolectric's own shadow.
         */
        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }

    final Application app = PhoneHost.app();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // One frame buffer per brightness level, reused so the feed loop does not allocate a new frame
    // for every frame it sends.
    final Map<Integer, byte[]> frames = new HashMap<>();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        PhoneHost.reset();
        CameraDevice.busy = false;
    }

    /** The process ends with the test: its message-loop threads, such as the camera's, stop. */
    @After
    public void endProcess() {
        // Posts a task that throws ThreadDeath to every looper except the main one. Each looper's
        // thread ends when it runs the task.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                new Handler(looper).post(() -> {
                    throw new ThreadDeath();
                });
            }
        }
    }

    // Writes a boolean preference under the text of the key's string resource. commit writes
    // synchronously, so the app finds it when it starts.
    void pref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    /** The app as its user left it: camera allowed and its getting-started dialog seen. */
    void returningUser() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        pref(R.string.settings_key_getting_started_was_show_cam, true);
    }

    /** Starts the app and lets the measure tab's auto-start run; frames are drawn as time passes. */
    MeasureFragment start() {
        controller = PhoneHost.startMain();
        main = controller.get();
        // Pauses the choreographer, so frames are drawn only when the looper's clock is advanced.
        // It then idles 300 ms so the auto-start has run before this returns.
        ShadowChoreographer.setPaused(true);
        idle(300);
        return main.measureFragment;
    }

    Sensor sensor(int type) {
        // Creates a sensor of the given type and adds it to the shadow manager so the app can look
        // it up by type.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    // Delivers an event with this single value to the listeners registered on the sensor.
    void send(Sensor sensor, float value) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).build(), sensor);
    }

    // The latest dialog of any kind, cast to AlertDialog.
    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /** The user answers the system's permission screen, which the app has opened. */
    void answer(String permission, boolean allow) {
        ShadowActivity.IntentForResult screen;
        // Skips the activities that were started until the permission screen. A permission request
        // must already be pending: once none is left, screen is null and the loop throws.
        do {
            screen = shadowOf(main).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction()));
        // Grants first when allowing, so a later permission check in the app agrees with the
        // result sent back.
        if (allow) shadowOf(app).grantPermissions(permission);
        // Replies with the two extras a permission screen returns, the permission names and their
        // results.
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle(100);
    }

    /** Frames at 30 a second of brightness luma(t), t in seconds, until the camera is released. */
    void feed(DoubleUnaryOperator luma, double seconds) {
        CameraPreview preview = main.measureFragment.monitor.cameraTracker;
        // The loop stops early once the camera is released, which happens when the measurement
        // ends.
        for (int n = 0; n < seconds * 30 && preview.camera != null; n++) {
            // Frame n is at n * 0.033 s, so 30 frames span 0.99 s. The brightness is rounded to a
            // whole level; a pulse gives 70 to 90.
            int y = (int) Math.round(luma.applyAsDouble(n * 0.033));
            // 640 * 480 * 3 / 2 = 460800 bytes: a 640x480 frame at 12 bits a pixel, 307200 luma
            // bytes then 153600 chroma bytes.
            byte[] frame = frames.computeIfAbsent(y, level -> new byte[640 * 480 * 3 / 2]);
            // Only the luma bytes are filled; the chroma bytes stay 0.
            Arrays.fill(frame, 0, 640 * 480, (byte) y);
            shadowOf(preview.camera).invokePreviewCallback(frame);
            // Advances the looper 33 ms per frame, the same clock the frames are timed by.
            idle(33);
        }
    }

    static DoubleUnaryOperator pulse(double perMinute) {
        // Brightness 80 plus or minus 10 along a sine with perMinute cycles a minute. At 72 a
        // period is 60 / 72, about 0.83 s, or about 25 frames.
        return t -> 80 + 10 * StrictMath.sin(2 * Math.PI * perMinute / 60 * t);
    }

    HeartRateRecord newest() throws Exception {
        // The newest stored record, read on the database executor. The tests expect null when
        // nothing was stored.
        return AppDatabase.databaseExecutor.submit(() -> new HeartRateRepository(app).getNewest()).get();
    }

    ResultFragment resultScreen() throws Exception {
        settle();
        return (ResultFragment) main.getSupportFragmentManager().findFragmentByTag("RESULT_FRAGMENT");
    }

    @Test
    public void cameraFramesPulsingAt72GiveTheResultScreenWithAStoredRecord() throws Exception {
        MeasureFragment measure = start();
        answer(Manifest.permission.CAMERA, true);
        assertEquals(app.getString(R.string.getting_start), title());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        // 20 s at 30 frames a second is at most 600 frames; more than 400 samples must reach the
        // graph before the run ends.
        feed(pulse(72), 20);
        assertTrue(measure.graphView.sampleCount > 400);

        ResultFragment result = resultScreen();
        HeartRateRecord stored = newest();
        // The stored rate must be within 2 of 72.
        assertEquals(72, stored.getHeartRate(), 2);
        assertEquals("heartrate", stored.getType());
        assertFalse(stored.getReadings().isEmpty());
        assertEquals(stored.getId(), result.currentRecord.getId());
        assertEquals(stored.getHeartRate() + " bpm", result.bpmText.getText().toString());
        // For a two-digit rate the value view shows a leading zero: 72 as 072.
        assertEquals("0" + stored.getHeartRate(), measure.valueView.getText().toString());
    }

    @Test
    public void theReminderStartsAMeasurementThatItsCountdownEndsAtAnotherRateAndItIsSavedOnRequestInOneRow() throws Exception {
        returningUser();
        // With auto-save off, the result is not stored until the user asks for it.
        pref(R.string.settings_key_auto_save, false);
        start();
        // Leaves the measure tab, so the reminder has to bring the user back to it.
        main.viewPager.setCurrentItem(2);
        idle(300);

        Intent alarm = new Intent(app, AlarmReceiver.class).putExtra("title", "Heart rate").putExtra("content", "Time to measure");
        // Calls the receiver directly. The notification it posts holds a content intent, which is
        // then delivered to the activity as a new intent.
        new AlarmReceiver().onReceive(app, alarm);
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        controller.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        idle(300);
        // Index 1 is the measure tab.
        assertEquals(1, main.viewPager.getCurrentItem());

        // A finger that lies still for 6 s: the 17 s countdown ends the run before quality 12.
        feed(t -> 80, 6);
        // Then 15 s of a pulse at 100 a minute. The 6 s still and 15 s pulsing add up to 21 s,
        // past the 17 s countdown.
        feed(pulse(100), 15);

        ResultFragment result = resultScreen();
        // An id of -1 marks a record that has not been stored.
        assertEquals(-1, result.currentRecord.getId());
        assertEquals(100, result.currentRecord.getHeartRate(), 2);
        assertNull(newest());
        assertEquals(app.getString(R.string.result_save), result.deleteMenuItem.getTitle().toString());
        // While the record is unsaved the item is titled save, and this action stores it.
        // Afterwards the item is hidden.
        result.toolbar.getMenu().performIdentifierAction(R.id.delete_menu, 0);
        settle();
        assertEquals(result.currentRecord.getHeartRate(), newest().getHeartRate());
        assertFalse(result.deleteMenuItem.isVisible());

        // A tag and a name afterwards update that row.
        result.btnRest.performClick();
        settle();
        result.nameInput.setText("after the run");
        result.nameInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        // queryTop(9) returns at most nine records. Exactly one means the tag and the name updated
        // the saved row instead of adding new rows.
        assertEquals(1, AppDatabase.databaseExecutor.submit(() -> new HeartRateRepository(app).queryTop(9).size()).get().intValue());
        assertEquals("st_rest", newest().getType());
        assertEquals("after the run", newest().getNote());
    }

    @Test
    public void aFlatSignalCompletesNoMeasurementAndAMissingFingerIsShown() throws Exception {
        returningUser();
        MeasureFragment measure = start();

        // A brightness of 200 is expected to read as no finger.
        feed(t -> 200, 2);
        assertEquals(app.getString(R.string.status_finger_out), measure.statusView.getText().toString());
        // A constant 80 has no pulse, so 20 s of it end without a result.
        feed(t -> 80, 20);
        idle(1000);

        assertNull(measure.monitor.cameraTracker.camera);
        assertNull(resultScreen());
        assertNull(newest());
        assertEquals(app.getString(R.string.no_result), title());
    }

    @Test
    public void aRefusedPermissionAndABusyCameraShowTheirMessages() {
        // The camera's open fails, whatever the permission answer.
        CameraDevice.busy = true;
        MeasureFragment measure = start();
        answer(Manifest.permission.CAMERA, false);
        assertEquals(app.getString(R.string.error_camera_permission), title());

        // A tap on the tab starts again, which asks for the permission once more.
        measure.getView().performClick();
        idle(300);
        answer(Manifest.permission.CAMERA, true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(app.getString(R.string.error_camera), title());
        // After the camera error the settings are expected to be in simple mode.
        assertTrue(measure.settings.isSimpleMode());
    }

    @Test
    public void aSensorThatCannotBeRegisteredShowsItsMessage() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.spo2", true);
        // Every listener registration fails, so the sensor cannot be registered.
        shadowOf(sensors).setForceListenersToFail(true);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        // The sensor's getting-started dialog counts as seen, so the first dialog shown is the
        // error.
        pref(R.string.settings_key_getting_started_was_show, true);
        start();

        assertEquals(app.getString(R.string.error_sensor_reg), title());
    }

    @Test
    public void measuringStopsWhenTheTabIsLeftOrTheDrawerOpensAndATapStartsItAgain() {
        returningUser();
        MeasureFragment measure = start();
        CameraPreview preview = measure.monitor.cameraTracker;
        assertNotNull(preview.camera);
        main.viewPager.setCurrentItem(2);
        idle(300);
        assertNull(preview.camera);

        main.viewPager.setCurrentItem(1);
        measure.getView().performClick();
        idle(300);
        assertNotNull(preview.camera);

        main.drawerLayout.openDrawer(GravityCompat.START, false);
        idle(1000);
        assertNull(preview.camera);
        assertEquals(app.getString(R.string.status_touch_to_start), measure.statusView.getText().toString());
    }

    @Test
    public void heartRateSensorReadingsGiveTheirBpm() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        Sensor heartRate = sensor(Sensor.TYPE_HEART_RATE);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        pref(R.string.settings_key_getting_started_was_show, true);
        // Started without start(), so the preference below is written after the activity exists
        // and before idle runs the auto-start.
        controller = PhoneHost.startMain();
        main = controller.get();
        // The user has turned the heart-rate sensor on in the settings.
        pref(R.string.settings_key_hardware_sensor_enable, true);
        ShadowChoreographer.setPaused(true);
        idle(300);

        // Twenty readings one second apart; 64.6 is expected to be stored as 65.
        for (int s = 0; s < 20; s++) {
            send(heartRate, 64.6f);
            idle(1000);
        }

        ResultFragment result = resultScreen();
        HeartRateRecord stored = newest();
        assertEquals(65, (int) stored.getHeartRate());
        assertEquals(50f, stored.getSampleRate(), 0);
        assertEquals(stored.getId(), result.currentRecord.getId());
    }

    @Test
    public void vendorSensorsGiveTheRateOfTheirPulse() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.spo2", true);
        // Two sensors of non-standard type numbers, added with the two features set above.
        Sensor light = sensor(65571);
        Sensor cover = sensor(65572);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        pref(R.string.settings_key_getting_started_was_show, true);
        start();

        DoubleUnaryOperator pulse = pulse(84);
        // One pair of samples every 20 ms, 50 a second, up to 1000 pairs or 20 s. The loop stops
        // once the tracker stops. The first sensor's value is 20000 plus 100 times a brightness of
        // 70 to 90.
        for (int n = 0; n < 1000 && main.measureFragment.monitor.sensorTracker.isRunning(); n++) {
            send(light, (float) (20000 + 100 * pulse.applyAsDouble(n * 0.02)));
            // The second sensor is held at 40000 for every sample.
            send(cover, 40000);
            idle(20);
        }

        ResultFragment result = resultScreen();
        HeartRateRecord stored = newest();
        assertEquals(84, stored.getHeartRate(), 2);
        assertEquals(stored.getId(), result.currentRecord.getId());
    }

    @Test
    public void theFlashFollowsTheLightSensor() throws Exception {
        returningUser();
        pref(R.string.settings_key_use_flash, false);
        Sensor light = sensor(Sensor.TYPE_LIGHT);
        Camera camera = start().monitor.cameraTracker.camera;
        // With the flash setting off, the flash starts off.
        assertEquals("off", camera.getParameters().getFlashMode());

        // A dark reading of 10 is expected to switch the flash to torch.
        send(light, 10);
        idle(0);
        assertEquals("torch", camera.getParameters().getFlashMode());
        // The code lets one change through per 200 ms of the wall clock.
        Thread.sleep(250);
        // A bright reading of 400 is expected to switch it off again.
        send(light, 400);
        idle(0);
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void theLastResultLineShowsTheNewestRecord() throws Exception {
        // Stores a record before the start so the tab has it to show at once.
        AppDatabase.databaseExecutor.submit(() -> new HeartRateRepository(app)
                .insert(new HeartRateRecord(66, 1_700_000_000_000L, 1_700_000_000_000L, "", "st_rest", null))).get();
        MeasureFragment measure = start();
        settle();

        // Only the start of the line is checked; the text after the rate is not.
        assertTrue(measure.lastResultView.getText().toString().startsWith("Last result: 66 bpm, "));
    }
}
