package com.google.android.ump;

/**
 * Stand-in for the UMP request parameters (see UserMessagingPlatform): none are set.
 */
public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
