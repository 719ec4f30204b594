/*
 * Binds to a remote ads request service over IPC using the ServiceClientBase connection machinery.
 * The base class is given the start-service action and the interface descriptor defined here. The
 * binder it receives goes to createServiceInterface, which returns an in-process implementation
 * when the binder has one and a proxy otherwise. getService then casts the connected interface for
 * callers.
 */
package app.core;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class AdsServiceClient extends ServiceClientBase {

    public AdsServiceClient(Context context, Looper looper, ServiceClientBase.ConnectionCallbacks callbacks, ServiceClientBase.ConnectionFailedListener failedListener) {
        // Uses the application context when it exists and falls back to the given context when
        // getApplicationContext returns null; the 8 is passed to the base class unchanged.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, looper, 8, callbacks, failedListener, null);
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.ads.internal.request.IAdsService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.ads.service.ADS";
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        AdsServiceInterface service;
        if (iBinder == null) {
            service = null;
        } else {
            // queryLocalInterface returns an object only when an interface with this descriptor is
            // attached locally; that object is used directly, and any other binder is wrapped in
            // AdsServiceProxy.
            IInterface local = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.request.IAdsService");
            service = local instanceof AdsServiceInterface ? (AdsServiceInterface) local : new AdsServiceProxy(iBinder);
        }
        return service;
    }

    public final AdsServiceInterface getService() {
        return (AdsServiceInterface) super.getConnectedService();
    }
}
