/*
 * Abstract description of an ad request, exposing its id, payload, request descriptor and tag,
 * plus a listener that is handed such a request.
 */
package app.core;

public abstract class AdRequestInfo {

    public abstract static class Builder {
    }

    public abstract static class Options {
    }

    public abstract String getId();

    public abstract Object getPayload();

    public abstract RequestDescriptor getRequest();

    public abstract String getTag();

    public interface Listener {
        void onRequest(AdRequestInfo adRequestInfo);
    }
}
