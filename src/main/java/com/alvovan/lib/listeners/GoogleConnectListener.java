/*
 * Callback for the result of a Google sign-in or a sign-out.
 */
package com.alvovan.lib.listeners;

import com.google.android.gms.plus.model.people.Person;

public interface GoogleConnectListener {

	void onGoogleSignIn(Person person, String email);
	
	void onGoogleSignOut();
	
}
