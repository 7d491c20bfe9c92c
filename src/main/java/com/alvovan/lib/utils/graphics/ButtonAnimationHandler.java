/*
 * A tappable button built on the scale animation. It reads an extra translation from a
 * MutableShapeState, multiplies it by scale and truncates it to int. That translation both offsets
 * the drawing and shifts the hit box. The button passes no path bitmap or listener to the base
 * class and turns off the background dimming.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.ScaleAnimationPoint;

public class ButtonAnimationHandler extends ScaleAnimationHandler {

    public interface OnClickListener {
        void onClick(ButtonAnimationHandler handler);
    }


    private OnClickListener listener;
    private float scale;
    private MutableShapeState state;

    public ButtonAnimationHandler(Bitmap bitmapToAnimate, Point topLeft, OnClickListener listener, MutableShapeState state, float scale) {
        super(bitmapToAnimate, null, topLeft, null , true);
        this.listener = listener;
        this.state = state;
        this.scale = scale;
    }


    public OnClickListener getOnClickListener() {
        return listener;
    }

    public boolean isPointInView(float x, float y) {
        float bmHeight = mBitmapToAnimate.getHeight();
        float bmWidth = mBitmapToAnimate.getWidth();

        int animTrX = 0;
        int animTrY = 0;
        if(state != null) {
            float[] additionalTranslate = state.getTranslate();
            // Uses the same translation as drawAnimationOn, so hit testing follows the drawn
            // position.
            animTrX = (int) (additionalTranslate[0] * scale);
            animTrY = (int) (additionalTranslate[1] * scale);
        }

        float left = topLeft.getX() + animTrX - bmWidth / 2;
        float top = topLeft.getY() + animTrY- bmHeight / 2;
        // The box starts half a bitmap left of and above topLeft plus the translation, and is
        // twice the bitmap's size. For a 100 by 60 bitmap at (200, 100), it spans x 150 to 350 and
        // y 70 to 190.
        float right = left + 2 * bmWidth;
        float bottom = top + 2 * bmHeight;
        return left <= x && top <= y && x <= right && y <= bottom;
    }

    @Override
    protected ScaleAnimationPoint currentAnimationPoint() {
        ScaleAnimationPoint pt = super.currentAnimationPoint();
        // A background alpha of zero makes drawAnimationInternal skip the full-canvas dimming.
        pt.setBgAlpha(0);
        return pt;
    }

    @Override
    public void drawAnimationOn(Canvas canvas, float delta, float xOffset, float yOffset) {
        int animTrX = 0;
        int animTrY = 0;
        if(state != null) {
            float[] additionalTranslate = state.getTranslate();
            animTrX = (int) (additionalTranslate[0] * scale);
            animTrY = (int) (additionalTranslate[1] * scale);
        }
        // The caller's xOffset and yOffset are replaced by the state translation.
        super.drawAnimationOn(canvas, delta, animTrX, animTrY);
    }

}
