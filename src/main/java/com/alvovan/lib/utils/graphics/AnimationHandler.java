/*
 * Base class for bitmap animations that advance a float frame index by the delta passed to each
 * draw call. A subclass starts a run through startAnimating and supplies the position, scale and
 * alphas for each frame from currentAnimationPoint, while the caller invokes drawAnimationOn every
 * frame. A run ends in one of two ways: directly, when the index passes ANIMATION_INDEX_MAX, or
 * through animationFinishPair, whose runnable is posted with its delay in milliseconds. The
 * AnimationListener, if set, hears start and end with a null Animation argument.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

public abstract class AnimationHandler {


    private Animation.AnimationListener listener;
    protected Point topLeft;
    protected Bitmap mBitmapToAnimate;
    protected Bitmap mPathBmToAnimate;
    /**
     * Runnable and delay in milliseconds, posted once when the index passes the maximum; while
     * this is set, the stop check in drawAnimationOn ignores infiniteAnimation.
     */
    protected Pair<Runnable, Integer> animationFinishPair;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this object.
     */
    private Handler animationStopHandler = new Handler();

    /**
     * When true, passing the maximum does not stop drawing, and animationFinished leaves the
     * animation running; reset clears it.
     */
    protected boolean infiniteAnimation = false;
    protected float animationIndex;
    /**
     * The index runs from -15 to past 15, so a run lasts about 30 delta units; subclasses treat 0
     * as the midpoint of their curves.
     */
    protected float ANIMATION_INDEX_MIN = -15f;
    protected float ANIMATION_INDEX_MAX = 15f;
    private boolean animating = false;
    protected Paint mAnimationPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    protected static final int ALPHA_MIDDLE_VALUE = 127;

    public AnimationHandler(Bitmap bitmapToAnimate, Bitmap pathBmToAnimate, Point topLeft, Animation.AnimationListener listener, boolean goodQuality) {
        mBitmapToAnimate = bitmapToAnimate;
        mPathBmToAnimate = pathBmToAnimate;
        this.topLeft = topLeft;
        this.listener = listener;
        if (!goodQuality) {
            // Clearing the flags drops anti-aliasing and bitmap filtering, which makes drawing
            // cheaper.
            mAnimationPaint.setFlags(0);
        }
    }

    public boolean isAnimating() {
        return animating;
    }


    protected boolean animationShouldStop() {
        return animationShouldStop(false);
    }

    public boolean isAnimationFinished() {
        return animationIndex > ANIMATION_INDEX_MAX;
    }

    protected boolean animationShouldStop(boolean strict) {
        // Strict mode checks only that the index passed the maximum; in non-strict mode an
        // infinite animation never reports that it should stop.
        return strict ? isAnimationFinished() :( isAnimationFinished() && !infiniteAnimation );
    }

    protected void startAnimating() {
        // The first drawn frame is at -15 plus that frame's delta.
        animationIndex = ANIMATION_INDEX_MIN;
        fireListenerAnimationStart();
        animating = true;
    }

    /**
     * In case of using lists of {@link Point} in subclass this method might
     * help to find current animation point
     *
     * @return animation point frame index if animation is started at ANIMATION_INDEX_MIN
     */
    protected int animationListIndex() {
        // Example: an index of -12.4 gives (int) 2.6, which is frame 2.
        return (int) (animationIndex - ANIMATION_INDEX_MIN);
    }

    protected void animationFinished() {
        if (!infiniteAnimation) {
            animating = false;
            infiniteAnimation = false;
            animationFinishPair = null;
        }
        fireListenerAnimationEnd();
    }

    public void reset() {
        animating = false;
        animationFinishPair = null;
        infiniteAnimation = false;
    }

    protected void fireListenerAnimationEnd() {
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    protected void fireListenerAnimationStart() {
        if (listener != null) {
            listener.onAnimationStart(null);
        }
    }

    public void drawAnimationOn(Canvas canvas, float delta, float xOffset, float yOffset) {
        if (animating) {
            animationIndex += delta;
            // With a finish pair, strict checking fires it once the maximum is passed, even for
            // infinite animations, and clearing the pair means it is posted only once. Without a
            // pair, a finite run stops here by clearing animating.
            if (animationShouldStop(animationFinishPair != null)) {
                if (animationFinishPair != null) {
                    animationStopHandler.postDelayed(animationFinishPair.first, animationFinishPair.second);
                } else {
                    animating = false;
                }
                animationFinishPair = null;
                // Returns only when a finite run is past the maximum; an infinite run keeps
                // drawing beyond it.
                if (animationShouldStop()) {
                    return;
                }
            }
            drawAnimationInternal(canvas, xOffset, yOffset);
        }
    }

    protected void drawAnimationInternal(Canvas canvas, float xOffset, float yOffset) {
        ScaleAnimationPoint point = currentAnimationPoint();
        if (point.shouldBeDrawn()) {
            final float scale = point.getScale();
            final int alpha = point.getBgAlpha();
            float x = point.getX() + xOffset, y = point.getY() + yOffset;
            if (alpha != 0) {
                // Dims the whole canvas with translucent black before the matrix is changed.
                canvas.drawARGB(alpha, 0, 0, 0);
            }
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            if (x != 0 || y != 0) {
                // Translating before scaling makes the bitmap grow from its top-left at (x, y);
                // subclasses shift x and y to keep it centered.
                canvas.translate(x, y);
            }
            if (scale != 1) {
                canvas.scale(scale, scale);
            }
            mAnimationPaint.setAlpha(point.getBmpAlpha());
            canvas.drawBitmap(mBitmapToAnimate, 0, 0, mAnimationPaint);
            if (mPathBmToAnimate != null) {
                mAnimationPaint.setAlpha(point.getPathAlpha());
                canvas.drawBitmap(mPathBmToAnimate, 0, 0, mAnimationPaint);
            }
            // The paint is reused across frames, so its alpha is set back to opaque.
            mAnimationPaint.setAlpha(255);
            canvas.restore();
        }
    }

    protected abstract ScaleAnimationPoint currentAnimationPoint();

    protected Point getAnimatoinImageSize() {
        return new Point(0, mBitmapToAnimate.getWidth(), mBitmapToAnimate.getHeight());
    }

    protected Point getTopLeftPoint() {
        return topLeft;
    }
}
