/*
 * Requests query info for an ad unit and format from a process-wide QueryInfoGenerator that is
 * created lazily, and reports failures to a listener. query obtains the shared generator and
 * builds a QueryInfoRequest from the ad unit id, the format's enum name and a request parcel. It
 * then passes the wrapped context, the request and a QueryInfoCallback to the generator. A missing
 * generator or a RemoteException reaches the listener's onFailure with a fixed message and is not
 * thrown.
 */
package app.core;

import android.content.Context;
import android.os.RemoteException;

public final class SignalQueryRunner {
    public static QueryInfoGenerator service;
    public final String adUnitId;
    public final AdFormatType adFormat;
    public final AdRequestInfo signals;
    public final Context context;

    public SignalQueryRunner(Context context, AdFormatType adFormat, AdRequestInfo signals, String adUnitId) {
        this.context = context;
        this.adFormat = adFormat;
        this.signals = signals;
        this.adUnitId = adUnitId;
    }

    /**
     * The class lock ensures only one caller creates the generator, and later calls return the
     * cached one. Only the first caller's context is used. If creation yields null, the check runs
     * again on the next call.
     */
    public static QueryInfoGenerator getService(Context context) {
        synchronized (SignalQueryRunner.class) {
            if (service == null) {
                service = ClientFactoryHolder.getInstance().createQueryInfoGenerator(context, new AdapterCreator());
            }
            return service;
        }
    }

    public final void query(final QueryInfoListener callback) {
        QueryInfoGenerator service = getService(context);
        if (service == null) {
            callback.onFailure("Internal Error, query info generator is null.");
            return;
        }
        WrappedObject wrappedContext = ObjectWrappers.wrap(context);
        // Without signals an empty parcel from AdRequestParcelBuilder is sent; otherwise the
        // factory converts the signals using the context.
        QueryInfoRequest request =
                new QueryInfoRequest(
                        adUnitId,
                        adFormat.name(),
                        null,
                        (signals == null
                                        ? new AdRequestParcelBuilder().build()
                                        : AdRequestParcelFactory.INSTANCE.create(context, signals)));
        try {
            service.generateQueryInfo(
                    wrappedContext,
                    request,

                    new QueryInfoCallback(this, callback));
        } catch (RemoteException e) {

            // The listener receives a generic message, and the RemoteException itself is not
            // passed on.
            callback.onFailure("Internal Error.");
        }
    }
}
