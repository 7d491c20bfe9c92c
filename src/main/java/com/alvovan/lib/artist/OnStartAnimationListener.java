package com.alvovan.lib.artist;

/**
 * Reports touches on the sticker layer to the artist screen
 */
public interface OnStartAnimationListener {

	void onUserTouchEvent(int eventAction);

}
