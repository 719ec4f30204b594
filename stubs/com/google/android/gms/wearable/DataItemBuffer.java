package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Wearable API's DataItemBuffer: the data items that DataApi.getDataItems found.
 */
public final class DataItemBuffer implements Result, Iterable<DataItem> {
    private List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public void release() {
        items = null;
    }
}
