/*
 * Stacks stickers under a full-size transparent sensor view that receives every touch. addView
 * keeps the sensor last and records each StickerImage in mImageList in insertion order. onTouch
 * picks the target sticker on ACTION_DOWN and forwards the rest of that gesture to it alone. The
 * target is dropped on UP or CANCEL.
 */
package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the movable stickers. A transparent sensor view stays on top of them,
 * takes every touch and hands each gesture to the top-most sticker under the finger.
 */
public class StickerLayout extends RelativeLayout implements View.OnTouchListener {

	private static final String LOG_TAG = StickerLayout.class.getSimpleName();

	private List<StickerImage> mImageList = new ArrayList<StickerImage>();
	private View mSensor;
	private StickerImage mTouchedImage;
	private OnStartAnimationListener mOnStartAnimationListener;

	public StickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSensor = new View(context);
		mSensor.setOnTouchListener(this);
		// The index -1 appends the sensor, making it the top child while the layout is empty.
		super.addView(mSensor, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnStartAnimationListener(OnStartAnimationListener listener) {
		mOnStartAnimationListener = listener;
	}

	@Override
	public void addView(View child) {
		// Only this one-argument overload registers stickers and inserts them below the sensor;
		// other addView overloads bypass both.
		if (child instanceof StickerImage) {
			addImageToList((StickerImage) child);
		}
		// the sensor stays the last child
		super.addView(child, indexOfChild(mSensor));
	}

	public void addImageToList(StickerImage image) {
		mImageList.add(image);
	}

	public void removeImageFromList(StickerImage image) {
		mImageList.remove(image);
	}

	public void bringSensorToFront() {
		// bringSensorToFront puts the sensor back on top after another child has been raised above
		// it.
		mSensor.bringToFront();
	}

	public void imagePositon(StickerImage image) {
		Log.d(LOG_TAG, "image position " + image.getmRectF());
	}

	public ArtistView getArtistView() {
		return (ArtistView) ((ViewGroup) getParent()).findViewById(R.id.artistView);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			if (mOnStartAnimationListener != null) {
				// The listener gets the unmasked action, pointer bits included.
				mOnStartAnimationListener.onUserTouchEvent(event.getAction());
			}
			mTouchedImage = findImageAt(event.getX(), event.getY());
		}
		if (mTouchedImage != null) {
			// Later events reach the same sticker even after the finger leaves its rect.
			mTouchedImage.onTouchEvent(event);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouchedImage = null;
		}
		// Returning true keeps the whole gesture coming to the sensor.
		return true;
	}

	private StickerImage findImageAt(float x, float y) {
		// The scan runs from the end, so among overlapping stickers the most recently added one
		// wins.
		for (int i = mImageList.size() - 1; i >= 0; i--) {
			StickerImage image = mImageList.get(i);
			RectF rect = image.getmRectF();
			if (rect != null && rect.contains(x, y)) {
				return image;
			}
		}
		return null;
	}
}
