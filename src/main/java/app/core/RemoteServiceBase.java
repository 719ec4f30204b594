/*
 * Binder stub base that gives each subclass a logger created at construction.
 */
package app.core;

public abstract class RemoteServiceBase extends BinderStub implements RemoteInterface {

    protected final LogHolder logger;

    public RemoteServiceBase() {
        this.logger = LogHolder.create();
    }

}
