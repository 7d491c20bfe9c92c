/*
 * Static factories for DirectMotionParticle that fix its speed range and direction.
 */
package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Point;

public class DirectMotionParticleSystem {

	public static Particle createParticle(Bitmap bitmap, Point size) {
		// Random direction, with speeds from 1 to 10.
		return DirectMotionParticle.randomDirectionParticle(bitmap, 1, 10, size);
	}

	public static Particle createParticle(Bitmap bitmap, Point size, DirectMotionParticle.Direction direction, float speed) {
		// Speed is the truncated value plus 0 to 3.
		return new DirectMotionParticle(bitmap, (int) speed, 4, direction, size);
	}

	public static Particle createUpParticle(Bitmap bitmap, Point size, int x, int speed) {
		// A speed range of 1 leaves the speed unchanged, and setXPosition replaces the randomized
		// horizontal start with x.
		DirectMotionParticle particle = new DirectMotionParticle(bitmap, speed, 1, DirectMotionParticle.Direction.UP, size);
		particle.setXPosition(x);
		return particle;
	}

	public static Particle createHorizontalParticle(Bitmap bitmap, Point size) {
		// An even or odd random number picks leftward or rightward travel, at speed 2.
		boolean leftOrRight = ((int)(Math.random() * 1000) % 2) == 0;
		DirectMotionParticle particle = new DirectMotionParticle(bitmap, 2, 1, leftOrRight ? DirectMotionParticle.Direction.LEFT : DirectMotionParticle.Direction.RIGHT, size);
		return particle;
	}

}
