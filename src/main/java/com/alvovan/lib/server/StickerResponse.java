package com.alvovan.lib.server;

import com.alvovan.lib.server.responses.BaseResponse;

/**
 * Server answer handed to StickersReadyListener when the sticker data is loaded.
 */
public class StickerResponse extends BaseResponse {
}
