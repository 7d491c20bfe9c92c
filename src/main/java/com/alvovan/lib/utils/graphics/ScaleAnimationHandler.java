/*
 * A pulse animation for a bitmap: it fades in to half alpha while growing and then shrinking
 * symmetrically around frame index 0, with its center kept fixed. startAnimation runs it as an
 * infinite animation, with a finish runnable posted 1000 ms after the index passes the maximum.
 * That runnable calls animationFinished, which notifies the listener but leaves the animation
 * running, because infiniteAnimation is still true.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.util.Pair;
import android.view.animation.Animation;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;
import com.alvovan.lib.utils.Utils;

public class ScaleAnimationHandler extends AnimationHandler {

    private static final int ANIMATION_FINSHED_DELAY = 1000;

    public ScaleAnimationHandler(Bitmap bitmapToAnimate, Bitmap pathBmToAnimate, Point topLeft, Animation.AnimationListener listener, boolean goodQuality) {
        super(bitmapToAnimate, pathBmToAnimate, topLeft, listener, goodQuality);
    }

    public void startAnimation() {
        if (!isAnimating()) {
            infiniteAnimation = true;
            animationFinishPair = new Pair<Runnable, Integer>(
                    new Runnable() {
                        @Override
                        public void run() {
                            animationFinished();
                        }
                    },
                    ANIMATION_FINSHED_DELAY);
            startAnimating();
        }
    }

    @Override
    protected ScaleAnimationPoint currentAnimationPoint() {

        final Point imageSize = getAnimatoinImageSize();
        final Point topLeft = getTopLeftPoint();
        final float animationIndex = this.animationIndex;
        // Alpha rises from 0 at -15 to 127 at 0 and then holds; for example, -7.5 gives 63.
        final int alpha = (int) (animationIndex >= 0 ?
                ALPHA_MIDDLE_VALUE :
                (ALPHA_MIDDLE_VALUE * (animationIndex - ANIMATION_INDEX_MIN) / ANIMATION_INDEX_MIN) * (-1f)
        );
        final float scale = scaleFor(animationIndex);
        final float x, y;

        // Shifts the top-left back by half the growth so the bitmap scales about its center: a
        // width of 200 at scale 1.25 moves it 25 to the left.
        final float additionalOffsetX = imageSize.getX() / 2f * (scale - 1) * (-1f);
        final float additionalOffsetY = imageSize.getY() / 2f * (scale - 1) * (-1f);

        x = topLeft.getX() + additionalOffsetX;
        y = topLeft.getY() + additionalOffsetY;

        ScaleAnimationPoint pt =  new ScaleAnimationPoint(scale, x, y, alpha);
        // The path overlay gets twice the bitmap alpha, up to 254.
        pt.setPathAlpha(alpha * 2);
        return pt;
    }

    private float scaleFor(float animationIndex) {
        if (animationIndex == 0) {
            // The midpoint returns a fixed peak scale without going through the easing call.
            return 1.25f;
        }
        float from = 0;
        float to = 2500;
        // Despite the name, this is -|index|, so i and -i give the same scale.
        float absIndex = animationIndex < 0 ? animationIndex : -animationIndex;
        // Maps -15 to 0 and 0 to 1; for example, index 10 becomes absIndex -10, then 5 / 15 ≈
        // 0.33.
        float index = (absIndex - ANIMATION_INDEX_MIN) / ANIMATION_INDEX_MIN * (-1f);
        float result = 1 + Utils.QuadraticEaseIn(index, from, to) / 10000f;
        return result;
    }
}
