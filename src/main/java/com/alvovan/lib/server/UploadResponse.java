package com.alvovan.lib.server;

/**
 * Answer of the "uploaded" request: on success data holds the store pk of the album, otherwise the fail reason.
 */
public class UploadResponse extends Response {

	public boolean isSuccess() {
		return RESULT_SUCESS.equalsIgnoreCase(result);
	}

	public String getFailReason() {
		return isSuccess() ? null : data;
	}

	public String getAlbumId() {
		return isSuccess() ? data : null;
	}
}
