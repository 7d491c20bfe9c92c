/*
 * Gson fills a pack from its numeric pk, a thumbnail string and the "stickers" array, building one
 * Sticker per element.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A sticker pack of the store ("data" items of a StickersPackResponse).
 */
public class StickerPack {

    @SerializedName("pk")
    private int mPk;

    @SerializedName("thumbnail")
    private String mThumbnail;

    @SerializedName("stickers")
    private ArrayList<Sticker> mStickers;

    public int getPk() {
        return mPk;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    /**
     * Returns the stored list itself, or null when the JSON had no "stickers".
     */
    public ArrayList<Sticker> getStickers() {
        return mStickers;
    }
}
