/*
 * Slides a bitmap along x over an animation index run from -20 to 20. The index becomes a
 * decelerating 0–1 time, and the time becomes a horizontal offset that goes from the full bitmap
 * width down to 0, at scale 1.
 */
package com.alvovan.lib.utils.graphics.transition;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.alvovan.lib.utils.ScaleAnimationPoint;
import com.alvovan.lib.utils.graphics.AnimationHandler;

public class MoveAnimationHandler extends AnimationHandler {

	DecelerateInterpolator interpolator = new DecelerateInterpolator(); 

	public MoveAnimationHandler(Bitmap bitmapToAnimate, boolean goodBitmapQuality) {
		super(bitmapToAnimate, null, null, null, goodBitmapQuality);
		
		ANIMATION_INDEX_MIN = -20;
		ANIMATION_INDEX_MAX = 20;

		startAnimating();
	}

	@Override
	protected ScaleAnimationPoint currentAnimationPoint() {

		//Get current animation time index, between 0 and 1
		float curInd = animationIndex - ANIMATION_INDEX_MIN;
		float max = ANIMATION_INDEX_MAX - ANIMATION_INDEX_MIN;
		float time = curInd / max;

		//modify linear animation
		time = interpolator.getInterpolation(time);

		//How far did the image get already...
		float result = -time * mBitmapToAnimate.getWidth() + mBitmapToAnimate.getWidth();
		Log.e("MoveAnimationHandler", "time "+ time + " result " + result);

		return new ScaleAnimationPoint(1, result, 0, 0);
	}

}
