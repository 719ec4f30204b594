package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Mobile Ads initialization status (see com.google.android.gms.ads.MobileAds):
 * the stand-in has no mediation adapters.
 */
public class InitializationStatus {
    public Map<String, Object> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
