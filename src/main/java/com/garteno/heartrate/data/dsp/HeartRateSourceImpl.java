/*
 * Runs one heart-rate measurement from either a camera-based HeartRate source or an HrmSensor, and
 * shows its progress and value on resultView. updateSensorFlags reads preferences into useN4Sensor
 * and useHrmSensor; until it is called both are false, so startMeasurement takes the camera path.
 * startMeasurement keeps one source, checks the permission and the first-run prompt, then
 * beginMeasurement starts a timer and the source. Readings arrive through onSensorReading and
 * onSample, which set result. finishMeasurement stops everything, logs analytics events, saves a
 * result other than -1 on a background thread, then resets result to -1.
 */
package com.garteno.heartrate.data.dsp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.AppSettings;
import core.CameraTimer;
import core.DataLayer;
import core.HeartRateListener;
import core.HeartRateSource;
import core.HostActivity;
import core.HrmSensor;
import core.Injected;
import core.MeasurementView;
import core.MessageHandlerCallback;
import core.PermissionUtils;
import core.PrefManager;
import core.ResultListener;
import core.SaveHistoryRunnable;
import core.SensorTimer;
import core.Utils;
import core.VideoViewRunnable;

public class HeartRateSourceImpl implements HeartRateSource, HeartRateListener, HeartRateListener.Callback {

    @Injected
    public DataLayer.DataManager mDataManager;

    @Injected
    public PrefManager mPrefManager;

    public VideoView videoView;

    private final String tag = HeartRateSourceImpl.class.getSimpleName();

    /**
     * Static, so every instance shares it; it is set by startMeasurement and read when a timer is
     * created.
     */
    private static int autoStopMillis;
    private boolean useN4Sensor;
    private boolean useHrmSensor;

    private HeartRate heartRate;
    private HrmSensor hrmSensor;
    private CameraTimer cameraTimer;
    private SensorTimer sensorTimer;

    private Handler handler = new Handler();
    private ResultListener listener;
    /**
     * -1 means no reading has been accepted; finishMeasurement treats -1 as an aborted
     * measurement.
     */
    private int result = -1;
    public MeasurementView resultView;
    private volatile boolean cameraTimerActive;
    private volatile boolean sensorTimerActive;
    /**
     * While true, early readings that are not yet confirmed may still be shown; it is cleared by
     * the first confirmed reading.
     */
    private boolean flashPending = true;
    private boolean pendingFlag = false;
    private int sampleCount = 0;
    private boolean stopped = false;
    /**
     * Start of the current 3-second counting window used by onSample on the camera path.
     */
    private long windowStart = 0;
    private String typeName = "heartrate";
    /**
     * Set from the reading count in onSensorReading, counted up in onSample, and reset to 0 by
     * beginMeasurement and by stopMeasurement when the sensor timer was active.
     */
    private int beatCount = 0;
    private Handler callbackHandler = new Handler(new MessageHandlerCallback(this));
    private HostActivity context;

    public HeartRateSourceImpl(HostActivity context, VideoView videoView, DataLayer.DataManager dataManager, PrefManager prefManager) {
        this.context = context;
        this.videoView = videoView;
        this.mDataManager = dataManager;
        this.mPrefManager = prefManager;
    }

