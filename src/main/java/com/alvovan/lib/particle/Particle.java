/*
 * Base for drawable particles: it holds a bitmap, an integer start position and a lifetime that
 * starts at 50. ParticleSystem calls updatePhysics and then doDraw each frame, and removes a
 * particle once its lifetime is zero or below.
 */
package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Particle {

    private int xpos;
    private int ypos;
    private float lifetime;
    private Bitmap bitmap;

    Particle(int xpos, int ypos, Bitmap bitmap) {
        this.xpos = xpos;
        this.ypos = ypos;
        this.lifetime = 50;
        this.bitmap = bitmap;
    }

    public boolean outOfSight() {
        return ypos <= bitmap.getHeight() * -1;
    }

    protected int getXpos() {
        return xpos;
    }

    protected void setXpos(int xpos) {
        this.xpos = xpos;
    }

    protected int getYpos() {
        return ypos;
    }

    protected void setYpos(int ypos) {
        this.ypos = ypos;
    }

    public float getLifetime() {
        return lifetime;
    }

    public void setLifetime(float lifetime) {
        this.lifetime = lifetime;
    }

    public abstract void doDraw(Canvas canvas, Paint paint);

    public abstract void updatePhysics(float distChange);

    public void setBitmap(Bitmap newBitmap) {
		// Only fills in a missing bitmap; an existing one is kept.
		if (this.bitmap == null) {
			this.bitmap = newBitmap;
		}
    }

	protected Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Does nothing by default; DirectMotionParticle overrides it.
	 */
	public void setSpeed(int newSpeed) {

	}
}
