package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: the API that a GoogleApiClient is built with
 * (Wearable.API). See com.google.android.gms.wearable.Wearable.
 */
public final class Api {
}
