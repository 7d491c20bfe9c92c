/*
 * Fades and shrinks one bitmap over an animation index run from -20 to 20. The base class steps
 * animationIndex, and currentAnimationPoint turns it into an accelerating 0–1 time, then into an
 * alpha and a scale.
 */
package com.alvovan.lib.utils.graphics.transition;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;

import com.alvovan.lib.utils.ScaleAnimationPoint;
import com.alvovan.lib.utils.graphics.AnimationHandler;

public class HideAnimationHandler extends AnimationHandler {

	AccelerateInterpolator interpolator = new AccelerateInterpolator(); 
	
	public HideAnimationHandler(Bitmap bitmapToAnimate, boolean goodBitmapQuality) {
		super(bitmapToAnimate, null, null, null, goodBitmapQuality);
		
		// These bounds are set before startAnimating and are what currentAnimationPoint divides
		// by; here they span 40 steps.
		ANIMATION_INDEX_MIN = -20;
		ANIMATION_INDEX_MAX = 20;
		startAnimating();
	}

	@Override
	protected ScaleAnimationPoint currentAnimationPoint() {

		//Get current animation time index, between 0 and 1
		float curInd = animationIndex - ANIMATION_INDEX_MIN;
		float max = ANIMATION_INDEX_MAX - ANIMATION_INDEX_MIN;
		// For example, index 0 gives 20 / 40 = 0.5, which the accelerating curve turns into 0.25,
		// so alpha is 216 (the cast truncates 216.25) and scale is 0.9625.
		float time = curInd / max;

		//modify linear animation
		time = interpolator.getInterpolation(time);

		//Fade the alpha from 255 down to 100
		int result = (int)(255 - (155 * time));
		
		//Scale from 1 down to .85
		float resultScale = 1 - (.75f - 0.6f) * time;
		
		Log.e("MoveAnimationHandler", "time "+ time + " result " + result + " resultScale " + resultScale);

		// Half of the size lost to scaling, used for the second and third ScaleAnimationPoint
		// arguments; at scale 0.85 this is 0.075 of each side.
		float coefficient = (1 - resultScale)/2;

		ScaleAnimationPoint scaleAnimationPoint = new ScaleAnimationPoint(resultScale, mBitmapToAnimate.getWidth() * coefficient , mBitmapToAnimate.getHeight() * coefficient, 255);
		// The constructor is given alpha 255, and the computed fade replaces it here.
		scaleAnimationPoint.setBmpAlpha(result);
		
		return scaleAnimationPoint;
	}

}
