/*
 * Stand-in for the Facebook SDK 3.x Request (com.facebook): no network. The /me request answers, on the next
 * turn of the main looper, with GraphUser.LOCAL_TEST_USER when the session is open (else a null user).
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					callback.onCompleted(GraphUser.LOCAL_TEST_USER, new Response());
				} else {
					callback.onCompleted(null, new Response());
				}
			}
		});
	}
}
