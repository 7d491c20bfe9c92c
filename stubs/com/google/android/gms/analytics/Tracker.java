/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): no network; every hit sent
 * (with the current screen name under "&cd") is kept in HITS so tests can look at them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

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
		HITS.add(hit);
	}
}
