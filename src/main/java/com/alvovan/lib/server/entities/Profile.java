/*
 * Gson fills these fields from the server's profile JSON by their SerializedName keys. The getters
 * only read the fields back and there are no setters, so only deserialization sets an instance's
 * state. A key missing from the JSON leaves its field null, or 0 for the primitive long fields.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A community user profile as the server sends it ("data" of a ProfileResponse).
 */
public class Profile {

    @SerializedName("username")
    private String mUserName;

    @SerializedName("picture")
    private String mPicture;

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("bio")
    private String mBio;

    @SerializedName("cover_photo")
    private String mCoverPhoto;

    /**
     * Boxed, so a missing or null "rank" reads as null rather than 0; callers must check for null
     * before unboxing.
     */
    @SerializedName("rank")
    private Integer mRank;

    /**
     * Primitive, so a profile without "plays_count" reports 0 plays.
     */
    @SerializedName("plays_count")
    private long mPlaysCount;

    @SerializedName("old_token")
    private String mOldToken;

    @SerializedName("new_token")
    private String mNewToken;

    /**
     * Primitive like the play count, so an absent "user_pk" gives 0 rather than null.
     */
    @SerializedName("user_pk")
    private long mUserPk;

    @SerializedName("token")
    private String mToken;

    /**
     * Boxed as well, so getFacebookId returns null when the JSON carries no id.
     */
    @SerializedName("facebook_id")
    private Long mFacebookId;

    /** store pks of the albums this user likes */
    @SerializedName("liked_albums")
    private ArrayList<String> mLikedAlbums;

    /** the albums this user made, as thumbnails of the games grid */
    @SerializedName("games")
    private ArrayList<Sticker> mGames;

    public String getUserName() {
        return mUserName;
    }

    public String getPicture() {
        return mPicture;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getBio() {
        return mBio;
    }

    public String getCoverPhoto() {
        return mCoverPhoto;
    }

    public Integer getRank() {
        return mRank;
    }

    public long getPlaysCount() {
        return mPlaysCount;
    }

    public String getOldToken() {
        return mOldToken;
    }

    public String getNewToken() {
        return mNewToken;
    }

    public long getUserPk() {
        return mUserPk;
    }

    public String getToken() {
        return mToken;
    }

    public Long getFacebookId() {
        return mFacebookId;
    }

    public ArrayList<Sticker> getGames() {
        return mGames;
    }

    /**
     * The given pk is compared with the stored pks by string equality. When the JSON had no
     * "liked_albums", the list is null and every album reads as not liked instead of throwing.
     */
    public boolean isAlbumLiked(String storePk) {
        return mLikedAlbums != null && mLikedAlbums.contains(storePk);
    }
}
