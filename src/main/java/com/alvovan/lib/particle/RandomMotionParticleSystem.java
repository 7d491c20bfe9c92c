/*
 * Creates random-motion particles with a fixed 50-pixel position spread around the start point.
 */
package com.alvovan.lib.particle;

import android.graphics.Bitmap;

public class RandomMotionParticleSystem {

	public static Particle createParticle(int startXPosition, int startYPosition, Bitmap bitmap) {
        return new RandomMotionParticle(startXPosition, startYPosition, bitmap, 50, 1, 2);
	}

}
