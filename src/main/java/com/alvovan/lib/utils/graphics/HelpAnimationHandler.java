/*
 * A help overlay that fades in to half alpha and holds there, then fades out and hides when asked.
 * The incoming run is infinite: after the index passes the maximum, it keeps drawing at
 * ALPHA_MIDDLE_VALUE and only notifies the listener. The outgoing run is finite, and its delayed
 * runnable calls animationFinished, which clears the animating flag and notifies the listener
 * again.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;
import android.view.animation.Animation;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

public class HelpAnimationHandler extends AnimationHandler {

    /**
     * Selects which alpha curve currentAnimationPoint uses.
     */
    private boolean incomingAnimation = true;

    public HelpAnimationHandler(Bitmap bitmapToAnimate, Bitmap pathToAnimate, Point topLeft, Animation.AnimationListener listener, boolean goodQuality) {
        super(bitmapToAnimate, pathToAnimate, topLeft, listener, goodQuality);
    }

    public void startIncomingHelpAnimation() {
        // Ignored while any run is active, including an incoming overlay that is being held.
        if (!isAnimating()) {
            Log.e("Help", "startIncomingHelpAnimation");
            this.incomingAnimation = true;
            infiniteAnimation = true;
            animationFinishPair = new Pair<Runnable, Integer>(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Only notifies; animating stays true, so the overlay keeps drawing
                            // until the outgoing run or reset.
                            fireListenerAnimationEnd();
                        }
                    },
                    1);
            startAnimating();
        }
    }

    public void startOutcomingHelpAnimation() {
        // There is no isAnimating guard, so this restarts from ANIMATION_INDEX_MIN even over a
        // held incoming overlay.
        Log.e("Help", "startOutcomingHelpAnimation");
        animationFinishPair = null;
        this.incomingAnimation = false;
        infiniteAnimation = false;
        animationFinishPair = new Pair<Runnable, Integer>(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs 1 ms after the index passes the maximum; because infiniteAnimation
                        // is false, this clears animating.
                        animationFinished();
                    }
                },
                1);
        startAnimating();
    }

    @Override
    protected ScaleAnimationPoint currentAnimationPoint() {
        return incomingAnimation ? getIncomingAnimationPoint() : getOutcomingAnimationPoint();
    }

    private ScaleAnimationPoint getIncomingAnimationPoint(){
        final Point topLeft = getTopLeftPoint();
        // Alpha rises linearly from 0 at -15 to 127 at 0; at -7.5 it is 63.
        final int alpha = (int) (animationIndex >= 0 ?
                ALPHA_MIDDLE_VALUE :
                (ALPHA_MIDDLE_VALUE * (animationIndex - ANIMATION_INDEX_MIN) / ANIMATION_INDEX_MIN) * (-1f)
        );
        final float x = topLeft.getX(), y = topLeft.getY();
        final float scale = 1;
        return new ScaleAnimationPoint(scale, x, y, alpha);
    }

    private ScaleAnimationPoint getOutcomingAnimationPoint(){
        final Point topLeft = getTopLeftPoint();
        // Alpha holds at 127 up to index 0 and falls to 0 at 15; at 7.5 it is 63.
        final int alpha = (int) (animationIndex > 0 ?
                (ALPHA_MIDDLE_VALUE * (ANIMATION_INDEX_MAX - animationIndex)/ANIMATION_INDEX_MAX) :
                ALPHA_MIDDLE_VALUE
        );
        final float x = topLeft.getX(), y = topLeft.getY();
        final float scale = 1;
        ScaleAnimationPoint pt = new ScaleAnimationPoint(scale, x, y, alpha);
        // Hides the overlay for the last unit before the run ends, from index 14 on.
        if (animationIndex >= ANIMATION_INDEX_MAX - 1) {
            pt.setShouldBeDrawn(false);
        }
        return pt;
    }

}
