/*
 * Completes a SettableResult from service connection callbacks. On connect it stores the result
 * fetched from the client's service, and on suspension it fails the result with a RuntimeException
 * that carries the suspension cause.
 */
package app.core;

import android.os.Bundle;
import android.os.DeadObjectException;

public final class ConnectionListener implements ServiceClient.ConnectionCallbacks {
    public final SettableResult resultSource;
    public final ServiceConnector client;

    public ConnectionListener(ServiceConnector client, SettableResult resultSource) {
        this.resultSource = resultSource;
        this.client = client;
    }

    @Override // app.core.ServiceClient.ConnectionCallbacks
    public final void onConnectionSuspended(int cause) {
        RuntimeException error = new RuntimeException("onConnectionSuspended: " + cause);
        this.resultSource.setException(error);
    }

    @Override // app.core.ServiceClient.ConnectionCallbacks
    public final void onConnected(Bundle connectionHint) {
        try {
            this.resultSource.set(ServiceConnector.getService(this.client).requestResult());
        } catch (DeadObjectException e) {
            this.resultSource.setException(e);
        }
    }
}
