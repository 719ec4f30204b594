/*
 * Forwards each Status it receives to the StatusResultHolder given at construction through
 * setStatus, without inspecting it.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public final class StatusCallback extends StatusCallbackBase {
    final StatusResultHolder resultHolder;

    public StatusCallback(StatusResultHolder holder) {

        this.resultHolder = holder;
    }

    @Override
    public final void onStatus(Status status) {
        this.resultHolder.setStatus(status);
    }
}
