/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): no network; every hit sent
 * (with the current screen name under "&cd") goes to the log.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		Log.d("Tracker", "hit " + hit);
	}
}
