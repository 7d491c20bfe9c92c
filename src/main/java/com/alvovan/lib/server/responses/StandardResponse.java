/*
 * Generic response with a string "data" payload; its toString labels that part only as "Response",
 * not by the class name.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

public class StandardResponse extends BaseResponse {

    @SerializedName("data")
	private String mData;

	public StandardResponse() {

	}

	public String getData() {
		return mData;
	}

    @Override
    public String toString()
    {
        return super.toString() +
                " Response{" +
                "mData='" + mData + '\'' +
                '}';
    }
}
