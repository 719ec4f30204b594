/*
 * Runnable that puts one request on the dispatcher's queue. If put is interrupted, the request is
 * not queued and the thread's interrupt flag is restored for its owner.
 */
package app.core;

public final class RequestEnqueuer implements Runnable {
    public final QueuedRequest request;
    public final CacheDispatcherThread dispatcher;

    public RequestEnqueuer(CacheDispatcherThread dispatcher, QueuedRequest request) {
        this.request = request;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        try {
            CacheDispatcherThread.getQueue(this.dispatcher).put(this.request);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
