/*
 * Logout response: the base "result" plus a plain string under "data", filled in by Gson through
 * the empty constructor.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

public class LogoutResponse extends BaseResponse{

    @SerializedName("data")
	private String mData;

	public LogoutResponse() {

	}

	public String getData() {
		return mData;
	}

    @Override
    public String toString()
    {
        return super.toString() +
                " LogoutResponse{" +
                "mData='" + mData + '\'' +
                '}';
    }
}
