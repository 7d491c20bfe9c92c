/*
 * Callbacks reporting whether a login started from a popover succeeded or failed, with a message.
 */
package com.alvovan.lib.listeners;

public interface PopoverLoginListener {

	public void onLoginFinished();
	public void onLoginFailed(String message);
	
}
