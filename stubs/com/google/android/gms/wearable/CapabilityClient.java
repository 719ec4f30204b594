package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Wearable API's CapabilityClient: which other devices of the link advertise a
 * capability, and listeners told when a device that advertises one is paired (see Wearable).
 */
public class CapabilityClient {

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final Wearable.Device device;

    CapabilityClient(Wearable.Device device) {
        this.device = device;
    }

    /**
     * Every paired device counts as reachable, so the filter (all or reachable) changes nothing.
     */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Wearable.capability(device, capability);
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        return Wearable.addCapabilityListener(device, listener, capability);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Wearable.removeCapabilityListener(listener);
    }
}
