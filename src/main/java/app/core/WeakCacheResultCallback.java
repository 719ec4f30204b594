/*
 * Wraps a result callback and, before passing the status on, evicts a cache entry when the status
 * code is 4002. The map and key are held through weak references, so this callback does not keep
 * them reachable.
 */
package app.core;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class WeakCacheResultCallback extends CallbackHolder {
    private final WeakReference mapRef;
    private final WeakReference keyRef;

    public WeakCacheResultCallback(Map map, Object key, ResultCallback callback) {
        super(callback);
        this.mapRef = new WeakReference(map);
        this.keyRef = new WeakReference(key);
    }

    @Override
    public final void onResult(Status status) {
        Map map = (Map) this.mapRef.get();
        Object key = this.keyRef.get();
        // Eviction runs only if both weak referents survive; the removal happens while holding the
        // map's own monitor.
        if (status.getStatus().getStatusCode() == 4002 && map != null && key != null) {
            synchronized (map) {
                CacheEntry cacheEntry = (CacheEntry) map.remove(key);
                if (cacheEntry != null) {
                    cacheEntry.release();
                }
            }
        }
        // Runs for every status, whether or not an entry was evicted.
        deliver(status);
    }
}
