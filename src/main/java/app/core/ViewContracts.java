/*
 * Groups a result type that exposes a CapabilityInfo and a listener that receives one through
 * onSession.
 */
package app.core;

import com.google.android.gms.wearable.CapabilityInfo;

public interface ViewContracts {
    interface SessionResult extends ApiResult {
        CapabilityInfo getSession();
    }

    interface Listener {
        void onSession(CapabilityInfo capabilityInfo);
    }
}
