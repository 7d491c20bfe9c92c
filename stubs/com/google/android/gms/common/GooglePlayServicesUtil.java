/*
 * Stand-in for Play Services' GooglePlayServicesUtil (com.google.android.gms.common): the stand-in services
 * are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}
}
