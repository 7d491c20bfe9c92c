/*
 * Stand-in for the Facebook SDK 3.x Response (com.facebook): the answer of a local Request; error is null on success.
 */
package com.facebook;

public class Response {

	private final String error;

	Response(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
