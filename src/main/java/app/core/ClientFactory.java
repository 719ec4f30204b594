/*
 * Static factory that builds a TimerClient, passing the timeout in milliseconds, context, handler,
 * logger and name through unchanged and in the same order.
 */
package app.core;

import android.content.Context;

public abstract class ClientFactory implements ObjectFactory{

    public static TimerClient create(
            long timeoutMillis, 
            Context context, 
            ClientHandler handler, 
            Logger2 logger,
            String name) {
        return new TimerClient(
                timeoutMillis, 
                context, 
                handler,
                logger,
                name);
    }
}
