package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Stand-in for the Wearable API's NodeClient: the other devices of the link (see Wearable).
 */
public class NodeClient {
    private final Wearable.Device device;

    NodeClient(Wearable.Device device) {
        this.device = device;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Wearable.connectedNodes(device);
    }
}
