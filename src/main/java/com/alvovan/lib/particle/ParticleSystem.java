/*
 * Owns a list of particles and advances and draws them together. doDraw updates each particle's
 * physics, removes it once its lifetime drops to zero or below, and draws the rest with one shared
 * Paint. isAlive reports whether any particle remains. The disappear listener runs once the list
 * is empty, which is checked by polling from a background thread.
 */
package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class ParticleSystem {
    private Bitmap bitmap;
    private static final int PARTICLE_LIFETIME = 50;
    Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private ArrayList<Particle> particles = new ArrayList<Particle>();
    private int startXPos;
    private int startYPos;
    private int positionRange = 0;
    private int minSpeed = 0;
    private int speedRange = 0;
    private Runnable onParticleDiappearListener;

    public ParticleSystem(boolean goodQuality) {
        if (!goodQuality) {
            // Low quality clears dithering, bitmap filtering and anti-aliasing.
            paint.setFlags(0);
        }
    }

    public void addParticle(Particle particle) {
        // Every added particle restarts at a lifetime of 50, whatever it had before.
        particle.setLifetime(PARTICLE_LIFETIME);
        particles.add(particle);
    }

    /**
     * Iterates over particles, updates their physics and draws them
     *
     * @param c The canvas to draw on
     */
    public void doDraw(Canvas c, float distChange) {
        int count = particles.size();
        // Removing the item at i shifts later items down, so i and count are both decreased to
        // visit the item now at i and to stop at the new end.
        for (int i = 0; i < count; i++) {
            Particle particle = particles.get(i);
            particle.updatePhysics(distChange);
            if (particle.getLifetime() <= 0) {
                particles.remove(particle);
                i--;
                count--;
            } else {
                particle.doDraw(c, paint);
            }
        }
    }

    public void setBitmap(Bitmap bmp) {
        // Particles that already have a bitmap keep it, since Particle.setBitmap only fills an
        // empty one.
        if (this.bitmap != bmp) { // if no change, we have nothing to do
            this.bitmap = bmp;
            for (Particle p : particles) {
				p.setBitmap(this.bitmap);
			}
        }
    }

    public void setOnParticleDisapperListener(Runnable runnable) {
        // If a listener is already waiting, only the reference is swapped, and the running poll
        // thread calls the new one.
        if (onParticleDiappearListener != null) {
            this.onParticleDiappearListener = runnable;
        } else {
            this.onParticleDiappearListener = runnable;

            // With no particles left, the listener runs at once on the caller's thread. Otherwise
            // a new thread checks every 100 ms, runs the listener on that thread and then clears
            // it.
            if (!isAlive()) {
                this.onParticleDiappearListener.run();
                this.onParticleDiappearListener = null;
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isAlive()) {
                            try {
                                // An interrupt is printed and polling continues.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        onParticleDiappearListener.run();
                        onParticleDiappearListener = null;
                    }
                }).start();
            }
        }
    }

    protected int getStartYPos() {
        return startYPos;
    }

    protected void setStartYPos(int startYPos) {
        this.startYPos = startYPos;
    }

    protected int getStartXPos() {
        return startXPos;
    }

    protected void setStartXPos(int startXPos) {
        this.startXPos = startXPos;
    }

    protected int getPositionRange() {
        return positionRange;
    }

    protected void setPositionRange(int positionRange) {
        this.positionRange = positionRange;
    }

    protected int getMinSpeed() {
        return minSpeed;
    }

    protected void setMinSpeed(int minSpeed) {
        this.minSpeed = minSpeed;
    }

    protected int getSpeedRange() {
        return speedRange;
    }

    protected void setSpeedRange(int speedRange) {
        this.speedRange = speedRange;
    }

    protected Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isAlive() {
        return particles.size() > 0;
    }

    public int particlesCount() {
        return particles.size();
    }

}
