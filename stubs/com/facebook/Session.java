/*
 * Stand-in for the Facebook SDK 3.x Session (com.facebook): no network. The active session is made by
 * UiLifecycleHelper.onCreate; openForRead (LoginButton's click) opens it at once with a locally made
 * access token; every state change is reported to the registered StatusCallbacks.
 */
package com.facebook;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;

	private final CopyOnWriteArrayList<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public static Session getActiveSession() {
		return sActiveSession;
	}

	static Session getOrCreateActiveSession() {
		if (sActiveSession == null) {
			sActiveSession = new Session();
		}
		return sActiveSession;
	}

	void addCallback(StatusCallback callback) {
		callbacks.addIfAbsent(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(List<String> permissions) {
		accessToken = "local-fb-token-" + UUID.randomUUID();
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		for (StatusCallback callback : callbacks) {
			callback.call(this, newState, null);
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
