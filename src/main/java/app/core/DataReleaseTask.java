/*
 * Runnable that wraps a DataHolder in a DataHolderBuffer, hands the buffer to the owner's listener
 * and then releases it.
 */
package app.core;

import com.google.android.gms.common.data.DataHolder;

public final class DataReleaseTask implements Runnable {

    public final DataHolder dataHolder;

    public final DataNotifier owner;

    public DataReleaseTask(DataNotifier owner, DataHolder dataHolder) {
        this.owner = owner;
        this.dataHolder = dataHolder;
    }

    @Override
    public final void run() {
        DataHolderBuffer iterator = new DataHolderBuffer(this.dataHolder);
        try {
            this.owner.listener.onData(iterator);
        } finally {
            iterator.release();
        }
    }
}
