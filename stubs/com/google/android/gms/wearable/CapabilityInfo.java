package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Stand-in for the Wearable API's CapabilityInfo: the other devices that advertise a capability
 * (see Wearable).
 */
public final class CapabilityInfo {
    private final Set<Node> nodes;

    CapabilityInfo(Set<Node> nodes) {
        this.nodes = nodes;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
