package app.core;

/**
 * What HeartRateMonitor reports while it measures. saveRecord may arrive on the database thread.
 */
public interface MonitorView {
    void setProgress(int progress);

    void setHeartRate(int heartRate);

    void setLiveValue(int value);

    void setValueDimmed(boolean dimmed);

    void setStatusText(int resId);

    void setFingerDetected(boolean fingerDetected);

    void onLightValue(long time, float value);

    void onReady(HeartRateMonitor monitor, boolean sensorMode);

    void saveRecord(HeartRateRecord record);

    void showError(int error);

    void requestCameraPermission();

    void requestSensorPermission();
}
