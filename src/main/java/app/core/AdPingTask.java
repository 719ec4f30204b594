/*
 * Sends one ping off the calling thread: run() appends each stored parameter to a fixed base
 * address and passes the finished string to WebViewClientBase.sendPing.
 */
package app.core;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

public final class AdPingTask extends Thread {
    public final Map queryParams;

    public AdPingTask(PingRequester adWebView, Map queryParams) {
        super();
        this.queryParams = queryParams;
    }

    @Override
    public final void run() {
        Map params = queryParams;
        Uri.Builder uriBuilder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
        // Every key and value is cast to String, so any other type throws ClassCastException on
        // this thread.
        for (String key : (Set<String>) params.keySet()) {
            uriBuilder.appendQueryParameter(key, (String) params.get(key));
        }
        WebViewClientBase.sendPing(uriBuilder.build().toString());
    }
}
