/*
 * Forwards intercepted analytics events to an AppEventListener and keeps a RemoteException from
 * the listener from escaping: it is logged through the service when that service's field is set,
 * and otherwise dropped.
 */
package app.core;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class EventInterceptorProxy implements EventInterceptor {
    public EventInterceptorProxy(AppMeasurementDynamiteService appMeasurementDynamiteService, AppEventListener appEventListener) {
        super();
        this.listener = appEventListener;
        this.service = appMeasurementDynamiteService;
    }
    public final AppEventListener listener;

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestamp) {
        try {
            // Only RemoteException is caught; other exceptions propagate to the caller.
            this.listener.handleEvent(origin, name, params, timestamp);
        }
        catch(RemoteException e) {
            if(this.service.ᐝॱ != null) {
                this.service.ᐝॱ.ˋ().ʼॱ().ˊ("Event interceptor threw exception", e);
            }
        }
    }
    final AppMeasurementDynamiteService service;
}
