/*
 * Profile response whose "data" object Gson maps into a Profile; toString appends the profile's
 * own text after the base result.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.Profile;

public class ProfileResponse extends BaseResponse {


    @SerializedName("data")
    private Profile mProfile;


    public ProfileResponse() {

    }

    public Profile getProfile() {
        return mProfile;
    }

    @Override
    public String
    toString()
    {
        return super.toString() +
                " ProfileResponse{" +
                "mProfile=" + mProfile +
                '}';
    }
}
