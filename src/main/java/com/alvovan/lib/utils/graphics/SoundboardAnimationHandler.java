/*
 * Draws a bitmap at its fixed top-left point with scale 1, fading it in while the animation index
 * is negative and keeping it fully opaque from index 0 on. The constructor can widen the index
 * range by a duration factor, and each draw asks currentAnimationPoint for position and alpha.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

public class SoundboardAnimationHandler extends AnimationHandler {

    private int startAnim = -30;
    private int finishAnim = 30;

    public SoundboardAnimationHandler(Bitmap bitmapToAnimate, Point topLeft, boolean goodQuality, Float duration) {
        super(bitmapToAnimate, null, topLeft, null, goodQuality);
        // A null duration or one of 1 or less keeps the default range -30..30; for example, 2.0
        // gives -60..60, which is written into the base-class index bounds, and the animation is
        // marked non-infinite.
        if(duration != null && duration > 1.0f) {
            this.startAnim = (int) (startAnim * duration);
            this.finishAnim =  (int) (finishAnim * duration);
            ANIMATION_INDEX_MIN = startAnim;
            ANIMATION_INDEX_MAX = finishAnim;
            infiniteAnimation = false;
            animationFinishPair = null;
            Log.e("SoundboardAnimationHandler", "duration "+ duration);
        }
    }

    /**
     * Only starts when idle, so a repeated call does not restart a running animation.
     */
    public void startAnimation() {
        if (!isAnimating()) {
            super.startAnimating();
        }
    }

    @Override
    protected ScaleAnimationPoint currentAnimationPoint() {

        Point topLeft = getTopLeftPoint();

        for (int i = startAnim; i < finishAnim + 1; i++) {
        }

        // Alpha rises linearly from 0 at startAnim: with startAnim -30 and index -15 this gives
        // 255*15/-30*-1 = 127.
        int alpha = (int) (animationIndex >= 0 ?
                255f :
                255f * (animationIndex  - startAnim) / startAnim * (-1f)
        );

        float x = topLeft.getX(), y = topLeft.getY();
        float scale = 1.0f;
        ScaleAnimationPoint pt = new ScaleAnimationPoint(scale, x, y, alpha);
        // The path overlay uses twice the bitmap alpha.
        pt.setPathAlpha(alpha * 2);
        return pt;
    }

    @Override
    protected void drawAnimationInternal(Canvas canvas, float xOffset, float yOffset) {
        ScaleAnimationPoint point = currentAnimationPoint();
        if (point.shouldBeDrawn()) {
            final float scale = point.getScale();
            float x = point.getX() + xOffset, y = point.getY() + yOffset;
            // Translation and scale are undone by restore, so later canvas drawing is unaffected.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(x, y);
            canvas.scale(scale, scale);
            mAnimationPaint.setAlpha(point.getBmpAlpha());
            canvas.drawBitmap(mBitmapToAnimate, 0, 0, mAnimationPaint);
            if (mPathBmToAnimate != null) {
                mAnimationPaint.setAlpha(point.getPathAlpha());
                canvas.drawBitmap(mPathBmToAnimate, 0, 0, mAnimationPaint);
            }
            canvas.restore();
        }
    }

}
