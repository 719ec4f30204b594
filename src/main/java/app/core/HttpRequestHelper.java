/*
 * Sends HTTP requests through one RequestQueue shared by every instance. The first constructor
 * call creates the queue under a lock, choosing its factory from a config flag, and later
 * instances reuse it. performRequest hands a ResponseFuture to the queued ByteArrayRequest and its
 * error listener and returns it. fetchString does the same with a SettableResult and a
 * TextRequest.
 */
package app.core;

import android.content.Context;

import java.util.Map;

public final class HttpRequestHelper {
    public static final Object lock = new Object();
    public static final ResponseHandler logger = new DefaultResponseHandler();
    public static RequestQueue requestQueue;

    public HttpRequestHelper(Context context) {
        // The application context is preferred when available, so the long-lived static queue is
        // tied to the application rather than to the context passed in.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        // Locking on the static lock lets only the first of several concurrent constructors build
        // the queue; later ones see it as non-null and skip.
        synchronized (lock) {
            if (requestQueue == null) {
                ConfigFlags.init(context);
                RequestQueue newRequestQueue;
                // In test mode the default factory is used whatever the flag says.
                if (!PackageUtils.isTestMode()) {
                    ConfigFlag f = ConfigFlags.ALTERNATE_QUEUE_ENABLED;
                    Boolean value = (Boolean) ConfigRegistry.get().getValue(f);
                    if (value) {
                        newRequestQueue = AlternateQueueFactory.create(context);
                    } else {
                        newRequestQueue = DefaultQueueFactory.create(context, null);
                    }
                } else {
                    newRequestQueue = DefaultQueueFactory.create(context, null);
                }
                requestQueue = newRequestQueue;
            }
        }
    }

    public final Observable performRequest(int method, String url, Map params, byte[] payload) {
        ResponseFuture result = new ResponseFuture(null);
        RequestErrorListener listener = new RequestErrorListener(this, url, result);
        RequestLogger logger2 = new RequestLogger(null);
        ByteArrayRequest request = new ByteArrayRequest(this, method, url, result, listener, payload, params, logger2);
        // log request params if needed
        if (RequestLogger.isEnabled()) {
            try {
                // Volley's method ids 0 to 7 by name; any other id is logged as GET, as before.
                String[] methodNames = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
                logger2.logRequest(url, method >= 0 && method < methodNames.length ? methodNames[method] : "GET", request.getHeaders(), request.getBody());
            } catch (AuthFailureException err) {
                AdLog.warn(err.getMessage());
            }
        }
        // The request is queued only after logging, so its headers and body are read before any
        // dispatcher handles it.
        requestQueue.add(request);
        return result;
    }

    public final Observable fetchString(String url) {
        SettableResult result = new SettableResult();
        requestQueue.add(new TextRequest(url, null, result));
        return result;
    }
}
