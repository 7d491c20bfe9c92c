package com.alvovan.lib.artist;

/**
 * Receives a sticker picked from a sticker pack
 */
public interface OnStickerAddedListener {

	void onStickerImageAdded(StickerImage sticker);

}
