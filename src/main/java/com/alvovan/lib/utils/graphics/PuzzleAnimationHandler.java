/*
 * Draws one puzzle shape and its spot bitmap from a ShapeState, at the state's top-left shifted 15
 * px up and left. Each draw call is either a spot pass or a shape pass. The spot pass draws the
 * spot and, once the shape is answered, the shape on top of it. The shape pass draws only
 * unanswered shapes, offset by the state's translation times scale. fadeOut fades the spot over 40
 * delta units.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.ScaleAnimationPoint;

public class PuzzleAnimationHandler {

    private ShapeState shapeState;
    private float scale;
    /**
     * Created once from the state's top-left; this class never moves it.
     */
    private ScaleAnimationPoint point;
    private boolean fadingOut = false;
    private double fadeOutAnimationCounter = 0;
    protected Paint mAnimationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSpotAnimationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final double FADE_OUT_MAX_COUNTER = 40;

    public PuzzleAnimationHandler(ShapeState shapeState, boolean goodQuality, float scale) {
        this.shapeState = shapeState;
        this.scale = scale;
        point = new ScaleAnimationPoint(1f, shapeState.getTopLeftPoint().getX(), shapeState.getTopLeftPoint().getY(), 255);
        if (!goodQuality) {
            // Only the shape paint loses anti-aliasing; the spot paint keeps it.
            this.mAnimationPaint.setFlags(0);
        }
    }

    public void drawAnimationOn(Canvas canvas, float delta, boolean spot) {
        if (this.point.shouldBeDrawn()) {

            if(fadingOut) {
                fadeOutAnimationCounter += delta;
                if (fadeOutAnimationCounter >= FADE_OUT_MAX_COUNTER) {
                    mSpotAnimationPaint.setAlpha(0);
                    // At the end of the fade, both paints become fully transparent, which hides
                    // the answered shape as well.
                    mAnimationPaint.setAlpha(0);
                } else {
                    // Only the spot fades gradually; for example, a counter of 10 gives 255 * 30 /
                    // 40 = 191.
                    int alpha = (int) (255 * (FADE_OUT_MAX_COUNTER - fadeOutAnimationCounter) / FADE_OUT_MAX_COUNTER);
                    mSpotAnimationPaint.setAlpha(alpha);
                }
            }

            if (spot) {
                // Skips a missing or recycled spot bitmap, since drawing a recycled bitmap throws.
                if(shapeState.getShapeSpotBitmap() != null && !shapeState.getShapeSpotBitmap().isRecycled()) {
                    canvas.drawBitmap(shapeState.getShapeSpotBitmap(), point.getX() - 15f, point.getY() - 15f, mSpotAnimationPaint);

                    if (shapeState.isAnswered()) {
                        drawShapeOn(canvas);
                    }
                }
            } else if(!shapeState.isAnswered()){
                drawShapeOn(canvas);
            }
        }
    }

    private void drawShapeOn(Canvas canvas) {
        float[] additionalTranslate = shapeState.getTranslate();
        // The translation is scaled and truncated to whole pixels before drawing.
        int animTrX = (int) (additionalTranslate[0] * scale);
        int animTrY = (int) (additionalTranslate[1] * scale);
        canvas.drawBitmap(shapeState.getShapeBitmap(), point.getX() + animTrX - 15f, point.getY() + animTrY - 15f, mAnimationPaint);
    }

    public ShapeState getShapeState(){
        return shapeState;
    }

    void fadeOut() {
        fadingOut = true;
        fadeOutAnimationCounter = 0d;
    }
}
