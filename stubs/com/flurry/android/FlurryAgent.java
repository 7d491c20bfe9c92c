/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android): no network; events are only logged and kept
 * in EVENTS so tests can look at them.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.util.Log;

public final class FlurryAgent {

	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
	public static int pageViews;

	private FlurryAgent() {
	}

	public static void logEvent(String eventId) {
		Log.d("FlurryAgent", "event " + eventId);
		EVENTS.add(eventId);
	}

	public static void onEvent(String eventId) {
		logEvent(eventId);
	}

	public static void onPageView() {
		pageViews++;
	}
}
