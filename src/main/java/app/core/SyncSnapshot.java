/*
 * Holder of final fields grouping a sync session, its items, a timestamp, a config and a result.
 * The items list is stored by reference, so later changes to it stay visible through the snapshot.
 */
package app.core;

import java.util.ArrayList;

public final class SyncSnapshot {

    public final SyncSession session;
    public final ArrayList items;
    public final long timestamp;
    public final SyncConfig config;
    public final SyncResult result;

    public SyncSnapshot(final SyncSession session, final ArrayList items, final long timestamp, final SyncConfig config, final SyncResult result) {
        this.session = session;
        this.items = items;
        this.timestamp = timestamp;
        this.config = config;
        this.result = result;
    }
}
