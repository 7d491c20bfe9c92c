/*
 * Stand-in for the Facebook SDK 3.x SessionState (com.facebook): the states of the local Session stand-in.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
