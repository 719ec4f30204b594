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

    /**
     * The link has no companion app on any device: the task answers null for a connected node (the
     * caller then takes the default companion) and "" for a node that is not connected.
     */
    public Task<String> getCompanionPackageForNode(String nodeId) {
        return Wearable.companionPackage(device, nodeId);
    }
}
