package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API's DataEvent: a data item of the link was put with new content, or
 * deleted (see Wearable).
 */
public final class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem dataItem;

    DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
