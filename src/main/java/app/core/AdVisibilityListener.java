/*
 * Turns each visibility change into an "onAdVisibilityChanged" event on the given ValueSink. The
 * event carries a single "isVisible" entry, the string "1" when visible and "0" otherwise.
 */
package app.core;

import java.util.HashMap;

public final class AdVisibilityListener implements VisibilityChangeListener {
    public final ValueSink bridge;

    public AdVisibilityListener(ValueSink bridge) {
        this.bridge = bridge;
    }

    @Override // app.core.VisibilityChangeListener
    public final void onVisibilityChanged(VisibilityState advertisingIdData) {
        HashMap params = new HashMap();
        params.put("isVisible", true != advertisingIdData.visible ? "0" : "1");
        bridge.dispatchEvent("onAdVisibilityChanged", params);
    }
}
