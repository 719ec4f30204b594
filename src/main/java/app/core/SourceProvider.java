/*
 * Each get returns the result of a new DefaultInstance.create() call.
 */
package app.core;

public final class SourceProvider implements ObjectFactory {
    public final SourceModule source;

    public SourceProvider(SourceModule source) {
        this.source = source;
    }

    @Override // app.core.ObjectFactory
    public final Object get() {
        return DefaultInstance.create();
    }
}
