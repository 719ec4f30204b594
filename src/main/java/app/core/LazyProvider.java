/*
 * Exposes a process-wide State through INSTANCE, whose provider wraps a singleton provider over
 * StateFactory in a lazy one; isEnabled reads the flag from that state.
 */
package app.core;

public final class LazyProvider implements StateSource {
    public final StateSource provider2;

    public static boolean isEnabled() {
        return INSTANCE.getState().isEnabled();
    }

    public static final LazyProvider INSTANCE;

    public LazyProvider() {
        StateSource provider = Providers.singleton(new StateFactory());
        this.provider2 = Providers.lazy(provider);
    }

    static {
        LazyProvider lazyProvider = new LazyProvider();
        INSTANCE = lazyProvider;
    }

    @Override
    public final State getState() {
        return (State)this.provider2.getState();
    }
}
