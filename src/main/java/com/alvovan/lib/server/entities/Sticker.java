/*
 * Holds a sticker as Gson reads it: the thumbnail and image strings plus an integer type, with
 * read-only getters.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * A sticker of a sticker pack.
 */
public class Sticker {

    @SerializedName("thumbnail")
    private String mThumbnail;

    @SerializedName("image")
    private String mImage;

    /** ServerParams.STICKER_SPRITE / STICKER_BACKGROUND / STICKER_FOREGROUND */
    @SerializedName("type")
    private int mType;

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getImage() {
        return mImage;
    }

    /**
     * Returns 0 when "type" is absent, since the field is a primitive int.
     */
    public int getType() {
        return mType;
    }
}
