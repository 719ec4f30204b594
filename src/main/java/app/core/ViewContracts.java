package app.core;

public interface ViewContracts {
    /**
     * A result that carries the session capability info.
     */
    interface SessionResult extends ApiResult {
        CapabilityInfo getSession();
    }

    /**
     * Receives the session capability info when it becomes available.
     */
    interface Listener {
        void onSession(CapabilityInfo capabilityInfo);
    }
}
