/*
 * Draws a row of three star bitmaps for a result count: stars below the result are opaque and the
 * others are dimmed to alpha 100. setResult can make one star pulse, and fadeOut fades the whole
 * row linearly; both effects advance by the delta given to doDraw on each frame. Positions are in
 * unscaled bitmap units, because the canvas is scaled before drawing.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class GameResultHandler {


    private static final double  INITIAL_ANIMATION_VALUE = Math.PI / 2;
    /**
     * The pulse phase advances this much per delta unit. Going from pi/2 to 3.5 pi takes 60 units,
     * which is one and a half sine periods. The pulse starts at sin 1 (alpha 255) and ends at sin
     * -1 (alpha 100, the dim level).
     */
    private static final double ANIMATION_INCREACE_VALUE = Math.PI / 20;
    private static final double ANIMATION_MAX_VALUE = Math.PI * 3.5;
    private static final int OFFSET = 10;
    /**
     * The integer arithmetic gives 1 * 60, so the fade lasts 60 delta units.
     */
    private static final double FADE_OUT_MAX_COUNTER = 1000 / 1000 * 60;

    private Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private boolean fadingOut = false;
    private double fadeOutAnimationCounter = 0;
    private int bitmapWidth;
    private Bitmap starBitmap;
    private double animationCounter = INITIAL_ANIMATION_VALUE;
    private int animatingStarIndex = -1;
    /**
     * The default of 3 shows all three stars opaque.
     */
    private int currentResult = 3;
    private int yPosition = 0;

    private int[] precalculatedPositions = new int[3];

    private float scale = 1f;

    public GameResultHandler(Bitmap bitmap, int xPosition, int y, float scaledStarHeight) {
        this.starBitmap = bitmap;
        this.bitmapWidth = starBitmap.getWidth();
        // Example: a bitmap 100 px tall with scaledStarHeight 50 gives a scale of 0.5.
        scale = scaledStarHeight /bitmap.getHeight();
        for (int i = 0; i < precalculatedPositions.length; i++) {
            // Stars sit side by side with a gap of OFFSET: for a width of 40 and xPosition 20, x
            // is 20, 70 and 120.
            precalculatedPositions[i] = (bitmapWidth + OFFSET) * i + xPosition;
        }
        scale = scaledStarHeight / bitmap.getHeight();
        yPosition = y;
    }

    void setResult(int result, boolean animated) {
        currentResult = result;
        // A new result cancels any fade-out in progress.
        fadingOut = false;
        if (animated) {
            // The star at index result pulses, which is the first star not shown as earned; for
            // example, result 2 pulses the third star.
            setupAnimation(result);
        }
    }

    void fadeOut() {
        fadingOut = true;
        fadeOutAnimationCounter = 0d;
    }

    private void setupAnimation(int starIndex) {
        animationCounter = INITIAL_ANIMATION_VALUE;
        animatingStarIndex = starIndex;
    }

    protected void doDraw(Canvas canvas, float delta) {

        double currentAlpha = 1d;
        if (fadingOut) {
            fadeOutAnimationCounter += delta;
            if (fadeOutAnimationCounter >= FADE_OUT_MAX_COUNTER) {
                currentAlpha = 0d;
            } else {
                // Example: a counter of 15 gives 0.75, so opaque stars get alpha 191 and dim ones
                // 75.
                currentAlpha = (FADE_OUT_MAX_COUNTER - fadeOutAnimationCounter) / FADE_OUT_MAX_COUNTER;
            }
        }

        final int fullAlpha = (int)(255 * currentAlpha);
        final int middleAlpha = (int)(100 * currentAlpha);
        // Once the row is fully faded, nothing is drawn and the pulse stops advancing.
        if(fullAlpha != 0){
            animationCounter += ANIMATION_INCREACE_VALUE * delta;
            if (animationCounter > ANIMATION_MAX_VALUE) {
                // Past the end, the pulse is turned off and the star goes back to the normal
                // opaque or dim rule.
                animatingStarIndex = -1;
            }

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.scale(scale, scale);
            for(int i = 0;  i < 3; i++){
                if (i == animatingStarIndex) {
                    // Maps sin from -1..1 onto alpha 100..255, then applies the fade factor.
                    int alpha = (int) ((100 + (1 + Math.sin(animationCounter)) / 2 * (255 - 100))*currentAlpha);
                    starPaint.setAlpha(alpha);
                    canvas.drawBitmap(starBitmap, precalculatedPositions[i], yPosition, starPaint);
                } else {
                    starPaint.setAlpha(currentResult > i ? fullAlpha : middleAlpha);
                    canvas.drawBitmap(starBitmap, precalculatedPositions[i], yPosition, starPaint);
                }
            }
            canvas.restore();
        }
    }

}
