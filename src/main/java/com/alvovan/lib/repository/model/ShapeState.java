/*
 * Tracks one shape's live state in a drag-to-place game: bitmaps, hit region or polygon, loaded
 * sounds and a current x/y offset. The offset starts at the shape's stored translate, and (0, 0)
 * is the solved position. Touch calls move the offset, endTouch accepts it when it is near zero,
 * and animations move it toward a target. A Handler-posted runnable steps each animation every 10
 * ms and writes into the offset; starting a new animation makes any older runnable stop.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.alvovan.lib.utils.Polygon;

import java.util.List;

public class ShapeState {

	protected Bitmap mShapeBitmap;
	protected Bitmap mShapeSpotBitmap;
	protected Region mRegion;

	protected Point mTopLeftPoint = new Point(-1, 0, 0);
	protected Point mBottomRightPoint = new Point(-1,0,0);
	
	protected Polygon mPolygon;
	private Shape mShape;

	protected Integer mSound1ID;
	protected Integer mSound2ID;

	/**
	 * Current x/y offset from the solved position, created lazily by initTransformIfNeeded.
	 */
	protected float mCurrentTransform[];
	protected Point lastTouchPoint = null;
	
	/**
	 * Sound lengths in milliseconds, left null when MediaPlayer could not open the file.
	 */
	protected Integer sound1Duration;
	protected Integer sound2Duration;

	protected boolean isAnswered = false;

	/**
	 * The only animation the runnable advances; it is cleared when the animation finishes.
	 */
	TransformationChangeAnimation currentTransformAnimation = null;

	public ShapeState(Shape shape) {
		mShape = shape;
	}

	/**
	 * Plays at full volume on both channels, with no loop and at normal rate. Returns -1 when
	 * nothing was loaded.
	 */
	public Integer playSound1(SoundPool pool) {
		Integer duration = -1;
		if (mSound1ID != null) {
			pool.play(mSound1ID, 1, 1, 1, 0, 1.0f);
			duration = sound1Duration;
		}
		return duration;
	}

	public Integer playSound2(SoundPool pool) {
		Integer duration = -1;
		if (mSound2ID != null) {
			pool.play(mSound2ID, 1, 1, 1, 0, 1.0f);
			duration = sound2Duration;
		}
		return duration;
	}

	/**
	 * Each recording is opened once with MediaPlayer only to read its duration, then released.
	 */
	public void loadSoundsToPool(SoundPool pool, Context context) {
		if (getShape().getFilePathFirstRecording() != null) {
			mSound1ID = pool.load(getShape().getFilePathFirstRecording(), 1);
			MediaPlayer mp = MediaPlayer.create(context,
					Uri.parse(getShape().getFilePathFirstRecording()));
			if (mp != null) {
				sound1Duration = mp.getDuration();
				mp.release();
			}
		}
		if (getShape().getFilePathSecondRecording() != null) {
			mSound2ID = pool.load(getShape().getFilePathSecondRecording(), 1);
			MediaPlayer mp = MediaPlayer.create(context,
					Uri.parse(getShape().getFilePathSecondRecording()));
			if (mp != null) {
				sound2Duration = mp.getDuration();
				mp.release();
			}
		}
	}

	/**
	 * Removes the scaled offset so the touch is tested in the shape's unmoved coordinates, e.g.
	 * offset (50, 20), scale 2, touch (300, 200) tests (200, 160). Answered shapes never match,
	 * and the region is used before the polygon.
	 */
	public boolean containsPoint(int x, int y, float scale) {
		boolean contains = false;
		if (mPolygon != null && isAnswered == false) {
			initTransformIfNeeded();
			int tranlatedX = (int) (x - mCurrentTransform[0] * scale);
			int tranlatedY = (int) (y - mCurrentTransform[1] * scale);
			if (mRegion != null) {
				contains = mRegion.contains(tranlatedX, tranlatedY);
			} else {
				contains = mPolygon.contains(tranlatedX, tranlatedY);
			}
		}
		return contains;
	}

	/**
	 * Uses raw coordinates, with no offset and regardless of isAnswered.
	 */
	public boolean backgroundContainsPoint(int x, int y) {
		if (mRegion != null) {
			return mRegion.contains(x, y);
		} else {
			return mPolygon == null ? false : mPolygon.contains(x, y);
		}
	}

	public Bitmap getShapeBitmap() {
		return mShapeBitmap;
	}

	public void setShapeBitmap(Bitmap mShapeBitmap) {
		this.mShapeBitmap = mShapeBitmap;
	}

	public Point getTopLeftPoint() {
		return mTopLeftPoint;
	}

	public Point getBottomRightPoint() {
		return mBottomRightPoint;
	}
	
	public void setPolygon(Polygon mPolygon) {
		this.mPolygon = mPolygon;
	}

	public List<Point> getPoints() {
		return getShape().getPoints();
	}
	
	public int getIndex() {
		return getShape().getOrder();
	}

	public int getLinkedPhoto() {
		return getShape().getLinkedPhoto();
	}
	
	public boolean isFlat() {
		return getShape().isFlat();
	}

	public Integer getSound1ID() {
		return mSound1ID;
	}

	public float[] getTranslate() {
		initTransformIfNeeded();
		return mCurrentTransform;
	}

	public void setTouchDownPoint(float x, float y) {
		initTransformIfNeeded();
		lastTouchPoint = new Point(-1, x, y);
	}

	/**
	 * Adds the finger's movement since the last point to the offset, e.g. from (100, 100) to (110,
	 * 95) shifts it by (+10, -5). mCurrentTransform must already exist, which setTouchDownPoint
	 * ensures.
	 */
	public void touchMove(float x, float y) {
		if (lastTouchPoint == null)
			lastTouchPoint = new Point(-1, x, y);
		float diffX = lastTouchPoint.getX() - x;
		float diffY = lastTouchPoint.getY() - y;

		mCurrentTransform[0] = mCurrentTransform[0] - diffX;
		mCurrentTransform[1] = mCurrentTransform[1] - diffY;
		Point p = lastTouchPoint;

		p.setX(x);
		p.setY(y);
	}

	/**
	 * A close drop snaps to (0, 0) and marks the shape answered; otherwise the shape flies back
	 * only when turnBack is set.
	 */
	public boolean endTouch(boolean turnBack, Context context) {
		lastTouchPoint = null;
		boolean rightAnswer = false;
		if (isCurrentTransformAcceptable()) {
			rightAnswer = true;
			startRightAnswerAnimation(context);
			isAnswered = true;
		} else if (turnBack) {
			startTurnBackAnimation(context);
		}
		return rightAnswer;
	}

	private boolean isCurrentTransformAcceptable() {
		// Manhattan distance under 80 px, e.g. (50, -20) sums to 70 and passes; (60, 30) sums to
		// 90 and fails.
		return Math.abs(mCurrentTransform[0]) + Math.abs(mCurrentTransform[1]) < 80;
	}

	public void prepareHelpAnimation(Context context) {
		// With a 100000 ms wait, the shape sits at (0, 0) until startHelpAnimation() cuts the wait
		// to 0-199 ms.
		startHelpAnimation(context, 100000);
	}

	public void startHelpAnimation() {
		if (currentTransformAnimation != null)
			currentTransformAnimation.timeBeforeStart = (int) (Math.random() * 1000) % 200;
	}

	public void startHelpAnimation(Context context, int waitingTime) {
		initTransformIfNeeded();
		float x = 0;
		float y = 0;
		float aimX = mCurrentTransform[0];
		float aimY = mCurrentTransform[1];
		animate(context, x, y, aimX, aimY, waitingTime, 600);
	}

	public void startTurnBackAnimation(Context context) {
		initTransformIfNeeded();
		float x = mCurrentTransform[0];
		float y = mCurrentTransform[1];
		Pair<Float, Float> p = getShape().getTranslate();
		float aimX = p.first;
		float aimY = p.second;
		int waitingTime = 0;
		// Duration in ms is the distance at 800 px per second, e.g. 400 px gives 500 ms.
		float pTimeDiff = 1000 * (float) Math.sqrt(Math.pow(x - aimX, 2)
				+ Math.pow(y - aimY, 2));
		float speed = 800;// pixels per second
		float time = pTimeDiff / speed;

		animate(context, x, y, aimX, aimY, waitingTime, (int) time);
	}

	public void startRightAnswerAnimation(Context context) {
		initTransformIfNeeded();
		float x = mCurrentTransform[0];
		float y = mCurrentTransform[1];
		float aimX = 0;
		float aimY = 0;
		int waitingTime = 0;
		int pTimeDiff = 80;
		animate(context, x, y, aimX, aimY, waitingTime, pTimeDiff);
	}

	private void animate(Context context, float x, float y, float aimX,
			float aimY, int waitingTime, int pTimeDiff) {
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one. The wait goes into timeBeforeStart, which the runnable counts down.
		Handler animationHandler = new Handler();
		currentTransformAnimation = new TransformationChangeAnimation(context,
				x, y, aimX, aimY);
		currentTransformAnimation.setDuration(pTimeDiff);
		currentTransformAnimation.timeBeforeStart = waitingTime;
		AnimRunnable run = new AnimRunnable(animationHandler);
		run.run();
		animationHandler.postDelayed(run, AnimRunnable.timeStep);
	}

	protected void initTransformIfNeeded() {
		if (mCurrentTransform == null) {
			Pair<Float, Float> orig = getShape().getTranslate();
			mCurrentTransform = new float[] { orig.first, orig.second };
		}
	}

	public void resetTransform() {
		mCurrentTransform = null;
		initTransformIfNeeded();
	}

	public Bitmap getShapeSpotBitmap() {
		return mShapeSpotBitmap;
	}

	public void setShapeSpotBitmap(Bitmap mShapeSpotBitmap) {
		this.mShapeSpotBitmap = mShapeSpotBitmap;
	}

	public boolean isAnswered() {
		return isAnswered;
	}

	public Shape getShape() {
		return mShape;
	}

	public void setRegion(Region mRegion) {
		this.mRegion = mRegion;
	}

	public boolean intersectsWithShape(ShapeState shapeState) {
		// Works on copies because op replaces a region with the intersection. quickReject is a
		// fast bounds check, and op returns true when the result is not empty.
		Region reg1 = new Region(mRegion);
		Region reg2 = new Region(shapeState.mRegion);
		return !reg1.quickReject(reg2)
				&& reg1.op(reg2, Region.Op.INTERSECT);
	}

	/**
	 * The runnable calls applyTransformation itself with a null Transformation. Animation supplies
	 * only the interpolator and the duration.
	 */
	public class TransformationChangeAnimation extends Animation {
		float startX;
		float finishX;
		float startY;
		float finishY;
		float time = 0;
		int timeBeforeStart = 1000;

		public TransformationChangeAnimation(Context ctx, float startX,
				float startY, float finishX, float finishY) {
			super();
			this.startX = startX;
			this.startY = startY;
			this.finishX = finishX;
			this.finishY = finishY;
			setInterpolator(ctx,
					android.R.anim.accelerate_decelerate_interpolator);
			setStartOffset(timeBeforeStart);
			setDuration(600);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// Linear blend from start to finish by the interpolated fraction.
			float currentX = startX + (finishX - startX) * interpolatedTime;
			float currentY = startY + (finishY - startY) * interpolatedTime;

			mCurrentTransform[0] = currentX;
			mCurrentTransform[1] = currentY;
		}
	}

	private class AnimRunnable implements Runnable {
		Handler animationHandler;
		TransformationChangeAnimation animation;
		float animStep;
		public static final int timeStep = 10;

		AnimRunnable(Handler handler) {
			animationHandler = handler;
			animation = currentTransformAnimation;
			// Fraction advanced per 10 ms tick, e.g. 600 ms gives 1/60, about 60 ticks.
			animStep = timeStep / (float) currentTransformAnimation.getDuration();
		}

		public void run() {
			// Stops once a newer animation has replaced this runnable's animation, or after it has
			// ended.
			if (currentTransformAnimation != null && currentTransformAnimation == animation) {
				// While waiting, time stays 0, so each tick writes the start position.
				if (currentTransformAnimation.timeBeforeStart > 0) {
					currentTransformAnimation.timeBeforeStart -= timeStep;
				} else {
					currentTransformAnimation.time += animStep;
				}
				currentTransformAnimation
						.applyTransformation(
								currentTransformAnimation.getInterpolator()
										.getInterpolation(
												currentTransformAnimation.time),
								null);
				if (currentTransformAnimation.time < 1) {
					// Removing first leaves a single pending post, since animate also posts this
					// runnable once.
					animationHandler.removeCallbacks(this);
					animationHandler.postDelayed(this, timeStep);
				} else {
					currentTransformAnimation = null;
				}
			}
		}
	};


}
