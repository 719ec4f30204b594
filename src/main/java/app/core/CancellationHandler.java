/*
 * Delivers a single cancel to a registered listener and to a platform CancellationSignal. cancel
 * sets the canceled flag under the lock, then runs the callbacks outside it while the cancelling
 * flag is set. setCancelListener waits for that flag to clear. A listener set after cancellation
 * is called at once. Only the first cancel call has any effect.
 */
package app.core;

import android.os.CancellationSignal;

public final class CancellationHandler {

    public abstract static class CancellationCompat {

        public static CancellationSignal createSignal() {
            return new CancellationSignal();
        }

        public static void cancelSignal(final Object signal) {
            ((CancellationSignal) signal).cancel();
        }
    }

    public interface OnCancelListener {

        void onCancel();
    }

    public boolean cancelling;
    public OnCancelListener cancelListener;
    public boolean canceled;
    public Object cancellationSignal;

    public void setCancelListener(final OnCancelListener listener) {

        synchronized (this) {
            // Blocks while a cancel is running its callbacks, so the listener is not swapped
            // partway through.
            awaitIdle();
            if (cancelListener == listener) {
                return;
            }

            cancelListener = listener;
            // When a listener is set after a cancel has already happened, it is invoked
            // immediately, outside the lock.
            if (!canceled || listener == null) {
                return;
            }
        }

        listener.onCancel();
    }

    public final void awaitIdle() {
        // The loop rechecks the flag after each wake-up; an interrupt is ignored and the wait
        // continues.
        while (cancelling) {
            try {
                wait();
            } catch (final InterruptedException ignored) {
            }
        }
    }

    public void cancel() {

        final OnCancelListener listener;
        final Object signal;
        synchronized (this) {
            if (canceled) {
                return;
            }

            // The flags are set and the callbacks copied under the lock, so the callbacks run
            // without holding it.
            canceled = true;
            cancelling = true;
            listener = cancelListener;
            signal = cancellationSignal;
        }


        try {
            if (listener != null) {
                listener.onCancel();
            }

            if (signal != null) {
                CancellationCompat.cancelSignal(signal);
            }

        } finally {
            // Clears the flag and wakes the waiters even if a callback threw.
            synchronized (this) {
                cancelling = false;
                notifyAll();
            }
        }
    }
}
