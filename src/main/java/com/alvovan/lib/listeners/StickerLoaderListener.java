/*
 * Callback reporting that loading stickers failed.
 */
package com.alvovan.lib.listeners;

public interface StickerLoaderListener {
	void onLoadingError();
}
