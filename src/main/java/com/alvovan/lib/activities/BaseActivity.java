/*
 * Gives subclassed screens a bold typeface, a Flurry key and a Google sign-in client. onCreate
 * fills all three: the key comes from the incoming intent, and the client's callbacks report to
 * whichever GoogleConnectListener was set last. addFlurryKeyToIntent and launchMainActivity pass
 * the key on to every screen they start, so it travels through the whole chain of activities. This
 * class only creates and disconnects the client; callers reach it through getGoogleApiClient.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;

import com.alvovan.lib.listeners.GoogleConnectListener;
import com.alvovan.lib.utils.UiUtils;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseActivity extends FragmentActivity {

	private static final String FLURRY_KEY_EXTRA = "flurryKey";

	protected Typeface boldTypeface;

	private String flurryKey;

	private GoogleApiClient googleApiClient;
	private GoogleConnectListener googleConnectListener;
	private boolean signInClicked;

	public abstract ViewGroup parentView();

	protected abstract Class<? extends Activity> getMainActivityClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unreadable asset makes createFromAsset throw, so the catch keeps
		// boldTypeface non-null for updateViewWithTypeface.
		try {
			boldTypeface = Typeface.createFromAsset(getAssets(), "font.ttf");
		} catch (RuntimeException e) {
			Log.e("BaseActivity", "font.ttf not found", e);
			boldTypeface = Typeface.DEFAULT_BOLD;
		}
		// The key is only replaced when the extra is present, so a value given earlier through
		// setFlurryKey survives an intent without it.
		if (getIntent() != null && getIntent().hasExtra(FLURRY_KEY_EXTRA)) {
			flurryKey = getIntent().getStringExtra(FLURRY_KEY_EXTRA);
		}
		googleApiClient = new GoogleApiClient(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				// A sign-in is reported only when setSignInClicked(true) came first, and the flag
				// is cleared before the listener runs, so a later reconnect without a click
				// reports nothing.
				if (signInClicked) {
					signInClicked = false;
					if (googleConnectListener != null) {
						googleConnectListener.onGoogleSignIn(googleApiClient.getCurrentPerson(),
								googleApiClient.getAccountName());
					}
				}
			}

			@Override
			public void onConnectionSuspended(int cause) {
				if (googleConnectListener != null) {
					googleConnectListener.onGoogleSignOut();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop disconnects only a connected client.
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	public GoogleApiClient getGoogleApiClient() {
		return googleApiClient;
	}

	public void setGoogleConnectListener(GoogleConnectListener listener) {
		googleConnectListener = listener;
	}

	public void setSignInClicked(boolean clicked) {
		signInClicked = clicked;
	}

	protected void updateViewWithTypeface() {
		UiUtils.setTypefaceToAllObject(parentView(), boldTypeface);
	}

	protected void setFlurryKey(String key) {
		flurryKey = key;
	}

	public void addFlurryKeyToIntent(Intent intent) {
		if (flurryKey != null) {
			intent.putExtra(FLURRY_KEY_EXTRA, flurryKey);
		}
	}

	protected void launchMainActivity() {
		launchMainActivity(null);
	}

	protected void launchMainActivity(Bundle extras) {
		Class<? extends Activity> mainActivityClass = getMainActivityClass();
		// A subclass that returns null turns both launchMainActivity calls into no-ops.
		if (mainActivityClass == null) {
			return;
		}
		Intent intent = new Intent(this, mainActivityClass);
		// CLEAR_TOP finishes the screens above an existing main activity instead of stacking a
		// second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			intent.putExtras(extras);
		}
		addFlurryKeyToIntent(intent);
		startActivity(intent);
	}
}
