/*
 * Pairs a fading, shrinking handler for the outgoing bitmap with a sliding handler for the
 * incoming one, and draws both on one canvas each frame.
 */
package com.alvovan.lib.utils.graphics.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

public class TransitionHandler {

	MoveAnimationHandler moveHandler;
	HideAnimationHandler hideHandler;
	
	public TransitionHandler(Bitmap fromBitmap, Bitmap toBitmap, boolean goodBitmapQuality) {
		
		moveHandler = new MoveAnimationHandler(toBitmap, goodBitmapQuality);
		hideHandler = new HideAnimationHandler(fromBitmap, goodBitmapQuality);
		
	}
	public boolean drawTransitionOn(Canvas canvas, float time)
	{
		Log.e("MoveAnimationHandler", "drawTransition delta " + time);
		
		// The outgoing bitmap is drawn first so the incoming one is painted over it.
		hideHandler.drawAnimationOn(canvas, time, 0, 0);
		moveHandler.drawAnimationOn(canvas, time, 0, 0);
		
		// Returns true while the hide animation is still running; the caller keeps drawing until
		// it gets false.
		return !hideHandler.isAnimationFinished();
	}
}
