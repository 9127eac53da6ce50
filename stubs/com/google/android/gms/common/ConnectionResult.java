/*
 * Stand-in for Google Play services' ConnectionResult: the outcome handed to
 * GoogleApiClient.OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
