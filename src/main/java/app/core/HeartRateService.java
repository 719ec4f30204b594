/*
 * Declares the heart-rate service contract as an Android Binder IInterface. Callers connect,
 * register or remove callbacks and listeners, send data, start recordings from a request or a
 * config, update settings and read the current measurement state.
 */
package app.core;

import android.os.IInterface;

public interface HeartRateService extends IInterface {
    void connect(String address, ConnectRequest request, ConnectCallback callback);
    void notifyError(ErrorInfo error);
    void registerCallback(RegisterCallback callback);
    void removeListener(Listener listener);
    void setHeartRateCallback(HeartRateCallback callback);
    void sendData(DataPacket data, DataCallback callback);
    void setSensorListener(SensorListener listener);
    void startRecording(RecordingRequest request);
    void startRecordingWithConfig(RecordingConfig config);
    MeasureState getState();
    void setStatusListener(StatusListener listener);
    void updateSettings(SettingsBundle settings);
    void unregisterCallback(UnregisterCallback callback);
}
