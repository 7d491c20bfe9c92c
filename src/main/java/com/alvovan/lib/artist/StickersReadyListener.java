package com.alvovan.lib.artist;

import com.alvovan.lib.server.StickerResponse;

/**
 * Listener Interface for stickerPacks load status
 */
public interface StickersReadyListener {

    /**
     * Stickers Loaded successfully
     */
    public void onStickersDataReady(StickerResponse response);

}
