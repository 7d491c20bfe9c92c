package com.alvovan.lib.artist;

/**
 * Marks the screen that hosts the sticker fragments while their images load
 */
public interface OnStickerImageLoading {

}
