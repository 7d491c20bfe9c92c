/*
 * Stand-in for Play Services' GoogleApiClient with Google+ sign-in (com.google.android.gms.common.api): no network.
 * connect() signs in a local test user on the next turn of the main looper and then calls
 * ConnectionCallbacks.onConnected; getCurrentPerson()/getAccountName() give that user while connected
 * (in place of Plus.PeopleApi / Plus.AccountApi).
 */
package com.google.android.gms.common.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.plus.model.people.Person;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public static final String LOCAL_ACCOUNT_NAME = "tester@localhost";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks callbacks;
	private boolean connecting;
	private boolean connected;
	private int attempt;

	public GoogleApiClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		final int thisAttempt = ++attempt;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (thisAttempt != attempt || !connecting) {
					return;
				}
				connecting = false;
				connected = true;
				if (callbacks != null) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
		attempt++;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isConnected() {
		return connected;
	}

	public Person getCurrentPerson() {
		return connected ? Person.LOCAL_TEST_USER : null;
	}

	public String getAccountName() {
		return connected ? LOCAL_ACCOUNT_NAME : null;
	}
}
