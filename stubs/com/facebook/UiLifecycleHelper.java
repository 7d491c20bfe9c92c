/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (com.facebook): makes sure an active Session exists
 * and keeps the screen's StatusCallback registered on it from onCreate/onResume to onPause/onDestroy.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.getOrCreateActiveSession().addCallback(callback);
	}

	public void onResume() {
		Session.getOrCreateActiveSession().addCallback(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
		Session.getOrCreateActiveSession().removeCallback(callback);
	}

	public void onDestroy() {
		Session.getOrCreateActiveSession().removeCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
