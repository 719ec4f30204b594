/*
 * Wraps another ValueProvider and returns its value from one cached CachedValue entry, asking the
 * upstream provider again only when nothing is cached yet or the cached entry reports itself
 * expired.
 */
package app.core;

import java.util.concurrent.atomic.AtomicReference;

public final class CachingProvider implements ValueProvider {

    public final ValueProvider upstream;
    public final AtomicReference cache = new AtomicReference();
    public final long timeoutMillis;
    public final TimeSource clock;

    public CachingProvider(ValueProvider upstream, long timeoutMillis, TimeSource clock) {
        this.clock = clock;
        this.upstream = upstream;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public ValueSource get() {
        CachedValue value = (CachedValue) cache.get();
        if (value == null || value.isExpired()) {
            // The fresh entry is given the timeout and clock passed to the constructor.
            value = new CachedValue(upstream.get(), timeoutMillis, clock);
            cache.set(value);
        }
        return value.value;
    }

    @Override
    public int getPriority() {
        return 16;
    }
}
