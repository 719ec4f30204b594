/*
 * Adapts a plain Executor into a coroutine dispatcher that can be closed. Dispatch runs tasks on
 * the executor, passing each through the current TaskWrapper when one is set. When the executor
 * rejects a task, the context is resumed with an exception and the task is handed to the shared
 * default dispatcher. Equality and hashing follow the identity of the wrapped executor.
 */
package app.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import app.core.l6;
import app.core.u710;

public final class ExecutorDispatcher extends l6 implements CloseableDispatcher {
    public ExecutorDispatcher(Executor executor) {
        super();
        this.executor = executor;
        ExecutorTracker.track(this.ʻˊ());
    }

    @Override
    public void close() {
        Executor exe = this.ʻˊ();
        // Only an ExecutorService can be shut down; for a plain Executor, close does nothing.
        ExecutorService ent = (ExecutorService) (exe instanceof ExecutorService ? exe : null);
        if(ent != null) {
            ent.shutdown();
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExecutorDispatcher && ((ExecutorDispatcher) other).ʻˊ() == this.ʻˊ();
    }

    @Override
    public int hashCode() {
        // Identity hash agrees with equals, which compares executors by reference.
        return System.identityHashCode(this.ʻˊ());
    }

    @Override
    public String toString() {
        return this.ʻˊ().toString();
    }

    @Override
    public Executor ʻˊ() {
        return this.executor;
    }

    public final void handleRejection(u710 coroutineContext, RejectedExecutionException rejectedExecutionException) {
        Continuations.resumeWithException(coroutineContext, ExceptionFactory.create("The task was rejected", rejectedExecutionException));
    }

    @Override
    public void ꜟ(u710 coroutineContext, Runnable runnable) {
        Runnable wrapped;
        try {
            Executor executor = this.ʻˊ();
            TaskWrapper taskWrapper = TaskWrapperProvider.current();
            // A null wrapper or a null result from wrap both fall back to the unwrapped runnable.
            if (taskWrapper == null || (wrapped = taskWrapper.wrap(runnable)) == null) {
                wrapped = runnable;
            }
            executor.execute(wrapped);
            return;
        } catch (RejectedExecutionException e) {
            TaskWrapper taskWrapper2 = TaskWrapperProvider.current();
            if (taskWrapper2 != null) {
                taskWrapper2.onRejected();
            }
            // The context is failed first, and the task still runs on the default dispatcher
            // afterwards.
            handleRejection(coroutineContext, e);
            // Fall back to the shared dispatcher when this executor refuses the task
            DispatcherHolder.getDefault().ꜟ(coroutineContext, runnable);
        }
    }

    public final Executor executor;
}
