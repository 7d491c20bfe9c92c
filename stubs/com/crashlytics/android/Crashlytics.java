/*
 * Stand-in for Crashlytics (com.crashlytics.android): no network; messages and exceptions go to the log
 * and are kept in LOGGED so tests can look at them.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.util.Log;

public final class Crashlytics {

	public static final List<Object> LOGGED = Collections.synchronizedList(new ArrayList<Object>());

	private Crashlytics() {
	}

	public static void log(String msg) {
		Log.w("Crashlytics", msg);
		LOGGED.add(msg);
	}

	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "exception", throwable);
		LOGGED.add(throwable);
	}
}
