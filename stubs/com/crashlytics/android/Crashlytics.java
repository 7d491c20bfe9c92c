/*
 * Stand-in for Crashlytics (com.crashlytics.android): no network; messages and exceptions go to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void log(String msg) {
		Log.w("Crashlytics", msg);
	}

	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "exception", throwable);
	}
}
