package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The canvas of the artist screen: holds the background, the stuck stickers and the foreground.
 */
public class ArtistView extends RelativeLayout {

	private StickerImage mBackgroundSticker;
	private StickerImage mForegroundSticker;

	public ArtistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Puts the sticker under everything else on the canvas, replacing the former background */
	public void setBackgroundSticker(StickerImage sticker) {
		if (mBackgroundSticker != null) {
			removeView(mBackgroundSticker);
		}
		mBackgroundSticker = sticker;
		addView(sticker, 0);
	}

	/** Scales a background or foreground sticker to the canvas off the UI thread, then shows it */
	public void setAsyncBackgroundSticker(final StickerImage sticker) {
		final Bitmap bitmap = sticker.getmBitmap();
		final int width = getWidth();
		final int height = getHeight();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				post(new Runnable() {
					@Override
					public void run() {
						sticker.setImageBitmap(scaled);
						if (sticker.getStickerType() == StickerImage.TYPE_FOREGROUND) {
							if (mForegroundSticker != null) {
								removeView(mForegroundSticker);
							}
							mForegroundSticker = sticker;
							addView(sticker);
						} else {
							setBackgroundSticker(sticker);
						}
					}
				});
			}
		}).start();
	}
}
