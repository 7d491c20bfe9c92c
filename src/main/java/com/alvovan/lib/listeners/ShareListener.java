/*
 * Callbacks for the steps of a share flow: fetching a description, needing a login, needing an
 * upload.
 */
package com.alvovan.lib.listeners;

public interface ShareListener {
	void onGetDescriptionStart();
	void onGetDescriptionFinished();
	void onLoginNeeded();
	void onUploadToServerNeeded();
}
