package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Wearable API's MessageClient: sends messages to another device of the link and
 * keeps this device's message listeners (see Wearable).
 */
public class MessageClient {

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final Wearable.Device device;

    MessageClient(Wearable.Device device) {
        this.device = device;
    }

    /**
     * The task fails when no other device of the link has that node id; otherwise it answers the
     * message's request id.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.sendMessage(device, nodeId, path, data);
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        return Wearable.addMessageListener(device, listener);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Wearable.removeMessageListener(device, listener);
    }
}
