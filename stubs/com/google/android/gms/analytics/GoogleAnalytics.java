/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, part of Play Services): hands out Trackers
 * that keep their hits locally.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
