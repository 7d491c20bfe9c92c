/*
 * Draws a bitmap particle at a randomly offset spot that spins and grows as it ages. updatePhysics
 * advances rotation, scale and lifetime by a step amount, and doDraw draws a cached scaled and
 * rotated copy of the bitmap until the lifetime reaches zero.
 */
package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class RandomMotionParticle extends Particle {

	// Position where the particle is drawn
	private int xpos, ypos;

	private float angleDirection = 0;
	private float rotateAngle = 0;
	private float scale = 1;

	public RandomMotionParticle(int startXPos, int startYPos, Bitmap bitmap,
			int posRange, int initialSpeedXYRange, int initialSpeedRange) {
		super(startXPos, startYPos, bitmap);
		// Math.random() is in [0,1), so posRange 50 adds 0 to 49 pixels to the start position.
		xpos = (int) (Math.random() * posRange) + startXPos;
		ypos = (int) (Math.random() * posRange) + startYPos;

		angleDirection = (float) -0.5;

		scale = (float) 0.1;
	}

	public void updatePhysics(float distChange) {
		// Rotate, age and grow the particle
		rotateAngle += angleDirection * distChange;
		setLifetime(getLifetime() - distChange);

		// Scale starts at 0.1 and grows 0.02 per unit of distChange, so after 45 units it reaches
		// 1.0.
		scale += 0.02 * distChange;
	}

	public void doDraw(Canvas canvas, Paint paint) {
		if (getLifetime() <= 0) return;

		if (getBitmap() != null) {
			// Saving and restoring keeps the translate from shifting later draws on the same
			// canvas.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(xpos, ypos);

			canvas.drawBitmap(
					ScaledImageCache.scaledBitmapFrom(getBitmap(), scale,
							rotateAngle), 0, 0, paint);

			canvas.restore();

		}
	}

	public void setBitmap(Bitmap newBitmap) {
		super.setBitmap(newBitmap);
	}
}
