/*
 * Sends an ad request to a remote service once a connection is made and reports the outcome
 * through the inherited result future. The constructor registers this object as both the
 * connection and the failure listener. A failed connection, or any error while sending, completes
 * the future with a RequestFailure of code 1.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

public final class RemoteAdRequestClient extends RemoteRequestTaskBase {

    public RemoteAdRequestClient(Context context) {
        super();
        Looper looper = ServiceRegistry.looperSource().getLooper();
        this.client = new RequestServiceClient(context, looper, this, this);
    }

    @Override
    public final void onConnectionFailed(ConnectionStatus result) {
        LogUtil.write("Cannot connect to remote service, fallback to local instance.");
        RequestFailure failure = new RequestFailure(1);
        this.resultFuture.setFailure(failure);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // The inherited lock serializes connection callbacks, so the check and the setting of
        // connected happen together.
        synchronized (this.lock) {
            // Only the first connection callback sends the request.
            if (!this.connected) {
                this.connected = true;
                try {
                    this.client.getService().sendRequest(this.request, new RemoteRequestCallback(this));
                } catch (RemoteException | IllegalArgumentException e) {
                    this.resultFuture.setFailure(new RequestFailure(1));
                } catch (Throwable t) {
                    ServiceRegistry.errorReporter().report(t, "RemoteAdRequestClientTask.onConnected");
                    this.resultFuture.setFailure(new RequestFailure(1));
                }
            }
        }
    }
}
