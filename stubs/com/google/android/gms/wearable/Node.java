package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API's Node: one device of the stand-in's link (see Wearable). There is
 * one Node object per device, so nodes from different calls compare equal.
 */
public final class Node {
    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName + " (" + id + ")";
    }
}
