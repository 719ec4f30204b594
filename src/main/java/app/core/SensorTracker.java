/*
 * Reads either the platform heart-rate sensor or two vendor sensor types, chosen by
 * useVendorSensors, and passes the readings to a SensorCallback. In vendor mode, readings above
 * 5000 from the first sensor post startMessage to the handler, which registers the second sensor's
 * listener; lower nonzero readings post stopMessage, which unregisters it. Sample work is posted
 * to the Activity's UI thread and runs only while running is true, which start() sets and stop()
 * clears. Strong samples are filtered and fed to the BeatTracker, whose events this class relays
 * to the same callback, while the second sensor's readings drive windowCount and onFingerChanged.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import java.util.Random;

public class SensorTracker implements BeatListener {
    /**
     * Only stores settings and wires the BeatTracker back to this object; no sensor is looked up
     * or registered until start().
     */
    public SensorTracker(Context context, boolean useVendorSensors) {
        // startMessage starts listening to the proximity sensor, stopMessage stops it again
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                // The Handler was built without an explicit Looper, so this runs on the looper of
                // the constructing thread, and start and stop messages are handled one at a time
                // there rather than on the sensor thread.
                int what = message.what;
                if (what == startMessage) {
                    // Storing registerListener's result means a failed registration is retried on
                    // the next start message, while repeated start messages after a success do
                    // nothing.
                    if (!registered)
                        registered = sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else if (what == stopMessage && registered) {
                    registered = false;
                    sensorManager.unregisterListener(proximityListener);
                }
                return true;
            }
        });
        this.context = context;
        this.useVendorSensors = useVendorSensors;
        this.callback = null;
        this.beatTracker = new BeatTracker();
        // Makes the three BeatTracker overrides below receive its events and pass them on to
        // callback.
        this.beatTracker.setListener(this);
    }

    public float[] heartRateValues = null;

    public Handler handler;

    public boolean heartRateListenerRegistered = false;

    public SensorTracker.HeartRateListener heartRateListener;

    public Sensor heartRateSensor;

    /**
     * Starts at 2 until the heart-rate sensor reports an accuracy, and is sent with every
     * heart-rate sample.
     */
    public int heartRateAccuracy = 2;

    public float[] lightValues = null;

    public final Context context;

    public Sensor lightSensor;

    /**
     * Counts second-sensor readings and wraps to 0 at 3000 in ProximityListener.
     */
    public int sampleCount = 0;

    public SensorCallback callback;

    public int callCount = 0;

    public int expectedBatch = 30;

    /**
     * Checked inside every runnable posted to the UI thread, so work still queued when stop() runs
     * is dropped.
     */
    public boolean running = false;

    public boolean vendorListenerRegistered = false;

    public boolean registered = false;

    public Sensor proximitySensor;

    public float[] proximityValues = null;

    /**
     * Both vendor listeners write here, so it holds whichever accuracy changed last.
     */
    public int vendorAccuracy = 0;

    public SensorTracker.ProximityListener proximityListener = null;

    public Random random = new Random();

    public final int shortRangeLimit = 5000;

    /**
     * updateWindow keeps this between 0 and 50.
     */
    public int windowCount = 0;

    public final int longRangeLimit = 30000;

    public SensorTracker.LightListener vendorListener = null;

    public BeatTracker beatTracker;

    public SensorManager sensorManager = null;
    public int pollCount = 0;

    public final int startMessage = 123;

    public boolean useVendorSensors;

    public final int stopMessage = 124;

    @Override
    public void onCandidate(long t, int intervalMs) {
        if (callback != null) callback.onSensorTick(t, intervalMs);
    }

    @Override
    public void onBeat(long timestamp, int value) {
        if (callback != null) callback.onSensorValue(timestamp, value);
    }

    @Override
    public void onBpm(int bpm, int pendingIntervalMs, int unused) {
        // Integer division drops the remainder, e.g. a pendingIntervalMs of 2500 is reported as 2.
        if (callback != null) callback.onQualityUpdate(bpm, pendingIntervalMs / 1000);
    }

    public final class HeartRateListener implements SensorEventListener {

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_HEART_RATE) heartRateAccuracy = accuracy;
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // Gives heartRateValues an array of its own, separate from the event's.
            float[] hrValues = event.values.clone();
            heartRateValues = hrValues;
            // Math.round on a float returns an int, so 72.6 becomes 73 and is widened back to
            // 73.0f.
            float rounded = Math.round(heartRateValues[0]);
            SensorTracker.runOnUi(SensorTracker.this.context, new Runnable() {
                @Override
                public final void run() {
                    // Read when the runnable runs rather than when it is posted, so a reading
                    // queued just before stop() is discarded.
                    if (running) reportSample(rounded, heartRateAccuracy);
                }
            });
        }
    }

    public final class LightListener implements SensorEventListener {
        public LightListener() {}

        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == 65571)
                SensorTracker.this.vendorAccuracy = accuracy;
        }

        public final void onSensorChanged(SensorEvent evt) {
            lightValues = evt.values.clone();
            final float light = lightValues[0];
            // A reading of exactly 0 is ignored completely: it neither toggles the proximity
            // listener nor reaches processSample.
            if (light != 0) {
                // 5000.0 sends stopMessage and 5000.1 sends startMessage; processSample uses the
                // same 5000 threshold to choose between filtered and random output.
                if (light > 5000.0)
                    handler.sendEmptyMessage(startMessage);
                else
                    handler.sendEmptyMessage(stopMessage);

                // Taken on the sensor thread before posting, so UI-thread delay does not shift it;
                // dividing nanoTime by 1000000 gives milliseconds.
                final long uptime = System.nanoTime();
                SensorTracker.runOnUi(SensorTracker.this.context, new Runnable() {
                    public final void run() {
                        if (running) processSample(light, uptime / 1000000L);
                    }
                });
            }
        }
    }

    public final class ProximityListener implements SensorEventListener {
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == 65572)
                vendorAccuracy = accuracy;
        }

        public final void onSensorChanged(SensorEvent event) {
            proximityValues = event.values.clone();
            final float value = proximityValues[0];
            ++sampleCount;
            // Only even counts reach updateWindow; 3000 is even, so the 3000th reading is still
            // handled after the reset, and the next handled one is the second reading after it.
            if (sampleCount % 2 == 0) {
                if (sampleCount >= 3000) sampleCount = 0;
                SensorTracker.updateWindow(SensorTracker.this, value);
            }
        }
    }

    /**
     * Heart-rate path: both timestamps are sent as 0, and the accuracy takes the last slot, which
     * processSample fills with the raw value; the result is always 0.
     */
    public final synchronized int reportSample(float value, long accuracy) {
        if (value == 0) return 0;
        if (callback == null) return 0;
        callback.onSensorSample(0, 0, value, accuracy);
        return 0;
    }

    public final synchronized int processSample(float value, long timestamp) {
        // Early exits
        if (value == 0) return 0;
        if (callback == null) return 0;

        // Only every second sample is handled; the counter wraps at 10000
        if (++callCount % 2 != 0) return 0;
        if (callCount >= 10000) {
            callCount = 0;
        }

        // The negated value goes through AudioFilter's static inputState and then outputState, and
        // the int cast truncates toward zero.
        if (value > 5000) {
            // Strong signal: filtered pulse value, also fed to the beat tracker
            int filtered = (int) AudioFilter.filterSample(AudioFilter.outputState,
                    AudioFilter.filterSample(AudioFilter.inputState, -value));
            callback.onSensorSample(timestamp, timestamp, filtered, value);
            // Only samples above 5000 reach the BeatTracker, so its events pause while readings
            // stay at or below 5000.
            beatTracker.addSample(timestamp, filtered);
        } else {
            // Weak signal: random value between 10 and 12
            callback.onSensorSample(timestamp, timestamp, 10 + random.nextInt(3), value);
        }

        return 0;
    }

    public void setCallback(SensorCallback cb) {
        callback = cb;
    }

    public BeatTracker getBeatTracker() {
        return beatTracker;
    }

    /**
     * Returns true whatever happens; the caller learns the outcome from onStart, onCancelled or
     * onError.
     */
    public synchronized boolean start() {
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            if (!useVendorSensors) {
                heartRateListener = new HeartRateListener();
                heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            } else {
                vendorListener = new LightListener();
                proximityListener = new ProximityListener();
                lightSensor = sensorManager.getDefaultSensor(65571);
                proximitySensor = sensorManager.getDefaultSensor(65572);
            }
            // Runs before any listener is registered, so the tracker is reset before this run's
            // first sample can arrive.
            beatTracker.reset();
            if (useVendorSensors)
                vendorListenerRegistered = sensorManager.registerListener(vendorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            else heartRateListenerRegistered = sensorManager.registerListener(heartRateListener, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Only the listener matching useVendorSensors is registered, and its result alone
            // chooses onStart or onCancelled.
            if (vendorListenerRegistered || heartRateListenerRegistered) {
                // Set before onStart is posted, so samples posted right after registration are not
                // discarded.
                running = true;
                SensorTracker.runOnUi(this.context, new Runnable() {
                    public final void run() {
                        if (callback != null)
                            callback.onStart();

                    }
                });
            } else {
                SensorTracker.runOnUi(this.context, new Runnable() {
                    public final void run() {
                        if (callback != null)
                            callback.onCancelled();
                    }
                });
            }
        } catch (Exception exception) {
            // onError is called directly on the calling thread, while onStart and onCancelled go
            // through runOnUi.
            exception.printStackTrace();
            if (this.callback != null)
                this.callback.onError(exception, null);
        }
        return true;
    }

    public synchronized void stop() {
        try {
            // Pending start and stop messages are cleared first so a queued start cannot register the
            // proximity listener again after stop.
            this.handler.removeCallbacksAndMessages(null);
            // If start() never ran, sensorManager is null and this throws; the catch prints it,
            // and the flags are not cleared and onReset is not called.
            this.sensorManager.unregisterListener(this.proximityListener);
            this.sensorManager.unregisterListener(this.vendorListener);
            if (!this.useVendorSensors)
                this.sensorManager.unregisterListener(this.heartRateListener);
            this.heartRateSensor = null;
            this.lightSensor = null;
            this.proximitySensor = null;
            this.registered = false;
            this.vendorListenerRegistered = false;
            this.heartRateListenerRegistered = false;
            this.running = false;
            // Called synchronously on the caller's thread, after running is already false.
            if (this.callback != null) this.callback.onReset();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    // Counts readings below 30000 up to 50 and others down to 0, reporting the active state at the bounds
    public static void updateWindow(SensorTracker tracker, float val) {
        // Starting from 49, a reading of 100 makes 50 and fires true; a reading of exactly 30000
        // counts down.
        if (val < 30000.0F) {
            if (tracker.windowCount < 50) {
                tracker.windowCount = (1 + tracker.windowCount);
            }
        } else if (tracker.windowCount > 0) {
            tracker.windowCount = (-1 + tracker.windowCount);
        }
        // onFingerChanged(true) fires on every reading while the count stays at 50, not only on reaching
        // it; likewise false at 0, including the first reading of 30000 or more.
        if (tracker.windowCount >= 50 && tracker.callback != null) {
            tracker.callback.onFingerChanged(true);
        }
        if (tracker.windowCount <= 0 && tracker.callback != null) {
            tracker.callback.onFingerChanged(false);
        }
    }

    /**
     * Used by start() and the heart-rate and light listeners to move work onto the Activity's UI
     * thread.
     */
    public static void runOnUi(Context context, Runnable runnable) {
        // For a context that is not an Activity the runnable is silently dropped, so no sample is
        // ever processed and onStart never arrives.
        if (!(context instanceof Activity))
            return;
        ((Activity) context).runOnUiThread(runnable);
    }
}
