/*
 * Request body for connecting a Facebook account; Gson serializes the email, Facebook id and token
 * under the JSON keys given by the annotations.
 */
package com.alvovan.lib.server.requests;

import com.google.gson.annotations.SerializedName;

public class FacebookConnectRequest implements BaseRequest{

	@SerializedName("email")
	private String mUserEmail;

	@SerializedName("facebook_id")
	private String mUserFbId;
	
	@SerializedName("fbToken")
	private String nFbToken;
	
	public FacebookConnectRequest(String email, String userFbId, String fbToken )
	{
		mUserEmail = email;
		mUserFbId = userFbId;
		nFbToken = fbToken;
	}

    @Override
    public String
    toString()
    {
        // Prefixes Object's default class-and-hash text, and prints the token as *** when present
        // or as null when absent.
        return super.toString() +
                "FacebookConnectRequest{" +
                "mUserEmail='" + mUserEmail + '\'' +
                ", mUserFbId='" + mUserFbId + '\'' +
                ", nFbToken='" + (nFbToken == null ? null : "***") + '\'' +
                '}';
    }
}
