package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, the reason a GoogleApiClient failed to
 * connect. The stand-in's client always connects (see api/GoogleApiClient), so none is made.
 */
public final class ConnectionResult {
    private ConnectionResult() {
    }
}
