/*
 * Thin RemoteClientBase subclass whose constructor forwards the context, looper, settings and both
 * listeners to the parent, passing null as the last argument.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

public abstract class GmsConnectionBase extends RemoteClientBase {

    public GmsConnectionBase(Context context, Looper looper, int clientSettings, RemoteClientBase.ConnectedListener callbacks, RemoteClientBase.FailedListener failedCallbacks, String serviceType) {
        super(context, looper, clientSettings, callbacks, failedCallbacks, null);
    }
}
