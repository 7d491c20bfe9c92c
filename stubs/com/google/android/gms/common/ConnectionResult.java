/*
 * Stand-in for Play Services' ConnectionResult (com.google.android.gms.common): result codes.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
