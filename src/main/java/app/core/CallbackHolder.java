/*
 * Holds a ResultListener and delivers at most one result to it: deliver() calls the listener, then
 * clears the field so later calls do nothing.
 */
package app.core;

public abstract class CallbackHolder extends PendingOperation {

    public ResultListener callback;

    public CallbackHolder(ResultListener callback) {
        this.callback = callback;
    }

    public final void deliver(Object result) {
        ResultListener currentCallback = this.callback;
        if (currentCallback != null) {
            currentCallback.onResult(result);
            // Cleared only after onResult returns, so a listener that throws stays set.
            this.callback = null;
        }
    }
}
