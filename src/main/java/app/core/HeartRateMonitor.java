/*
 * Runs a heart-rate measurement from one of three sources: a camera tracker, a hardware sensor
 * tracker, or a paired watch reached through the Wearable message API. attachView derives the mode
 * flags from preferences and calls startMeasurement, which builds or reuses a tracker, checks the
 * needed permission, and then lets restartMeasurement start a countdown and the tracker. Tracker
 * callbacks and watch messages update the shared fields signalQuality and heartRate, which the
 * countdowns and stateHandler read to decide how a run ends. A run ends either through
 * onMeasurementComplete, which logs analytics and saves a record on the database executor, or
 * through stopMeasurement plus a return of the view to its ready state. In camera mode without a
 * forced flash, an ambient light listener switches the torch through lightHandler.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.View;
import android.widget.VideoView;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import androidx.core.app.ActivityCompat;

import com.garteno.heartrate.data.database.AppDatabase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

/**
 * Acts as the callback for both tracker kinds and as a watch message listener. Each call on view
 * is guarded by a null check, but with no view attached, onQualityUpdate and updateMeasurement
 * also skip their updates to heartRate and signalQuality.
 */
public class HeartRateMonitor implements SensorCallback, MeasureListener, MessageClient.OnMessageReceivedListener {
    public final Context context;
    public MonitorView view;
    public VideoView previewVideo;
    public final HeartRateRepository measurementRepository;
    public final SettingsStore preferences;
    public final ExportHelper helper;
    public HeartRateRecord measurementRecord;
    public final FirebaseAnalytics analytics;
    public CameraPreview cameraTracker;
    public SensorTracker sensorTracker;
    /**
     * -1 means no result yet. onMeasurementComplete saves only when the value differs from -1 and
     * then resets it, and stateHandler message 1 finishes only for values above 39.
     */
    public int heartRate = -1;
    /**
     * sensorAvailable and lightSensorMode are set together in attachView and can never both be
     * true; sensorMode is true when either is.
     */
    public boolean sensorAvailable;
    public boolean lightSensorMode;
    public boolean sensorMode;
    /**
     * Turns false once a strong reading is shown; after that, weaker readings only dim the
     * displayed value instead of replacing it.
     */
    public boolean allowSensorUpdates = true;
    public boolean flashAlwaysOn = false;
    /**
     * Counts onSensorSample calls since lastSampleTime; the count restarts when more than 3000 ms
     * have passed since the window began.
     */
    public int samplesInWindow = 0;
    public CountDownTimer sensorCountdown;
    /**
     * Volatile flags read by stopMeasurement to decide whether a countdown still needs cancelling;
     * each timer clears its own flag before it posts an end message.
     */
    public volatile boolean sensorTimerActive;
    public CountDownTimer timeoutCountdown;
    public volatile boolean timeoutTimerActive;
    /**
     * Static, so every instance shares it; startMeasurement sets it to qualityThreshold seconds
     * plus 5 s, e.g. a threshold of 12 gives 17000 ms.
     */
    public static int timeoutMs;
    public boolean cancelled = false;
    public boolean flashEnabled = false;
    public final String logTag = HeartRateMonitor.class.getSimpleName();
    public final String dataType = "heartrate";
    public long lastSampleTime = 0;
    public int signalQuality = 0;
    public final boolean debugMode = false;
    /**
     * Overwritten in attachView with the auto-stop interval minus 3; onQualityUpdate ends the run
     * when a reported quality reaches this value.
     */
    public int qualityThreshold = 12;
    public final int flashOffWhat = 100;
    public final int flashOnWhat = 101;
    /**
     * Ambient light in lux at or below which the torch is switched on.
     */
    public final int lightThreshold = 50;
    /**
     * Stored by the light listener when the platform reports an accuracy change.
     */
    public int lightSensorAccuracy = 3;
    // 1: finish with result, 2: stop and notify the view, 3: sensor countdown elapsed
    public final Handler stateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Messages are posted by the countdowns, the watch message handler and
            // restartMeasurement, and are handled on the Looper of the thread that built this
            // monitor. Message 1 is dropped unless heartRate is above 39, so a run that reached
            // its timeout with good quality but no plausible value just stays open.
            switch (message.what) {
                case 1:
                    if (heartRate > 39) {
                        if (view != null) view.setProgress(100);
                        onMeasurementComplete();
                    }
                    break;
                case 2:
                    stopMeasurement();
                    if (view != null)
                        view.onReady(HeartRateMonitor.this, sensorMode);
                    break;
                case 3: {
                    // Each tracker is checked on its own: a run succeeds only if its tracker is
                    // still running and signalQuality has reached 5; otherwise the run is stopped
                    // and the view is returned to its ready state.
                    if (sensorTracker != null) {
                        if (sensorTracker.isRunning() && signalQuality >= 5) {
                            stateHandler.sendEmptyMessage(1);
                        } else {
                            stateHandler.sendEmptyMessage(2);
                        }
                    }
                    if (cameraTracker != null) {
                        if (cameraTracker.isRunning() && signalQuality >= 5) {
                            stateHandler.sendEmptyMessage(1);
                        } else {
                            stateHandler.sendEmptyMessage(2);
                        }
                    }
                    break;
                }
            }
            return true;
        }
    });
    // Switches the flash depending on the ambient light level
    public final Handler lightHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case flashOffWhat:
                    // Each case first checks the current torch state, so repeated messages for the
                    // same light level cause no extra switching or logging.
                    if (cameraTracker != null && cameraTracker.isFlashOn()) {
                        cameraTracker.setTorch(false);
                        Timber.tag(logTag).i(" Flash led change: OFF");
                    }
                    break;
                case flashOnWhat:
                    if (cameraTracker != null && !cameraTracker.isFlashOn()) {
                        cameraTracker.setTorch(true);
                        Timber.tag(logTag).i(" Flash led change: ON");
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * Set by registerLightSensor and cleared by unregisterLightSensor; stopMeasurement treats a
     * non-null lightSensor as a sign that a listener must be released.
     */
    public LightSensorListener lightListener = null;
    public Sensor lightSensor = null;
    public SensorManager sensorManager = null;
    /**
     * Time of the last accepted light reading, used to allow at most one torch decision every 200
     * ms.
     */
    public long lastLightTime = 0;

    /**
     * The application object must be App, since analytics comes from it. Nothing starts here;
     * attachView begins the first run.
     */
    public HeartRateMonitor(Context context, VideoView preview, HeartRateRepository measurementRepository, SettingsStore preferences, ExportHelper helper) {
        this.context = context;
        this.previewVideo = preview;
        this.measurementRepository = measurementRepository;
        this.preferences = preferences;
        this.helper = helper;
        this.analytics = ((App) context.getApplicationContext()).getAnalytics();
    }

    /**
     * Posted to the main looper from onMeasurementComplete, because the view visibility must
     * change on the UI thread.
     */
    private void hidePreview() {
        previewVideo.setVisibility(View.INVISIBLE);
        previewVideo.invalidate();
    }

    /**
     * Runs on the database executor through saveMeasurementRecord, so the insert and
     * view.saveRecord happen off the caller's thread. Beat data comes from the camera tracker when
     * present, else from the sensor tracker, else stays null.
     */
    private void saveMeasurement(int value, String device) {
        ArrayList ppgData = null;
        if (cameraTracker != null && cameraTracker.getBeatTracker() != null) {
            ppgData = cameraTracker.getBeatTracker().collectBeats();
        } else if (sensorTracker != null && sensorTracker.getBeatTracker() != null) {
            ppgData = sensorTracker.getBeatTracker().collectBeats();
        }
        // The start and end times are both the moment of saving.
        measurementRecord = new HeartRateRecord(value, System.currentTimeMillis(), System.currentTimeMillis(), device, dataType, ppgData);
        // The sample rate is 30 for camera runs and 50 when a sensor tracker exists, whether or not
        // history is saved.
        measurementRecord.setSampleRate(30f);
        if (preferences.isAutoSave()) {
            if (sensorTracker != null) {
                measurementRecord.setSampleRate(50f);
            }
            // The row id returned by the insert is stored on the record so the view can refer to
            // the saved row; -1 in the else branch marks a record that was not stored.
            long rowId = measurementRepository.insert(measurementRecord);
            measurementRecord.setId(rowId);
            preferences.setUpdateLast(true);
        } else {
            measurementRecord.setId(-1);
            if (sensorTracker != null) {
                measurementRecord.setSampleRate(50f);
            }
        }
        if (view != null) view.saveRecord(measurementRecord);
    }

    private void hidePreviewOnMain() {
        previewVideo.setVisibility(View.INVISIBLE);
        previewVideo.invalidate();
    }

    /**
     * Reports a camera start failure, but only when no hardware sensor is available. Device
     * details, supported flash modes joined with a leading bar (e.g. off and torch give
     * "|off|torch") and the preview fps range as "min|max" go to analytics; any failure while
     * collecting them is logged, and the error is shown either way.
     */
    @Override
    public void onError(Exception e, Camera.Parameters parameters) {
        if (!sensorAvailable) {
            try {
                Bundle eventExtra = new Bundle();
                eventExtra.putString("manufacturer", Build.MANUFACTURER);
                eventExtra.putString("device", Build.DEVICE);
                eventExtra.putString("model", Build.MODEL);
                eventExtra.putString("android_version", Build.VERSION.RELEASE);
                eventExtra.putString("device_id", ExportHelper.getAndroidId(context));
                eventExtra.putString("version", ExportHelper.getAppVersionName(context));
                eventExtra.putString("camera", Build.MANUFACTURER);
                eventExtra.putString("error_message", e.getMessage());
                List<String> modes = parameters.getSupportedFlashModes();
                String flash = "";
                if (modes.size() > 0) {
                    for (int i = 0; i < modes.size(); i++) {
                        flash += "|" + modes.get(i);
                    }
                }
                eventExtra.putString("camera_flash_mode", flash);
                int[] fps = new int[2];
                parameters.getPreviewFpsRange(fps);
                eventExtra.putString("camera_fps_preview", "" + fps[0] + "|" + fps[1]);
                analytics.logEvent("startCameraErrorLog", eventExtra);
            } catch (Exception ee) {
                ee.printStackTrace();
                Timber.tag(logTag).d(ExportHelper.getStackTraceString(ee));
            }
            if (view != null) view.showError(7);
        }
    }

    /**
     * A true argument means the finger left the lens: quality drops to 0, so progress starts over
     * on return. Otherwise, while quality is at most 12, the status shows processing from quality
     * 2 and searching below that.
     */
    @Override
    public void onFingerChanged(boolean leftFinger) {
        if (leftFinger) {
            signalQuality = 0;
            if (view != null) {
                view.setValueDimmed(true);
                Timber.tag(logTag).d("onFingerOut() OUT");
                view.setStatusText(R.string.status_finger_out);
            }
        } else {
            if (signalQuality <= 12 && view != null) {
                if (signalQuality >= 2) {
                    view.setStatusText(R.string.status_processing);
                } else {
                    view.setStatusText(R.string.status_searching);
                }
            }
        }
        // The finger indicator is only driven in camera mode on devices reporting several rear
        // cameras.
        if (!sensorMode && helper.hasMultipleRearCameras()) {
            if (view != null) view.setFingerDetected(leftFinger);
        }
    }

    /**
     * Receives a value and quality level from the active tracker; values below 28 are never taken
     * as a heart rate. At quality 5 or more, the value is shown at full strength and later weak
     * values stop replacing it. Progress is min(10, quality - 2) * 10 and is applied only above
     * 10: quality 7 gives 50 %, quality 3 gives 10 and leaves progress unchanged.
     */
    @Override
    public void onQualityUpdate(int value, int quality) {
        signalQuality = quality;
        if (view != null) {
            if (signalQuality >= 1) view.setLiveValue(value);
            if (signalQuality >= 5 && value >= 28) {
                view.setHeartRate(value);
                view.setValueDimmed(false);
                allowSensorUpdates = false;
            } else if (value >= 28 && signalQuality >= 2 && allowSensorUpdates) {
                view.setHeartRate(value);
                view.setValueDimmed(true);
            } else {
                view.setValueDimmed(true);
            }
            if (quality <= 12) {
                if (signalQuality >= 2) {
                    view.setStatusText(R.string.status_processing);
                    int percent = Math.min(10, (quality - 2)) * 10;
                    if (percent > 10) {
                        view.setProgress(percent);
                    }
                    if (value >= 28) {
                        heartRate = value;
                    }
                    Timber.tag(logTag).d("Measure progress: %s", percent);
                }
            } else {
                view.setStatusText(R.string.heart_rate_result);
                view.setProgress(100);
                if (value >= 28) {
                    heartRate = value;
                }
            }
            Timber.tag(logTag).d("Measure quality: %s", quality);
            if (quality >= qualityThreshold) {
                onMeasurementComplete();
                view.setStatusText(R.string.status_finish);
            }
            // With auto-stop turned off, the run also ends as soon as a heart rate is known and
            // quality falls below 5, for example when the finger is lifted.
            if (!preferences.isAutoStop() && heartRate > -1 && quality < 5) {
                onMeasurementComplete();
            }
        }
    }

    @Override
    public void onSensorTick(long t, int value) {
    }

    /**
     * In light-sensor mode, the summed reading is the heart-rate value and the last reading
     * decides whether quality rises (see updateMeasurement). In other modes, samples only feed the
     * graph and the 3-second sample count.
     */
    @Override
    public void onSensorSample(long sample, long samplesSize, float sumRead, float lastRead) {
        if (lightSensorMode) {
            updateMeasurement((int) sumRead, (int) lastRead);
        } else {
            if (preferences.isGraphEnable()) {
                if (view != null) view.onLightValue(sample, sumRead);
            }
            long nowMs = System.currentTimeMillis();
            if (nowMs - lastSampleTime > 3000) {
                lastSampleTime = nowMs;
                samplesInWindow = 0;
            }
            samplesInWindow++;
        }
    }

    @Override
    public void onSensorValue(long t, int value) {
    }

    /**
     * Runs startMeasurement again, which leaves an already running tracker untouched and only
     * resets the progress and displayed value.
     */
    @Override
    public void onStart() {
        startMeasurement();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onReset() {
    }

    /**
     * Cancellation is shown only as error 13; trackers and timers are left as they are.
     */
    @Override
    public void onCancelled() {
        if (view != null) {
            view.showError(13);
        }
    }

    /**
     * Used only in light-sensor mode. Any earlier timer is cancelled first so that only one can
     * post end messages. On finish, quality 6 or more requests the result; otherwise the run
     * stops.
     */
    public final void startTimeoutCountdown() {
        if (timeoutCountdown != null) {
            timeoutCountdown.cancel();
        }
        timeoutCountdown = new CountDownTimer(timeoutMs, 1000) {
            @Override
            public void onFinish() {
                // The flag is cleared before posting, so the stopMeasurement that follows skips a
                // timer that has already run out.
                timeoutCountdown.cancel();
                timeoutTimerActive = false;
                if (signalQuality >= 6) {
                    stateHandler.sendEmptyMessage(1);
                } else {
                    stateHandler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Timber.tag(logTag).d("time: %s", millisUntilFinished);
                // During the last 10 s, and only once some signal exists, progress climbs in steps
                // of ten.
                if (millisUntilFinished <= 10000 && signalQuality >= 1) {
                    // Rounds the remaining seconds: 7000 ms left gives 110 - 70 = 40 %, and 10000
                    // ms gives 10 %.
                    int percent = 110 - (Math.round((float) millisUntilFinished / 1000f) * 10);
                    if (percent % 10 == 0 && view != null) {
                        view.setProgress(percent);
                    }
                    Timber.tag(logTag).d("percent %s", percent);
                }
                // With under a second left and no signal at all, the run is stopped from here
                // rather than in onFinish.
                if (millisUntilFinished <= 1000 && signalQuality < 1) {
                    timeoutCountdown.cancel();
                    timeoutTimerActive = false;
                    stateHandler.sendEmptyMessage(2);
                    Timber.tag(logTag).d("No result and time out");
                }
            }
        };
        timeoutTimerActive = true;
        timeoutCountdown.start();
    }

    /**
     * Used in camera, hardware-sensor and watch-less modes other than light-sensor mode; when it
     * runs out, message 3 makes stateHandler decide between finishing and stopping based on
     * tracker state and quality.
     */
    public final void startSensorCountdown() {
        if (sensorCountdown != null) {
            sensorCountdown.cancel();
        }
        sensorCountdown = new CountDownTimer(timeoutMs, 1000) {
            @Override
            public void onFinish() {
                sensorTimerActive = false;
                sensorCountdown.cancel();
                stateHandler.sendEmptyMessage(3);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Timber.tag(logTag).d("time: %s", millisUntilFinished);
            }
        };
        sensorTimerActive = true;
        sensorCountdown.start();
    }

    /**
     * Only the "/measureLive" path is handled. A positive failed value shows error 15 for 1 and 16
     * for anything else, and time_out stops the run. Otherwise the watch's value and percent are
     * shown as is. Missing keys read as 0 or false, so an empty bundle shows 0 with a processing
     * status.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Timber.tag(logTag).i("Measurement requested: %s", messageEvent.getPath());
        if (messageEvent.getPath().equals("/measureLive")) {
            Bundle b = parseBundle(messageEvent.getData());
            int value = b.getInt("heart_rate");
            int percent = b.getInt("percent");
            boolean finish = b.getBoolean("finish");
            boolean time_out = b.getBoolean("time_out");
            int failed = b.getInt("failed");
            Timber.tag(logTag).i("Measurement data: %s", value);
            if (view != null) {
                if (failed > 0) {
                    view.showError(failed == 1 ? 15 : 16);
                } else if (time_out) {
                    stateHandler.sendEmptyMessage(2);
                } else {
                    view.setLiveValue(value);
                    view.setHeartRate(value);
                    view.setProgress(percent);
                    view.setValueDimmed(false);
                    heartRate = value;
                    // A finished watch reading posts message 1, which completes the run only if
                    // the value is above 39.
                    if (!finish) {
                        view.setStatusText(R.string.status_processing);
                    } else {
                        view.setStatusText(R.string.heart_rate_result);
                        view.setProgress(100);
                        stateHandler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }

    /**
     * Reads the payload as a marshalled Parcel holding one Bundle. Any RuntimeException during
     * parsing is logged and yields an empty Bundle, and the parcel is recycled in every case.
     */
    public Bundle parseBundle(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // The position is reset after unmarshall, because reading starts from the current
            // position.
            parcel.setDataPosition(0);
            Bundle out = parcel.readBundle(Bundle.class.getClassLoader());
            // Forces the Bundle to read its contents now, while the parcel is still valid; it is
            // recycled in the finally block.
            out.isEmpty();
            return out;
        } catch (RuntimeException e) {
            Timber.tag(logTag).d(ExportHelper.getStackTraceString(e));
            return new Bundle();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Logs a completion event plus a result event named for sensor or camera mode, with firmware
     * as release and SDK level, e.g. "13-33". It reads heartRate, so it has to run before
     * onMeasurementComplete resets it.
     */
    public final void logMeasurementResult() {
        Bundle bundle = new Bundle();
        bundle.putString("AppActivity", "measurement.completed");
        analytics.logEvent("MeasureLogs", bundle);
        Bundle measureResult = new Bundle();
        if (sensorMode) {
            measureResult.putString("ResultHRMsensor", "" + heartRate);
            measureResult.putString("DeviceFirmware", Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT);
            analytics.logEvent("MeasurementResultSensor", measureResult);
        } else {
            measureResult.putString("Result", "" + heartRate);
            measureResult.putString("DeviceFirmware", Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT);
            analytics.logEvent("MeasurementResult", measureResult);
        }
    }

    /**
     * Ends the run and, when a heart rate is known, logs it, optionally vibrates and saves it; a
     * run without a value is logged as aborted instead.
     */
    public final void onMeasurementComplete() {
        if (sensorAvailable) {
            Timber.tag(logTag).i("!! >> onMeasurementCompleteSensor");
        } else {
            Timber.tag(logTag).i("!! >> onMeasurementComplete");
        }
        // Stopping first cancels both countdowns and stops the trackers before the result is
        // handled.
        stopMeasurement();
        if (previewVideo != null) {
            new Handler(Looper.getMainLooper()).post(this::hidePreview);
        }
        // Because heartRate is reset after saving, a second call for the same run logs an abort
        // instead of saving a duplicate.
        if (heartRate != -1) {
            logMeasurementResult();
            if (preferences.isVibrate()) {
                ExportHelper.vibrate(context);
            }
            // The value is passed by copy into the background save, so the reset on the next line
            // does not affect the stored record.
            saveMeasurementRecord(heartRate);
            heartRate = -1;
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("AppActivity", "measurement.aborted");
            analytics.logEvent("MeasureLogs", bundle);
        }
    }

    /**
     * Resets the display, computes the timeout, then prepares the tracker for the current mode, or
     * checks the watch when the source is a wearable. A tracker that is already running is left
     * alone; a stopped one is reattached and the permission is checked again.
     */
    public final void startMeasurement() {
        Timber.tag(logTag).i("onStartMeasurement()");
        if (view != null) {
            view.setProgress(10);
            view.setHeartRate(0);
        }
        // For example, the default threshold of 12 gives 12 * 1000 + 5000 = 17000 ms.
        timeoutMs = qualityThreshold * 1000 + 5000;
        if (!helper.isWearSource()) {
            Bundle bundle = new Bundle();
            if (sensorMode) {
                bundle.putString("AppActivity", "measurement.started.sensor");
                analytics.logEvent("MeasureLogs", bundle);
                if (sensorTracker != null) {
                    if (!sensorTracker.isRunning()) {
                        sensorTracker.setCallback(this);
                        checkSensorPermission();
                    }
                } else {
                    // When a new tracker of one kind is built, the other kind is detached and
                    // dropped, so only one tracker reports to this monitor.
                    sensorTracker = new SensorTracker(context, sensorAvailable);
                    sensorTracker.setCallback(this);
                    if (cameraTracker != null) {
                        cameraTracker.setListener(null);
                        cameraTracker = null;
                    }
                    checkSensorPermission();
                }
            } else {
                bundle.putString("AppActivity", "measurement.started");
                analytics.logEvent("MeasureLogs", bundle);
                if (previewVideo != null) {
                    previewVideo.setVisibility(View.VISIBLE);
                    previewVideo.invalidate();
                }
                // From here on `flashAlwaysOn` holds the flash-always-on preference. It decides
                // whether the light sensor drives the flash.
                flashAlwaysOn = preferences.isUseFlash();
                if (cameraTracker != null) {
                    if (!cameraTracker.isRunning()) {
                        cameraTracker.setFlashOn(flashAlwaysOn);
                        cameraTracker.setListener(this);
                        checkCameraPermission();
                    }
                } else {
                    // The camera tracker is built with the preview view and the simple-mode
                    // preference.
                    cameraTracker = new CameraPreview(previewVideo, context, preferences.isSimpleMode());
                    cameraTracker.setFlashOn(flashAlwaysOn);
                    cameraTracker.setListener(this);
                    if (sensorTracker != null) {
                        sensorTracker.setCallback(null);
                        sensorTracker = null;
                    }
                    checkCameraPermission();
                }
            }
        } else {
            verifyWearApp();
        }
    }

    /**
     * Light-sensor path: quality is not reported by a tracker but counted here, one step for each
     * sample whose reading is at least 2. After two such samples the value is shown at full
     * strength; only positive sums become heartRate.
     */
    public final void updateMeasurement(int thumbSum, int reading) {
        if (view != null) {
            view.setLiveValue(thumbSum);
            if (reading >= 2) {
                signalQuality++;
            }
            if (signalQuality >= 2 && thumbSum != 0) {
                view.setHeartRate(thumbSum);
                view.setValueDimmed(false);
                allowSensorUpdates = false;
            } else if (thumbSum != 0 && signalQuality >= 1 && allowSensorUpdates) {
                view.setHeartRate(thumbSum);
                view.setValueDimmed(true);
            } else {
                view.setValueDimmed(true);
            }
            // With no counted samples, neither the status nor heartRate changes, so the timeout
            // countdown will end the run without a result.
            if (signalQuality >= 1) {
                view.setStatusText(R.string.status_processing);
                if (thumbSum > 0) {
                    heartRate = thumbSum;
                }
            }
        }
    }

    /**
     * Logs the save request, labels watch results as "Wearable device" and others with an empty
     * string, and moves the insert to the database executor.
     */
    public final void saveMeasurementRecord(final int hr) {
        Bundle bundle = new Bundle();
        bundle.putString("AppActivity", "measurement.save");
        analytics.logEvent("measurement_save_history", bundle);
        // Reads the source now, on the calling thread, so the background save uses the value in
        // effect when the result arrived.
        final String device = helper.isWearSource() ? "Wearable device" : "";
        AppDatabase.databaseExecutor.execute(() -> saveMeasurement(hr, device));
    }

    public final void stopMeasurement() {
        // The light sensor is registered only when the flash is not forced on (see
        // restartMeasurement); it is released whenever held, since the flag can change between runs.
        if (lightSensor != null) {
            // Clears pending torch messages and the listener fields.
            unregisterLightSensor();
        }
        // Countdowns are cancelled only when their flags say they are still active, because each
        // timer nulls nothing itself and finished timers clear their flags.
        if (sensorTimerActive) {
            sensorTimerActive = false;
            sensorCountdown.cancel();
            sensorCountdown = null;
        }
        // signalQuality is reset here only when a timeout countdown was still running.
        if (timeoutTimerActive) {
            signalQuality = 0;
            timeoutTimerActive = false;
            timeoutCountdown.cancel();
            timeoutCountdown = null;
        }
        // The trackers are stopped but kept, so a later startMeasurement can reuse them.
        if (sensorTracker != null) {
            sensorTracker.stop();
        }
        if (cameraTracker != null) {
            cameraTracker.stop();
        }
        // In watch mode this sends the stop request to every connected node and stops listening
        // for live readings.
        if (helper.isWearSource()) {
            requestWatchMeasure(true);
            Wearable.getMessageClient(context).removeListener(this);
        }
    }

    /**
     * Later show and hide calls and newly built camera trackers use this view.
     */
    public void setPreviewView(VideoView previewView) {
        previewVideo = previewView;
    }

    /**
     * Lets the view show its getting-started screen, or its ready state, before any measurement
     * begins.
     */
    public void notifyViewReady() {
        if (view != null) view.onReady(HeartRateMonitor.this, sensorMode);
    }

    /**
     * Without the camera permission, the view is asked to request it, and the run waits. With it,
     * the first run shows the camera getting-started screen if an attached view has not shown it
     * yet; otherwise the measurement starts.
     */
    public final void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (view != null) view.requestCameraPermission();
            Timber.tag(logTag).i("Request camera permission");
        } else {
            if (!preferences.isGettingStartedWasShowCam() && view != null) {
                notifyViewReady();
            } else {
                restartMeasurement();
            }
        }
    }

    /**
     * Resets progress and quality, starts the countdown for the mode and starts the active
     * tracker, dropping the tracker of the other kind. In watch mode it only sends the start
     * request. Any exception ends the run through message 2.
     */
    public final void restartMeasurement() {
        try {
            if (view != null) {
                view.setProgress(10);
                view.setStatusText(R.string.status_searching);
            }
            signalQuality = 0;
            if (!helper.isWearSource()) {
                if (lightSensorMode) {
                    startTimeoutCountdown();
                } else {
                    startSensorCountdown();
                }
                if (sensorMode) {
                    if (cameraTracker != null) {
                        cameraTracker.stop();
                        cameraTracker.setListener(null);
                        cameraTracker = null;
                    }
                    if (sensorTracker != null) {
                        sensorTracker.start();
                    }
                } else {
                    // The light sensor drives the torch only when the flash is not forced on.
                    if (!flashAlwaysOn) {
                        registerLightSensor();
                    }
                    if (sensorTracker != null) {
                        sensorTracker.stop();
                        sensorTracker.setCallback(null);
                        sensorTracker = null;
                    }
                    if (cameraTracker != null) {
                        // The camera preview starts asynchronously; readings arrive later through
                        // onQualityUpdate and onFingerChanged.
                        cameraTracker.startPreviewAsync();
                    }
                }
            } else {
                requestWatchMeasure(false);
            }
        } catch (Exception e) {
            Timber.tag(logTag).d(ExportHelper.getStackTraceString(e));
            stateHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Same flow as checkCameraPermission, for the body sensor permission and the sensor
     * getting-started screen.
     */
    public final void checkSensorPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            if (view != null) view.requestSensorPermission();
            Timber.tag(logTag).i("Request sensor permission");
        } else {
            if (!preferences.isGettingStartedWasShow() && view != null) {
                notifyViewReady();
            } else {
                restartMeasurement();
            }
        }
    }

    /**
     * Registers only while a camera tracker exists, since the listener controls its torch. Returns
     * the platform's registration result, or false when there is no camera tracker, no light
     * sensor, or an exception occurs.
     */
    public final boolean registerLightSensor() {
        try {
            if (cameraTracker != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                lightListener = new LightSensorListener();
                lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (lightSensor != null) {
                    return sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    Timber.tag(logTag).i("light sensor not available");
                }
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * Derives the modes: all three sensor preferences give sensorAvailable, and the first two with
     * the third off give lightSensorMode. The threshold is the auto-stop interval minus 3, e.g.
     * "15" gives 12; a non-numeric value throws NumberFormatException before any measurement
     * starts.
     */
    public void attachView(MonitorView view) {
        this.view = view;
        sensorAvailable = preferences.isHardwareSensorEnable() && preferences.isHrmSensor() && preferences.isHrmSensorN4();
        lightSensorMode = preferences.isHardwareSensorEnable() && preferences.isHrmSensor() && !preferences.isHrmSensorN4();
        sensorMode = sensorAvailable || lightSensorMode;
        qualityThreshold = Integer.parseInt(preferences.getAutoStopInterval()) - 3;
        // Attaching a view always starts a measurement right away.
        startMeasurement();
    }

    /**
     * Looks for watch nodes that advertise the companion capability; filter 0 asks for all such
     * nodes, not only reachable ones. With at least one node, it listens for live messages and
     * then either shows the watch getting-started screen or starts. Otherwise, it shows error 14.
     */
    public final void verifyWearApp() {
        CapabilityClient capabilityClient = Wearable.getCapabilityClient(context);
        Task<CapabilityInfo> capabilityTask =
                capabilityClient.getCapability("verify_remote_example_wear_app", 0);
        capabilityTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
            @Override
            public void onComplete(Task<CapabilityInfo> task) {
                if (task.isSuccessful()) {
                    Set<Node> nodes = task.getResult().getNodes();
                    if (nodes.size() > 0) {
                        Timber.tag(logTag)
                                .i("Wear app found: " + nodes);
                        Wearable.getMessageClient(context).addListener(HeartRateMonitor.this);
                        if (!preferences.isGettingStartedWasShowWear() && view != null) {
                            notifyViewReady();
                        } else {
                            restartMeasurement();
                        }
                    } else {
                        if (view != null) view.showError(14);
                    }
                } else {
                    if (view != null) view.showError(14);
                    Timber.tag(logTag)
                            .i("Failed CapabilityApi: " + task.getException());
                }
            }
        });
    }

    public final void requestWatchMeasure(final boolean stop) {
        Timber.tag(logTag)
                .i("RequestMeasureService starting a request to the watch.");
        // Asks for the currently connected nodes and sends each a start or stop path with no
        // payload.
        NodeClient nodeClient = Wearable.getNodeClient(context);
        final MessageClient messageClient = Wearable.getMessageClient(context);
        Task<List<Node>> nodesTask = nodeClient.getConnectedNodes();
        nodesTask.addOnCompleteListener(new OnCompleteListener<List<Node>>() {
            @Override
            public void onComplete(Task<List<Node>> task) {
                if (task.isSuccessful()) {
                    List<Node> nodes = task.getResult();
                    if (nodes.size() > 0) {
                        for (Node n : nodes) {
                            // Each send waits with Tasks.await, which may not run on the main
                            // thread, where the completion listener runs; hence one new thread per
                            // node.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String what = stop ? "/measureNowLiveStop" : "/measureNowLive";

                                    Task<Integer> sendMessageTask = messageClient.sendMessage(n.getId(), what, null);
                                    try {
                                        // A failed send is only logged; the run carries on and
                                        // waits for a watch message or the countdown.
                                        Tasks.await(sendMessageTask);
                                        if (!sendMessageTask.isSuccessful()) {
                                            Timber.tag(logTag)
                                                    .d("Request Open wear app failed to send message to watch: " + sendMessageTask.getException());
                                        }
                                    } catch (ExecutionException exception) {
                                        exception.printStackTrace();
                                    } catch (InterruptedException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } else {
                        Timber.tag(logTag)
                                .i("Failed startWearWatchMeasure: watch not connected");
                        if (view != null) view.showError(14);
                    }
                } else {
                    Timber.tag(logTag)
                            .i("Failed startWearWatchMeasure: " + task.getException());
                    if (view != null) view.showError(14);
                }
            }
        });
        // A failed node lookup reaches both this listener and the unsuccessful branch above, and
        // both report error 14.
        nodesTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Timber.tag(logTag)
                        .i("Failed startWearWatchMeasure: " + e.getMessage());
                if (view != null) view.showError(14);
            }
        });
    }

    public final void unregisterLightSensor() {
        try {
            // Pending torch messages are dropped so a queued switch cannot run after the sensor is
            // released; any exception here is ignored.
            lightHandler.removeCallbacksAndMessages(null);
            sensorManager.unregisterListener(lightListener);
            lightListener = null;
            lightSensor = null;
            Timber.tag(logTag).i("light sensor unregistered");
        } catch (Exception e) { }
    }

    /**
     * Inner listener for ambient light; it writes lightSensorAccuracy and lastLightTime on the
     * monitor and posts torch requests to lightHandler.
     */
    public class LightSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Timber.tag(logTag).i("Sensor Accuracy Light: " + accuracy);
            if (sensor.getType() == Sensor.TYPE_LIGHT) {
                lightSensorAccuracy = accuracy;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // The values are copied because the platform may reuse the event object after this
                // callback.
                float[] value = event.values.clone();
                float lux = value[0];
                Timber.tag(logTag).i(" Light changed to: " + lux + " LUX");
                // A zero reading is ignored, and decisions are throttled to one per 200 ms. For
                // example, 30 lux turns the torch on and 120 lux turns it off.
                if (lux != 0 && System.currentTimeMillis() - lastLightTime > 200) {
                    if (lux <= lightThreshold) {
                        lightHandler.sendEmptyMessage(flashOnWhat);
                    } else {
                        lightHandler.sendEmptyMessage(flashOffWhat);
                    }
                    lastLightTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Hiding is posted to the main thread, while stopping runs at once on the calling thread.
     */
    public void stopAndHide() {
        if (previewVideo != null) {
            new Handler(Looper.getMainLooper()).post(this::hidePreviewOnMain);
        }
        stopMeasurement();
    }

}
