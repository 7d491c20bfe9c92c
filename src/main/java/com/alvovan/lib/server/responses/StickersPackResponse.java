/*
 * Response whose "data" JSON array Gson reads into a list of StickerPack entries.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

public class StickersPackResponse extends BaseResponse {

    @SerializedName("data")
	private ArrayList<StickerPack> mStickerPackList;


	public StickersPackResponse() {

	}

	/**
	 * Returns the list itself, so callers that change it change this response; it stays null if
	 * "data" was absent.
	 */
	public ArrayList<StickerPack> getStickerPackList() {
		return mStickerPackList;
	}

    @Override
    public String
    toString()
    {
        return super.toString() +
                " StickersPackResponse{" +
                "mStickerPackList=" + mStickerPackList +
                '}';
    }
}
