/*
 * Login request body: Gson writes the identifier under "auth" and the password under "password",
 * and toString always masks the password, even when it is null.
 */
package com.alvovan.lib.server.requests;

import com.google.gson.annotations.SerializedName;

public class LoginRequest implements BaseRequest {

	@SerializedName("auth")
	private String mAuth;

	@SerializedName("password")
	private String mPassword;

	public LoginRequest(String auth, String p) {
		mAuth = auth;
		mPassword = p;
	}

	@Override
	public String toString() {
		return "LoginRequest{" +
				"mAuth='" + mAuth + '\'' +
				", mPassword='***'" +
				'}';
	}
}
