/*
 * Lists what the measure presenter can ask of its screen: live values and graph points, bpm,
 * progress, status text and errors, permission checks, the screen-on flag, the start dialog and
 * the final record.
 */
package app.core;

/**
 * The measure screen as its presenter drives it.
 */
public interface MeasureView {
    void animatePulse(int pulseRate);

    void checkCameraPermission();

    void checkSensorPermission();

    void setCardHidden(boolean hidden);

    void showResult(HeartRateRecord record);

    void setTextColorState(boolean dimmed);

    void setProgress(int progress);

    void showError(int error);

    void setBpm(int bpm);

    void setStatusText(int resId);

    void addDataPoint(long time, float value);

    void keepScreenOn(boolean screenOn);

    void showStartDialog(StartDialogListener listener, boolean fromWearDevice);
}
