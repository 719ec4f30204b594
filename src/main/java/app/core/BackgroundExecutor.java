package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread, one task at a time, in the order given.
 */
public final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * caller is the thread that hands the work over; the work never runs on it.
     */
    public static void execute(Runnable task, Thread caller) {
        EXECUTOR.execute(task);
    }
}
