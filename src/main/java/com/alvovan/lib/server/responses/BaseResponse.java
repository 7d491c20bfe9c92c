/*
 * Common base of the server responses, carrying the "result" string that every subclass inherits.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

	@SerializedName("result")
	private String mResult;

	public String getResult() {
		return mResult;
	}

	/**
	 * The comparison ignores case, so "Success" or "SUCCESS" also count as success.
	 */
	public boolean isSucceeded()
	{
		return mResult.equalsIgnoreCase("success");
	}

    @Override
    public String
    toString()
    {
        return "BaseResponse{" +
                "mResult='" + mResult + '\'' +
                '}';
    }
}
