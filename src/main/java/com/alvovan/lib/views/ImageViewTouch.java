/*
 * Shows an image that can be panned and pinch-zoomed. The drawn matrix is a base matrix that fits
 * the drawable centred in the view, followed by a user matrix that holds zoom and drags;
 * applyMatrix joins them and sets the result on the view. The base is rebuilt on a new bitmap or
 * layout change. The user matrix resets only on a new bitmap, and pinch zoom stays between
 * getMinScale and 4.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that the user can pan and pinch-zoom. Scale 1 shows the whole image centred.
 */
public class ImageViewTouch extends ImageView {
	private static final float MAX_SCALE = 4f;

	/**
	 * Fits the drawable into the view; only the bitmap and layout change it.
	 */
	private Matrix baseMatrix = new Matrix();
	/**
	 * Holds only the user's zoom and pan, so its scale of 1 means fitted.
	 */
	private Matrix suppMatrix = new Matrix();
	/**
	 * Reused on each apply to avoid allocating a matrix per touch event.
	 */
	private Matrix displayMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the view draw with the matrix given to setImageMatrix rather
		// than one of its own.
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// E.g. at scale 3.5 a pinch factor 1.5 would give 5.25, which is clamped to 4.
				float scale = Math.max(getMinScale(), Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags during a pinch are ignored so both gestures do not move the image at once;
				// distances are negated because they run from the new point to the old.
				if (!scaleDetector.isInProgress()) {
					suppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Cleared before the base is rebuilt so a new image starts at scale 1 with no pan.
		suppMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			updateBaseMatrix();
		}
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		baseMatrix.reset();
		// Before the first layout the size is 0, so the base stays identity until onLayout
		// rebuilds it.
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		setImageMatrix(getImageViewMatrix());
	}

	public Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	public float getMinScale() {
		return 1f;
	}

	public float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		// Reads the x scale of the user matrix alone; only scaling and translation are ever
		// applied to it.
		return values[Matrix.MSCALE_X];
	}

	public Bitmap getBitmap() {
		Drawable d = getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		// Turns the absolute target into a relative factor, e.g. from 2 to 3 is a factor 1.5
		// around the focus point.
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		applyMatrix();
	}

	public void zoomTo(final float scale, final float durationMs) {
		final float centerX = getWidth() / 2f;
		final float centerY = getHeight() / 2f;
		final long startTime = SystemClock.uptimeMillis();
		final float oldScale = getScale();
		post(new Runnable() {
			@Override
			public void run() {
				// Each frame interpolates linearly, e.g. 1 to 3 over 300 ms gives 2 at 150 ms;
				// frames repost until the full duration has passed, and a duration of 0 or less
				// jumps straight to the target.
				float t = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				float target = durationMs > 0 ? oldScale + (scale - oldScale) * (t / durationMs) : scale;
				zoomTo(target, centerX, centerY);
				if (t < durationMs) {
					postOnAnimation(this);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consuming keeps the rest of each gesture coming to this view.
		return true;
	}
}
