package app.core;

import android.hardware.Camera;

/**
 * Receives what a measurement source (CameraPreview, SensorTracker) computes: errors, the finger
 * state, the rate with its quality in seconds, every sample for the graph, and the beat events of
 * its BeatTracker.
 */
public interface SensorCallback extends MeasureListener {
    void onError(Exception e, Camera.Parameters parameters);

    /**
     * True when the finger left the sensor.
     */
    void onFingerChanged(boolean leftFinger);

    void onQualityUpdate(int value, int quality);

    void onSensorSample(long sample, long samplesSize, float sumRead, float lastRead);

    void onSensorTick(long t, int value);

    void onSensorValue(long t, int value);
}
