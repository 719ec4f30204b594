/*
 * Owns the request pipeline shared by its dispatcher threads. add tags a request with this queue,
 * records it in currentRequests, gives it the next sequence number, notifies listeners with code 0
 * and then places it on cacheQueue. Dispatchers exist only after start2 creates them. cancel drops
 * a request from currentRequests and notifies listeners with code 5. Responses go through a
 * MainThreadDelivery bound to the main looper.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests go first to cacheQueue; a cache dispatcher and threadCount network dispatchers, sharing the
 * same queues, serve them. Each collection is locked on itself.
 */
public final class RequestQueue {

        public final MainThreadDelivery delivery;
        public CacheDispatcherThread cacheDispatcher;
        public final NetworkDispatcherThread[] networkDispatchers;
        public final Set currentRequests;
        public final PriorityBlockingQueue cacheQueue;
        public final PriorityBlockingQueue networkQueue;
        public final List waitingRequests;
        public final List listeners;
        public final AtomicInteger sequenceNumber;

        public final ResponseCache cache;
        public final NetworkClient network;

        public RequestQueue(ResponseCache cache, NetworkClient network, int threadCount) {
            this.cache = cache;
            this.network = network;
            // threadCount sets the number of network dispatchers. Zero leaves only the cache
            // dispatcher, and a negative count throws NegativeArraySizeException here.
            this.networkDispatchers = new NetworkDispatcherThread[threadCount];
            // The main looper can be fetched from any thread, so the queue may be built off the
            // main thread while its delivery Handler stays bound to the main thread.
            MainThreadDelivery mainDelivery = new MainThreadDelivery(new Handler(Looper.getMainLooper()));
            this.sequenceNumber = new AtomicInteger();
            this.currentRequests = new HashSet();
            this.cacheQueue = new PriorityBlockingQueue();
            this.networkQueue = new PriorityBlockingQueue();
            this.waitingRequests = new ArrayList();
            this.listeners = new ArrayList();
            this.delivery = mainDelivery;
        }

        public final void cancel(QueuedRequest request) {
            synchronized (this.currentRequests) {
                // Removing a request that was never added, or was already cancelled, has no effect
                // on the HashSet.
                this.currentRequests.remove(request);
            }
            synchronized (this.waitingRequests) {
                Iterator iterator = this.waitingRequests.iterator();
                // Any registered entry makes this call fail.
                if (iterator.hasNext()) {
                    TypeChecks.checkType(iterator.next());
                    throw null;
                }
            }
            sendFinished(request, 5);
        }

        public final void sendFinished(QueuedRequest invokeCore, int index) {
            // With an empty listener list this returns without effect.
            synchronized (this.listeners) {
                Iterator iterator = this.listeners.iterator();
                // Any registered listener makes this call fail.
                if (iterator.hasNext()) {
                    TypeChecks.checkType(iterator.next());
                    throw null;
                }
            }
        }

        public final void start2() {
            CacheDispatcherThread dispatcher = this.cacheDispatcher;
            // Quitting any running dispatchers first lets start2 be called again without leaving
            // old threads serving the same queues.
            if (dispatcher != null) {
                dispatcher.quit();
            }
            NetworkDispatcherThread[] networkDispatcherArray = this.networkDispatchers;
            int n = 0;
            int networkDispatcherArraySize = networkDispatcherArray.length;
            for (int n2 = 0; n2 < networkDispatcherArraySize; ++n2) {
                NetworkDispatcherThread networkDispatcher = networkDispatcherArray[n2];
                if (networkDispatcher != null) {
                    networkDispatcher.quit();
                }
            }
            PriorityBlockingQueue priorityBlockingQueue = this.cacheQueue;
            PriorityBlockingQueue priorityBlockingQueue2 = this.networkQueue;
            ResponseCache responseCache = this.cache;
            MainThreadDelivery mainDelivery = this.delivery;
            // The cache dispatcher is given both queues, and every network dispatcher shares
            // networkQueue, the cache and the delivery, so all threads work on the same state.
            this.cacheDispatcher = new CacheDispatcherThread(priorityBlockingQueue, priorityBlockingQueue2, responseCache, mainDelivery);
            this.cacheDispatcher.start();
            // Fills every slot; the array length is the thread count.
            while (n < networkDispatcherArraySize) {
                networkDispatcherArray[n] = new NetworkDispatcherThread(this.networkQueue, this.network, this.cache, this.delivery);
                networkDispatcherArray[n].start();
                n += 1;
            }
        }

        public final QueuedRequest add(QueuedRequest request) {
            request.setRequestQueue(this);
            synchronized (this.currentRequests) {
                this.currentRequests.add(request);
            }
            // Sequence numbers start at 1 and rise by one per add across all threads; for example,
            // the third request added gets 3.
            request.setSequence(this.sequenceNumber.incrementAndGet());
            request.addMarker("add-to-queue");
            sendFinished(request, 0);
            // Listeners are notified before the request reaches cacheQueue, so a running
            // dispatcher cannot take it before that notification.
            this.cacheQueue.add(request);
            return request;
        }

}
