package com.alvovan.lib.server;

import android.text.TextUtils;

import com.alvovan.lib.repository.model.Game;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data of one game upload: the files prepared for the publish bucket, the publish options chosen by the user,
 * the outcome of the preparation and the server's answer to the "uploaded" request.
 */
public class UploadedRequestData {

	public static final String CANCELED = "Canceled";

	public Game game;

	// file names in the uploaded album directory
	public String gamePath;
	public ArrayList<String> previewsPathes = new ArrayList<String>();
	public String coverImagePath;
	public String shareImagePath;
	public String albumDirectory;

	// publish options
	public String description;
	public Integer langId;
	public Integer ageId;
	public Integer catId;
	public int pblic;

	public boolean result;
	public String failReason;

	public UploadResponse submitResponse;

	public UploadedRequestData(Game game) {
		this.game = game;
	}

	public UploadedRequestData canceled() {
		result = false;
		failReason = CANCELED;
		return this;
	}

	public UploadedRequestData failed(String msg) {
		result = false;
		failReason = msg;
		return this;
	}

	public UploadedRequestData done() {
		result = true;
		failReason = null;
		return this;
	}

	/**
	 * @return the POST parameters of the "uploaded" request
	 */
	public HashMap<String, String> getRequestParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		if (game.metaInfo != null && !TextUtils.isEmpty(game.metaInfo.storePk)) {
			params.put(ConnectionManager.ALBUM_PK_PARAMETER, game.metaInfo.storePk);
		}
		if (game.getAlbum() != null) {
			putIfSet(params, ConnectionManager.ALBUM_UNIQUE_ID_PARAMETER, game.getAlbum().getUniqueId());
		}
		putIfSet(params, "name", game.getName());
		putIfSet(params, "description", description);
		putIfSet(params, "language", langId);
		putIfSet(params, "age_group", ageId);
		putIfSet(params, "category", catId);
		params.put("is_public", String.valueOf(pblic));
		putIfSet(params, "album_directory", albumDirectory);
		putIfSet(params, "ttb", gamePath);
		putIfSet(params, "cover_image", coverImagePath);
		putIfSet(params, "share_image", shareImagePath);
		params.put("previews", TextUtils.join(",", previewsPathes));
		return params;
	}

	private static void putIfSet(HashMap<String, String> params, String key, Object value) {
		if (value != null) {
			params.put(key, value.toString());
		}
	}
}
