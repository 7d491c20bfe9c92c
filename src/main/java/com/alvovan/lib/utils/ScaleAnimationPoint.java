/*
 * Holds one animation frame. Scale and position are fixed at construction. The three alphas are
 * clamped to 0..255 on every write, and the draw flag defaults to true.
 */
package com.alvovan.lib.utils;

/** one frame of an animation: scale and position of the bitmap, alphas of background dim, bitmap and path */
public class ScaleAnimationPoint {

	private final float scale;
	private final float x;
	private final float y;
	private int bgAlpha;
	/**
	 * Bitmap and path start fully opaque; only the background alpha is given to the constructor.
	 */
	private int bmpAlpha = 255;
	private int pathAlpha = 255;
	private boolean shouldBeDrawn = true;

	public ScaleAnimationPoint(float scale, float x, float y, int bgAlpha) {
		this.scale = scale;
		this.x = x;
		this.y = y;
		// Going through the setter clamps the constructor's value too, e.g. 300 becomes 255 and -5
		// becomes 0.
		setBgAlpha(bgAlpha);
	}

	private static int clampAlpha(int alpha) {
		// Clamps to the 0..255 range of an 8-bit alpha channel.
		return alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
	}

	public float getScale() {
		return scale;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getBgAlpha() {
		return bgAlpha;
	}

	public void setBgAlpha(int bgAlpha) {
		this.bgAlpha = clampAlpha(bgAlpha);
	}

	public int getBmpAlpha() {
		return bmpAlpha;
	}

	public void setBmpAlpha(int bmpAlpha) {
		this.bmpAlpha = clampAlpha(bmpAlpha);
	}

	public int getPathAlpha() {
		return pathAlpha;
	}

	public void setPathAlpha(int pathAlpha) {
		this.pathAlpha = clampAlpha(pathAlpha);
	}

	public boolean shouldBeDrawn() {
		return shouldBeDrawn;
	}

	public void setShouldBeDrawn(boolean shouldBeDrawn) {
		this.shouldBeDrawn = shouldBeDrawn;
	}
}
