/*
 * Runnable that, off the main thread, resets its Deferred and fires it only if it was pending
 * beforehand; on the main thread it re-queues itself on the scheduler instead.
 */
package app.core;

public final class DeferredRunnable implements Runnable {
    public DeferredRunnable(Deferred deferred0, Scheduler scheduler0) {
        super();
        this.target = deferred0;
        this.scheduler = scheduler0;
    }
    final Deferred target;
    final Scheduler scheduler;

    @Override
    public final void run() {
        this.scheduler.begin();
        if(ThreadUtils.isMainThread()) {
            this.scheduler.getQueue().enqueue(this);
            return;
        }
        boolean pending = this.target.isPending();
        Deferred.reset(this.target, 0L);
        if(pending) {
            this.target.fire();
        }
    }
}
