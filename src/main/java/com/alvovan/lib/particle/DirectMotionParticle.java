/*
 * A sprite that travels in a straight line from just outside one window edge to just past the
 * opposite edge, swinging its rotation as it goes. The constructor picks speed, start point and an
 * off-center offset from the direction. updatePhysics moves it and, once it passes the far side,
 * sets its lifetime to -1 so ParticleSystem drops it. doDraw translates, rotates and draws the
 * bitmap, mirrored for leftward travel.
 */
package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DirectMotionParticle extends Particle {

	public enum Direction {
		UP, DOWN, LEFT, RIGHT;
		/**
		 * randomDirection picks one of the four values with equal chance.
		 */
		private static final List<Direction> VALUES = Collections.unmodifiableList(Arrays.asList(values()));
		private static final int SIZE = VALUES.size();
		private static final Random RANDOM = new Random();
		public static Direction randomDirection() {
			Direction result = VALUES.get(RANDOM.nextInt(SIZE));
			return result;
		}
	}

	private Matrix flipHorizontalMatrix = new Matrix();
	private float xpos = 0;
	private float ypos = 0;
	private float angleCounter = 0;
	private float rotateAngle = 0;
	private boolean rotating = true;
	private int imageCenterX = 0;
	private int imageCenterY = 0;
	private float xDirection = 0;
	private float yDirection = 0;
	private int speed;
	private Point windowSize;
	private int currentDeviation;
	private Direction currentDirection;
	private int additionalWidth;
	private int additionalHeight;

	/**
	 * Speed is minSpeed plus a random part below speedRange, truncated, so minSpeed 1 and
	 * speedRange 10 give 1 to 10. The start sits the bitmap size plus 10 beyond the entry edge, so
	 * the sprite begins fully hidden. It is shifted off center along that edge by deviation. The
	 * starting swing phase is -90 or 90 at random.
	 */
	DirectMotionParticle(Bitmap bitmap, int minSpeed, int speedRange, Direction direction, Point windowSize) {
		super(0, 0, bitmap);
		speed = (int) (minSpeed + Math.random() * speedRange);
		this.windowSize = windowSize;
		angleCounter = ((int)(Math.random() * 10) % 2) == 0 ? -90 : 90;
		currentDirection = direction;
		additionalWidth = bitmap.getWidth() + 10;
		additionalHeight = bitmap.getHeight() + 10;
		switch (direction) {
			case DOWN:
				xDirection = 0;
				yDirection = 1;
				currentDeviation = deviation(windowSize.x);
				this.xpos = windowSize.x / 2 + currentDeviation;
				this.ypos = -additionalHeight;
				break;
			case UP:
				xDirection = 0;
				yDirection = -1;
				currentDeviation = deviation(windowSize.x);
				this.xpos = windowSize.x / 2 + currentDeviation;
				this.ypos = windowSize.y + additionalHeight;

				break;
			case RIGHT:
				xDirection = 1;
				yDirection = 0;
				this.xpos = -additionalWidth;
				currentDeviation = deviation(windowSize.y);
				this.ypos = windowSize.y / 2 + currentDeviation;

				break;
			case LEFT:
				xDirection = -1;
				yDirection = 0;
				this.xpos = windowSize.x + additionalWidth;
				currentDeviation = deviation(windowSize.y);
				this.ypos = windowSize.y / 2 + currentDeviation;
				// Mirrors the bitmap and shifts it back by its width, so it still covers the same
				// box at (xpos, ypos).
				flipHorizontalMatrix.setScale(-1, 1);
				flipHorizontalMatrix.postTranslate(bitmap.getWidth(), 0);
				break;
		}

		if (getBitmap() != null) {
			imageCenterX = getBitmap().getWidth() / 2;
			imageCenterY = getBitmap().getHeight() / 2;
		}
	}

	private int deviation(int sideLength) {
		// randomly positive or negative offset from the center
		int currentDeviation = ((int)(Math.random() * 10) % 2) == 0 ? (int)(Math.random() *sideLength/4) : (int)(Math.random() * -sideLength/5);
		return currentDeviation;
	}


	static DirectMotionParticle randomDirectionParticle(Bitmap bitmap, int minSpeed, int speedRange, Point windowSize) {
		return new DirectMotionParticle(bitmap, minSpeed, speedRange, DirectMotionParticle.Direction.randomDirection(), windowSize);
	}

	@Override
	public void updatePhysics(float distChange) {
		xpos += distChange * speed * xDirection;
		ypos += distChange * speed * yDirection;
		switch (currentDirection) {
			case RIGHT:
			case LEFT:
				//TODO: Remove magic number
				ypos += currentDeviation > 0 ? 0.3f : -0.3f;
				break;
		}
		angleCounter += distChange;
		// The sine divided by 4 is treated as radians, so the tilt swings between about -14.3 and
		// 14.3 degrees; at the start value of 90 it is about 14.3.
		rotateAngle = (float) Math.toDegrees(Math.sin(Math.toRadians(angleCounter)) / 4);
		updateLifetimeDueToPosition();
	}

	private void updateLifetimeDueToPosition() {
		boolean shouldStop = false;
		switch (currentDirection) {
			case DOWN:
				shouldStop = ypos > windowSize.y + additionalHeight ;
				break;
			case UP:
				shouldStop = ypos < -additionalHeight;
				break;
			case RIGHT:
				shouldStop = xpos > windowSize.x + additionalWidth;
				break;
			case LEFT:
				shouldStop = xpos < -additionalWidth;
				break;
		}

		if (shouldStop) {
			setLifetime(-1);
		}
	}

	@Override
	public void doDraw(Canvas canvas, Paint paint) {
		if (this.getLifetime() <= 0 || getBitmap() == null) {
			return;
		}

		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(xpos, ypos);
		if (rotating) {
			canvas.rotate(this.rotateAngle, imageCenterX, imageCenterY);
		}

		canvas.drawBitmap(getBitmap(), flipHorizontalMatrix, paint);

		canvas.restore();
	}

	void setXPosition(int x) {
		this.xpos = x;
	}

	public boolean isRotating() {
		return rotating;
	}

	public void setRotating(boolean rotating) {
		this.rotating = rotating;
	}

	@Override
	public void setSpeed(int newSpeed) {
		speed = newSpeed;
	}

}
