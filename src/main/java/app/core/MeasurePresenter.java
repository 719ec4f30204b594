/*
 * Acts as the monitor's MonitorView: every callback forwards to the attached MeasureView and is
 * dropped when no view is attached. Starting keeps the screen on and attaches this presenter to
 * the monitor; stopping calls stopAndHide and then releases the screen-on flag.
 */
package app.core;

/**
 * Presenter of the measure screen: starts and stops the HeartRateMonitor and passes what it
 * reports on to the screen.
 */
public class MeasurePresenter extends AdPresenter<MeasureView> implements MonitorView {
    public final HeartRateMonitor monitor;

    public MeasurePresenter(HeartRateMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Re-reads the settings and starts measuring with the source they choose.
     */
    public void startMeasurement() {
        if (view != null) view.keepScreenOn(true);
        monitor.attachView(this);
    }

    public void stopMeasurement() {
        monitor.stopAndHide();
        if (view != null) view.keepScreenOn(false);
    }

    public void requestStartDialog() {
        monitor.notifyViewReady();
    }

    @Override
    public void stop() {
        // MvpFragment.onStop calls stop before detach, so stopping the fragment also stops the
        // monitor while the view can still clear keep-screen-on.
        stopMeasurement();
    }

    @Override
    public void setProgress(int progress) {
        if (view != null) view.setProgress(progress);
    }

    @Override
    public void setHeartRate(int heartRate) {
        if (view != null) view.setBpm(heartRate);
    }

    @Override
    public void setLiveValue(int value) {
        if (view != null) view.animatePulse(value);
    }

    @Override
    public void setValueDimmed(boolean dimmed) {
        if (view != null) view.setTextColorState(dimmed);
    }

    @Override
    public void setStatusText(int resId) {
        if (view != null) view.setStatusText(resId);
    }

    @Override
    public void setFingerDetected(boolean fingerDetected) {
        // The flag passes through unchanged, so a detected finger hides the card.
        if (view != null) view.setCardHidden(fingerDetected);
    }

    @Override
    public void onLightValue(long time, float value) {
        if (view != null) view.addDataPoint(time, value);
    }

    @Override
    public void onReady(HeartRateMonitor monitor, boolean sensorMode) {
        // The method reference binds the monitor passed in, so confirming the dialog calls onStart
        // on that instance.
        if (view != null) view.showStartDialog(monitor::onStart, sensorMode);
    }

    @Override
    public void saveRecord(HeartRateRecord record) {
        // Only shows the record; the call reaches the view on whatever thread it arrives on.
        if (view != null) view.showResult(record);
    }

    @Override
    public void showError(int error) {
        if (view != null) view.showError(error);
    }

    @Override
    public void requestCameraPermission() {
        if (view != null) view.checkCameraPermission();
    }

    @Override
    public void requestSensorPermission() {
        if (view != null) view.checkSensorPermission();
    }
}