    /**
     * Timer length is the auto_stop_interval preference in seconds plus 5 s; the default "15"
     * gives 15*1000+5000 = 20000 ms. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public final void startMeasurement() {
        resultView.setProgress(10);
        resultView.showHeartRate(0);

        // auto-stop interval in milliseconds plus a 5 second margin
        autoStopMillis = Integer.parseInt(mPrefManager.prefs.preferences.getString("auto_stop_interval", "15")) * 1000 + 5000;


        if (useN4Sensor || useHrmSensor) {

            FlurryAgent.logEvent("measurement.started.sensor");

            // On first sensor use the camera source is stopped and dropped, so only one source
            // ever feeds this object.
            if (this.hrmSensor == null) {

                this.hrmSensor = new HrmSensor(this.context, this.useN4Sensor);

                this.hrmSensor.listener = this;

                if (this.heartRate != null) {
                    this.heartRate.stop();
                    this.heartRate.dataSink = null;
                    this.heartRate = null;
                }
                checkBodySensorPermission();
            } else {

                // If the sensor is already running, nothing is restarted.
                if (!this.hrmSensor.running) {
                    this.hrmSensor.listener = this;
                    checkBodySensorPermission();
                }
            }

        } else {

            FlurryAgent.logEvent("measurement.started");
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.invalidate();
            }

            // Reuse an idle camera source, create one if none exists, or return when it is already
            // running with an open camera.
            if (heartRate != null && !(heartRate.camera != null && heartRate.running)) {
                heartRate.dataSink = this;
            } else if (heartRate == null) {
                heartRate = new HeartRate(videoView, context, mPrefManager.prefs.preferences.getBoolean("simpleMode", false));
                heartRate.dataSink = this;
                if (hrmSensor != null) {
                    hrmSensor.stop();
                    hrmSensor.listener = null;
                    hrmSensor = null;
                }
            } else {
                return;
            }

            // Without camera permission the view asks for it and the measurement does not begin.
            if (PermissionUtils.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (this.resultView != null) {
                    this.resultView.requestCameraPermission();
                }
                return;
            } else if (!mPrefManager.prefs.preferences.getBoolean("GettingStartedWasShownCam", false) && this.resultView != null) {
                // The first time, a getting-started prompt is shown instead; it receives this
                // object, so it can start again later through restart.
                showStartPrompt();
            } else {
                beginMeasurement();
            }
        }
    }

    private void finishMeasurement() {
        stopMeasurement();
        if (videoView != null) {
            // Posted to the main looper so the runnable runs on the UI thread, whatever thread
            // called finishMeasurement.
            new Handler(Looper.getMainLooper()).post(new VideoViewRunnable(this));
        }
        if (this.result != -1) {
            FlurryAgent.logEvent("measurement.completed");
            Map<String, String> params = new HashMap<>();

            if (useN4Sensor || useHrmSensor) {
                params.put("Result HRM sensor", "" + this.result);
                params.put("Device firmware", Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT);
                FlurryAgent.logEvent("measurement.result.sensor", params);
            } else {
                params.put("Result", "" + this.result);
                params.put("Device firmware", Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT);
                FlurryAgent.logEvent("measurement.result", params);
            }
            if (mPrefManager.prefs.preferences.getBoolean("vibrate", false)) {
                Utils.vibrate(context);
            }
            // The value is copied before the field is reset to -1, so the save gets it and the
            // next measurement starts with no result.
            int result = this.result;
            FlurryAgent.logEvent("measurement.save_history");
            // History is saved on a new thread so the caller is not blocked.
            new Thread(new SaveHistoryRunnable(this, result)).start();

            this.result = -1;
        } else {
            FlurryAgent.logEvent("measurement.aborted");
        }
    }

    public final void showStartPrompt() {
        if (this.resultView != null) {
            if (useN4Sensor || useHrmSensor) {
                this.resultView.showGettingStarted(this, true);
            } else {
                this.resultView.showGettingStarted(this, false);
            }
        }
    }

    @Override
    public final void onAborted() {
        if (this.resultView != null) {
            this.resultView.showError(13);
        }
    }

    /**
     * Same permission-then-prompt flow as the camera path, using BODY_SENSORS and its own
     * GettingStartedWasShown flag.
     */
    private void checkBodySensorPermission() {
        if (PermissionUtils.checkSelfPermission(this.context, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            if (this.resultView != null) {
                this.resultView.requestBodySensorPermission();
            }
            return;
        } else if (!mPrefManager.prefs.preferences.getBoolean("GettingStartedWasShown", false) && this.resultView != null) {
            showStartPrompt();
        } else {
            beginMeasurement();
        }
    }

    @Override
    public final void onSensorReading(int value, int cnt) {

        beatCount = cnt;
        if (resultView != null) {
            resultView.onNewReading();
            if (cnt >= 5 && value >= 28) {
                resultView.showHeartRate(value);
                resultView.setSearching(false);
                flashPending = false;
            } else {
                if (value >= 28 && cnt >= 3 && flashPending) {
                    resultView.showHeartRate(value);
                }

                resultView.setSearching(true);
            }
            // Only at cnt 15 or more does this method store result and fill the progress bar.
            if (cnt >= 15) {
                resultView.showStatus(2131296396);

                resultView.setProgress(100);
                if (value >= 28) {
                    result = value;
                }

            } else {
                if (cnt >= 5) {
                    resultView.showStatus(2131296459);
                    // Progress grows by 10 per reading after the fifth. For example cnt 7 gives
                    // (7-5)*10+10 = 30. cnt 5 gives 10, which is skipped because startMeasurement
                    // already set 10.
                    int progress = (cnt - 5) * 10 + 10;

                    if ((progress % 10 == 0) && progress > 10) {
                        resultView.setProgress(progress);
                    }
                }

            }
            // Auto-stop when cnt reaches the interval preference. If that interval is below 15,
            // this method has not yet stored a result, so unless onSample set one,
            // finishMeasurement logs an abort.
            if (cnt >= Integer.parseInt(mPrefManager.prefs.preferences.getString("auto_stop_interval", "15")) && Boolean.valueOf(mPrefManager.prefs.preferences.getBoolean("autoStop", true))) {
                finishMeasurement();
                resultView.showStatus(2131296455);
            }

            // With auto-stop off, a stored result ends the measurement once the count drops back
            // under 5.
            if (!Boolean.valueOf(mPrefManager.prefs.preferences.getBoolean("autoStop", true)) && result >= 0 && cnt < 5) {
                finishMeasurement();
            }
        }
    }

    @Override
    public final void onCameraError(Exception t, Camera.Parameters param) {

        if (useN4Sensor) {
            FlurryAgent.onError("HeartRateSensor", t.toString(), t.toString());
        } else {
            try {
                FlurryAgent.onError("HeartRate", t.toString(), t.toString());

                Map<String, String> params = new HashMap<String, String>();
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("device", Build.DEVICE);
                params.put("model", Build.MODEL);
                params.put("android_version", Build.VERSION.RELEASE);
                params.put("device_id", Utils.getDeviceId(context));
                params.put("version", Utils.getAppVersion(context));
                params.put("camera", Build.MANUFACTURER);
                params.put("erro_message", t.getMessage());

                // getSupportedFlashModes returns null when flash isn't supported; the resulting
                // exception is caught below, so the error is still shown. Modes are joined as
                // "|off|torch".
                List<String> flashModesLig = param.getSupportedFlashModes();
                String supnao = "";
                if (flashModesLig.size() > 0) {
                    for (int i = 0; i < flashModesLig.size(); i++) {
                        supnao = supnao + "|" + flashModesLig.get(i);
                    }
                }

                params.put("camera_flash_mode", supnao);

                int[] previewFpsRange = new int[2];
                param.getPreviewFpsRange(previewFpsRange);
                // Logged as "min|max" of the preview frame-rate range.
                params.put("camera_fps_preview", previewFpsRange[0] + "|" + previewFpsRange[1]);
                params.put("camera_open_count", "" + AppSettings.getInstance(context).preferences.getInt("Camera.open()", 0));

                FlurryAgent.logEvent("startCamera.errorLog", params);

            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }
            if (resultView != null) {
                resultView.showError(7);
            }
        }

        try {
            throw new Exception("onCameraError");
        } catch (Exception e) {
        }

    }

    @Override
    public final void onSample(long t, float sample, float sample2) {

        if (useHrmSensor) {

            int sample1 = (int) sample;
            int rate = (int) sample2;

            if (resultView != null) {
                resultView.onNewReading();
                if (rate >= 2) {
                    beatCount = beatCount + 1;
                }

                if (beatCount < 2 || sample1 == 0) {

                    if (sample1 != 0 && beatCount > 0 && flashPending) {
                        resultView.showHeartRate(sample1);
                    }

                    resultView.setSearching(true);
                } else {
                    resultView.showHeartRate(sample1);
                    resultView.setSearching(false);
                    flashPending = false;
                }

                if (beatCount > 0) {
                    resultView.showStatus(2131296459);
                    if (sample1 > 0) {
                        result = sample1;
                    }
                }
            }

        } else {

            if (mPrefManager.prefs.preferences.getBoolean("graphEnabled", true) == true && resultView != null) {
                resultView.addGraphPoint(t, sample);
            }

            long curTime = System.currentTimeMillis();
            // The first sample always opens a new window, because windowStart starts at 0; after
            // that, sampleCount restarts every 3 seconds.
            if (curTime - windowStart > 3000) {
                windowStart = curTime;
                sampleCount = 0;
            }
            sampleCount++;
        }
    }

    /**
     * Each step runs only if its timer or source exists, so a second call does nothing more.
     * beatCount is reset only on the sensor-timer path.
     */
    public final void stopMeasurement() {
        if (this.cameraTimerActive) {
            this.cameraTimerActive = false;
            this.cameraTimer.cancel();
            this.cameraTimer = null;
        }

        if (this.sensorTimerActive) {
            this.beatCount = 0;
            this.sensorTimerActive = false;
            this.sensorTimer.cancel();
            this.sensorTimer = null;
        }
        if (hrmSensor != null) {
            hrmSensor.stop();
        }

        if (heartRate != null) {
            heartRate.stop();
        }
    }

    private void beginMeasurement() {
        try {
            if (resultView != null) {
                resultView.setProgress(10);
                resultView.showStatus(2131296461);
            }

            this.beatCount = 0;

            // Only the HRM path uses the sensor timer; both camera and N4 measurements use the
            // camera timer.
            if (useHrmSensor) {
                startSensorTimer();
            } else {
                startCameraTimer();
            }

            // The unused source is released before the chosen one starts, so only one feeds
            // readings.
            if (useN4Sensor || useHrmSensor) {

                if (heartRate != null) {
                    heartRate.stop();
                    heartRate.dataSink = null;
                    heartRate = null;
                }

                if (hrmSensor != null) {
                    hrmSensor.start();
                }

            } else {

                if (hrmSensor != null) {
                    hrmSensor.stop();
                    hrmSensor.listener = null;
                    hrmSensor = null;
                }

                if (heartRate != null) {
                    heartRate.start2();
                }
            }
        } catch (Exception e) {
            Utils.logException(e);
            stopMeasurement();
            onAborted();
        }
    }

    private void startCameraTimer() {
        // The previous timer is cancelled so that only one counts down, using autoStopMillis from
        // the latest startMeasurement.
        if (cameraTimer != null) {
            cameraTimer.cancel();
        }

        cameraTimer = new CameraTimer(this, autoStopMillis);

        cameraTimerActive = true;
        cameraTimer.start();
    }

    private void startSensorTimer() {
        if (sensorTimer != null) {
            sensorTimer.cancel();
        }

        sensorTimer = new SensorTimer(this, autoStopMillis);

        sensorTimerActive = true;
        sensorTimer.start();
    }

    @Override
    public final void restart() {
        startMeasurement();
    }

    /**
     * If the device has a heart-rate sensor and hardwareSensorEnable is on, body-sensor permission
     * is requested, otherwise camera permission. Both flags need hardwareSensorEnable and
     * hrmSensor, and hrmSensorN4 decides which one is set, so at most one is true. With default
     * preferences both are false, giving the camera path.
     */
    public final synchronized void updateSensorFlags() {
        if (context.getPackageManager().
                hasSystemFeature(
                        PackageManager.FEATURE_SENSOR_HEART_RATE) && mPrefManager.prefs.preferences.getBoolean("hardwareSensorEnable", true) == true) {

            if (resultView != null) {
                resultView.requestBodySensorPermission();
            }

        } else {
            if (resultView != null) {
                resultView.requestCameraPermission();
            }
        }

        useN4Sensor = (mPrefManager.prefs.preferences.getBoolean("hardwareSensorEnable", true) && mPrefManager.prefs.preferences.getBoolean("hrmSensor", false)) && mPrefManager.prefs.preferences.getBoolean("hrmSensorN4", false);
        useHrmSensor = (mPrefManager.prefs.preferences.getBoolean("hardwareSensorEnable", true) && mPrefManager.prefs.preferences.getBoolean("hrmSensor", false)) && !mPrefManager.prefs.preferences.getBoolean("hrmSensorN4", false);

    }

}
