package com.alvovan.lib.artist;

import android.content.Context;
import android.view.GestureDetector;
import android.widget.ImageView;

/**
 * Base of the stickers: an image view that takes gestures
 */
public abstract class BaseStickerView extends ImageView implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	public BaseStickerView(Context context) {
		super(context);
	}

}
