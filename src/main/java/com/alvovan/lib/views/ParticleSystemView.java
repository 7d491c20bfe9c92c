/*
 * A FrameLayout that hosts one child drawing surface (a TextureView on SDK 14 and up, otherwise a
 * SurfaceView) and forwards particle, pause, resume and snapshot calls to it through
 * ParticleSystemViewInterface. Each surface owns a ParticleSystem and, once its surface exists,
 * starts a DrawThread. On each frame the thread clears the canvas, draws the optional background
 * bitmap, calls the overridable doDraw hook and then advances the particles by a frame delta. The
 * thread aims at 16 ms per frame: it sleeps off spare time, or raises the delta by the number of
 * frames missed.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.alvovan.lib.particle.Particle;
import com.alvovan.lib.particle.ParticleSystem;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

public class ParticleSystemView extends FrameLayout {

	/**
	 * Drawn at (0,0) behind every live frame when non-null and not recycled, and in snapshots only
	 * when asked for.
	 */
	private Bitmap backgroundImage;
	/**
	 * The single child surface; it stays null in edit mode, so the forwarding methods below need a
	 * running app.
	 */
	protected ParticleSystemViewInterface particleSystemView;
	/**
	 * When true, each live frame draws the FPS figure at (0,150), cut to four characters.
	 */
	protected boolean drawFPS = false;
	/**
	 * Shared by both surface classes; each child's setup sets its text size and colour.
	 */
	private Paint fpsPaint = new Paint(); 

	public ParticleSystemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setup();
	}

	public ParticleSystemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setup();

	}

	public ParticleSystemView(Context context) {
		super(context);
		setup();
	}

	/**
	 * TextureView first appears in API 14, so older devices fall back to SurfaceView; the child is
	 * sized to fill this layout.
	 */
	private void setup() {
		if (!isInEditMode()) {
			if (Build.VERSION.SDK_INT >= 14) {
				particleSystemView = new ParticleTextureView(this.getContext());
			} else {
				particleSystemView = new ParticleSurfaceView(this.getContext());
			}
			addView((View) particleSystemView,android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		}
	}

	public void addParticle(Particle particle) {
		particleSystemView.addParticle(particle);
	}

	/**
	 * Hook called on the draw thread for each frame after the clear and background and before the
	 * particles, and also for snapshots; subclasses override it to draw beneath the particles.
	 */
	protected void doDraw(Canvas canvas, float elapsedTime) {

	}

	public void setOnParticleDisapperListener(Runnable particleAddRunnable) {
		particleSystemView.setOnParticleDisapperListener(particleAddRunnable);
	}

	public void pauseDrawing() {
		particleSystemView.pauseDrawing();
	}

	/**
	 * resetTime restarts the thread's frame clock so the paused span is not counted as missed
	 * frames; without it, a 2000 ms pause gives interval 16 - 2000 = -1984 and delta 1 + 1984/16 =
	 * 125 on the first frame.
	 */
	public void resumeDrawing(boolean resetTime) {
		particleSystemView.resumeDrawing(resetTime);
	}

	public void bringSurfaceToFront() {
		Log.d("ParticleSystemView", "ParticleSystemView bringSurfaceToFront");
		particleSystemView.bringSurfaceToFront();
	}

	public void setBackgroundImage(Bitmap bitmap) {
		backgroundImage = bitmap;
	}

	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * Stops the draw loop without waiting for the thread to end.
	 */
	public void finilize() {
		 particleSystemView.finilize();
	}

	/**
	 * Returns null while the child has zero width or height.
	 */
	public Bitmap renderCurrentFrame(boolean drawBackground) {
		return particleSystemView.renderCurrentFrame(drawBackground);
	}

	public Bitmap renderCurrentFrame() {
		return renderCurrentFrame(false);
	}

	@SuppressLint("NewApi")
	public class ParticleTextureView extends TextureView implements
			TextureView.SurfaceTextureListener, ParticleSystemViewInterface {

		/**
		 * Takes an int, so draw2's cast truncates a fractional delta (2.5 becomes 2); zero skips
		 * the particle step and leaves only the hook.
		 */
		protected synchronized void doDraw(Canvas canvas, int elapsedTime) {
			ParticleSystemView.this.doDraw(canvas, elapsedTime);
			if (elapsedTime != 0) {
				drawParticlesAnimation(canvas, elapsedTime);
			}
		}

		private ParticleSystem particleSystem;
		DrawThread drawThread;

		private void drawParticlesAnimation(Canvas canvas, int delta) {
			particleSystem.doDraw(canvas, delta);
		}

		public ParticleTextureView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			setup();
		}

		public ParticleTextureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		public ParticleTextureView(Context context) {
			super(context);
			setup();
		}

		private void setup() {
			if (!isInEditMode()) {
				// Non-opaque so that pixels cleared to transparent show the views underneath.
				this.setOpaque(false);
				boolean goodQuality = Utils
						.isGoodGraphicsQualitySelected(getContext());
				particleSystem = new ParticleSystem(goodQuality);

				this.setSurfaceTextureListener(this);
				fpsPaint.setTextSize(22);
				fpsPaint.setColor(Color.LTGRAY);

			}

		}

		/**
		 * Sets the pause and stop flags; the loop leaves after its current step, and the caller
		 * does not wait.
		 */
		public  void finilize() {
			if (drawThread != null) {
				drawThread.pause();
				drawThread.setRunning(false);

			}
		}

		@Override
		public synchronized void addParticle(Particle particle) {
			particleSystem.addParticle(particle);

		}

		@Override
		public void pauseDrawing() {
			// Blocks the caller, polling each millisecond, until the thread reports isRunFinished,
			// which it sets after each frame and while it idles in pause.
			if (drawThread != null) {
				drawThread.pause();

				while (!drawThread.isRunFinished()) {
					SystemClock.sleep(1);
				}
			}
		}

		@Override
		public void resumeDrawing(boolean clearTime) {
			if (drawThread != null) {
				drawThread.unpause(clearTime);

			}
		}

		public void setOnParticleDisapperListener(Runnable runnable) {
			particleSystem.setOnParticleDisapperListener(runnable);
		}

		@Override
		public Bitmap renderCurrentFrame(boolean drawBackground) {
			Bitmap bitmap = null;
			// An unlaid-out view has no size to render into, so null is returned.
			if (this.getWidth() != 0 && this.getHeight() != 0) {
				Log.d("Bitmap", "Bitmap renderCurrentFrame");
				// Always ARGB_8888 here, whereas the SurfaceView path takes its config from
				// GraphicsHelper.
				bitmap = Bitmap.createBitmap(getWidth(), getHeight(),Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bitmap);
				if (getBackgroundImage() != null && drawBackground) {
					canvas.drawBitmap(backgroundImage, 0, 0, null);
				}

				// Elapsed time 0 means the particle step is skipped, so the bitmap holds only the
				// background and whatever the hook draws.
				doDraw(canvas, 0);
			}

			return bitmap;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			Log.e("SurfaceTexture", "SurfaceTexture onSurfaceTextureAvailable ");
			// A fresh thread for each available texture; the previous one was stopped and joined
			// in onSurfaceTextureDestroyed.
			drawThread = new DrawThread(this);
			drawThread.setPriority(Thread.MAX_PRIORITY);
			// setRunning(true) draws one frame synchronously on this calling thread before start()
			// launches the loop.
			drawThread.setRunning(true);
			drawThread.start();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Log.e("SurfaceTexture", "SurfaceTexture onSurfaceTextureDestroyed");
			boolean retry = true;
			if (drawThread != null) {
				drawThread.pause();
				drawThread.setRunning(false);

				// Retries join after each interrupt until the thread has ended, so nothing draws
				// into the texture after this returns; returning true lets the TextureView release
				// the SurfaceTexture, and false is returned only when no thread was ever created.
				while (retry) {
					try {
						drawThread.join();
						retry = false;
					} catch (InterruptedException e) {
					}
				}
				return true;
			}
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			Log.e("SurfaceTexture", "SurfaceTexture onSurfaceTextureSizeChanged");
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

		@Override
		public void bringSurfaceToFront() {
			this.setOpaque(false);
			((View) this.getParent()).bringToFront();
			bringToFront();

		}

		@Override
		public ParticleSystem getParticleSystem() {
			return particleSystem;
		}

	}

	public class ParticleSurfaceView extends SurfaceView implements
			SurfaceHolder.Callback,ParticleSystemViewInterface {

		@Override
		public void bringSurfaceToFront() {
			// Places the surface above the window and makes its pixel format transparent so
			// cleared pixels are see-through.
			setZOrderOnTop(true);
			getHolder().setFormat(PixelFormat.TRANSPARENT);
		}

		/**
		 * Float delta is passed on unchanged, unlike the TextureView version.
		 */
		protected synchronized void doDraw(Canvas canvas, float elapsedTime) {
			ParticleSystemView.this.doDraw(canvas, elapsedTime);
			if (elapsedTime != 0) {
				drawParticlesAnimation(canvas, elapsedTime);
			}
		}

		private ParticleSystem particleSystem;
		DrawThread drawThread;

		private void drawParticlesAnimation(Canvas canvas, float delta) {
			particleSystem.doDraw(canvas, delta);
		}

		public ParticleSurfaceView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			setup();
		}

		public ParticleSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		public ParticleSurfaceView(Context context) {
			super(context);
			setup();
		}

		private void setup() {
			if (!isInEditMode()) {

				boolean goodQuality = Utils
						.isGoodGraphicsQualitySelected(getContext());
				particleSystem = new ParticleSystem(goodQuality);

				getHolder().addCallback(this);
				fpsPaint.setTextSize(22);
				fpsPaint.setColor(Color.LTGRAY);

			}

		}

		public  void finilize() {
			if (drawThread != null) {
				drawThread.pause();
				drawThread.setRunning(false);

			}
			
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.e("SurfaceView", "surfaceChanged");

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.e("SurfaceView", "surfaceCreated");
			// This thread draws through the holder, so performDrawing takes the draw path rather
			// than draw2.
			drawThread = new DrawThread(getHolder());
			drawThread.setPriority(Thread.MAX_PRIORITY);
			drawThread.setRunning(true);
			drawThread.start();

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.e("SurfaceView", "surfaceDestroyed");
			boolean retry = true;
			if (drawThread != null) {
				drawThread.pause();
				drawThread.setRunning(false);

				while (retry) {
					try {
						drawThread.join();
						retry = false;
					} catch (InterruptedException e) {
					}
				}
			}

		}

		@Override
		public synchronized void addParticle(Particle particle) {
			particleSystem.addParticle(particle);

		}

		@Override
		public void pauseDrawing() {
			if (drawThread != null) {
				drawThread.pause();

				while (!drawThread.isRunFinished()) {
					SystemClock.sleep(1);
				}
			}
		}

		@Override
		public void resumeDrawing(boolean clearTime) {
			if (drawThread != null) {
				drawThread.unpause(clearTime);

			}
		}

		public void setOnParticleDisapperListener(Runnable runnable) {
			particleSystem.setOnParticleDisapperListener(runnable);
		}

		/**
		 * Reads the enclosing view's field directly.
		 */
		public Bitmap getBackgroundImage() {
			return ParticleSystemView.this.backgroundImage;
		}
		
		/**
		 * Empty: present for ParticleSystemViewInterface, since transparency for this surface is
		 * set in bringSurfaceToFront.
		 */
		@Override
		public void setOpaque(boolean opaque) {

		}
		
		@Override
		public Bitmap renderCurrentFrame(boolean drawBackground) {
			Bitmap bitmap = null;
			if (this.getWidth() != 0 && this.getHeight() != 0) {

				Log.d("Bitmap", "Bitmap renderCurrentFrame");
				Bitmap.Config bitmapConfig = GraphicsHelper.imageBitmapConfig();
				bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						bitmapConfig);
				Canvas canvas = new Canvas(bitmap);
				if (getBackgroundImage() != null && drawBackground) {
					canvas.drawBitmap(backgroundImage, 0, 0, null);
				}

				doDraw(canvas, 0);
			}

			return bitmap;
		}

		@Override
		public ParticleSystem getParticleSystem() {
			return particleSystem;
		}

	}

	/**
	 * One drawing loop per surface, built around either a SurfaceHolder or a TextureView; the one
	 * set decides which draw method runs.
	 */
	@SuppressLint("NewApi")
	class DrawThread extends Thread {
		private static final int ANIMATION_TIME_INTERVAL_MILLS = 16;
		private SurfaceHolder surfaceHolder;
		private TextureView textureView;
		/**
		 * mills is the time of the last frame; startTime begins the FPS window 16 ms earlier so
		 * the first FPS division is not by zero.
		 */
		private long mills = -1;
		private long startTime = -1;
		private boolean runFlag = false;
		/**
		 * False only while performDrawing runs in the loop; pauseDrawing polls it.
		 */
		private volatile boolean isRunFinished = false;
		private volatile boolean isPaused = false;
		/**
		 * Frames counted in the current FPS window.
		 */
		private float frame = 0;

		public DrawThread(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;

			mills = System.currentTimeMillis();
			startTime = mills - ANIMATION_TIME_INTERVAL_MILLS;
		}

		public DrawThread(TextureView particleTextureView) {
			textureView = particleTextureView;
			mills = System.currentTimeMillis();
			startTime = mills - ANIMATION_TIME_INTERVAL_MILLS;
		}

		/**
		 * Passing true also draws one frame at once on the caller's thread.
		 */
		public void setRunning(boolean run) {
			runFlag = run;
			if (run) {
				performDrawing();
			}
		}

		@Override
		public void run() {

			while (runFlag) {
				if (isPaused) {
					isRunFinished = true;
					// Sleeps in 16 ms steps while paused, leaving when unpaused or when stopped.
					while (isPaused && runFlag) {
						try {
							sleep(ANIMATION_TIME_INTERVAL_MILLS);
						} catch (InterruptedException e) {

						}

					}
				}
				isRunFinished = false;
				performDrawing();
				isRunFinished = true;

			}
		}

		private void performDrawing() {
			// Example: last frame 10 ms ago gives interval 6 and a sleep of 6 ms (the 0.5 rounds);
			// 40 ms ago gives interval -24 and delta 1 + 24/16 = 2.5.
			long elapsedTime = System.currentTimeMillis() - mills;
			float interval = ANIMATION_TIME_INTERVAL_MILLS - elapsedTime;
			float delta = 1;
			// Sleep for the rest of the frame interval
			if (interval > 0) {
				try {
					sleep((int) (0.5f + interval));

				} catch (InterruptedException e) {

				}
			}
			// Otherwise add the missed frames to the delta
			else if (interval < 0) {
				delta += Math
						.abs(interval)
						/ ANIMATION_TIME_INTERVAL_MILLS;
			}

			// Taken after the sleep so the next interval is measured from this frame.
			mills = System.currentTimeMillis();
			frame++;
			if (textureView != null) {
				draw2(delta);
			} else {
				draw(delta);
			}
		}

		private String calculateFPS() {
			// Example: 30 frames over 500 ms gives 30 / 500 * 1000 = 60.0; once the window exceeds
			// 1000 ms it restarts from this frame.
			float differnce = mills - startTime;
			String FPS = Float.toString(frame / differnce * 1000);
			if (differnce > 1000) {
				startTime = mills;
				frame = 0;
			}
			return FPS;
		}

		public boolean isRunFinished() {
			return isRunFinished;
		}

		public void pause() {
			isPaused = true;
		}

		/**
		 * Clearing time stops the paused span from inflating the next delta.
		 */
		public void unpause(boolean clearTime) {
			if (clearTime) {
				mills = System.currentTimeMillis();
			}
			isPaused = false;
		}

		private void draw(float delta) {

			Canvas canvas = null;
			try {
				// get a Canvas object
				// which we use to draw
				synchronized (surfaceHolder) {
					// lockCanvas can return null when the surface is not ready; the frame is then
					// skipped and nothing is posted.
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null) {

						// Clear the screen to transparent, so the
						// elements that were drawn on the previous step will
						// disappear
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						if (getBackgroundImage() != null
								&& !getBackgroundImage().isRecycled()) {

							canvas.drawBitmap(backgroundImage, 0, 0, null);
						}

						((ParticleSurfaceView) particleSystemView).doDraw(canvas, (delta));
						if (drawFPS) {
							String fps = calculateFPS();
							int length = fps.length();
							// Limits the text to four characters, so 59.87 shows as 59.8.
							if (length > 4) {
								length = 4;
							}
							canvas.drawText(fps, 0, length, 0, 150, fpsPaint);
						}
					}
				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (canvas != null) {
					// Posting only a canvas that was locked keeps lock and unlock paired even when
					// drawing throws.
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		private void draw2(float delta) {

			Canvas canvas = null;

			try {
				// get a Canvas object
				// which we use to draw

				synchronized (textureView) {

					// Locked under the view's monitor, as are the synchronized doDraw and
					// addParticle.
					canvas = textureView.lockCanvas();
					if (canvas != null) {

						// Clear the screen to transparent, so the
						// elements that were drawn on the previous step will
						// disappear
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						if (getBackgroundImage() != null
								&& !getBackgroundImage().isRecycled()) {
							canvas.drawBitmap(backgroundImage, 0, 0, null);

						}
						((ParticleTextureView) textureView).doDraw(canvas, (int) (delta));

						if (drawFPS) {

							String fps = calculateFPS();
							int length = fps.length();
							if (length > 4) {
								length = 4;
							}
							canvas.drawText(fps, 0, length, 0, 150, fpsPaint);

						}
					}

				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (canvas != null) {

					// The finally block posts the locked canvas even if drawing threw.
					textureView.unlockCanvasAndPost(canvas);
				}
			}
		}

	}

	/**
	 * Sets the flag the draw thread reads on every frame.
	 */
	protected void setDrawFPS(boolean b) {
		drawFPS = b;
	}

	/**
	 * Asks the child's ParticleSystem whether any particles remain alive.
	 */
	public boolean isParticlesAlive() {
		return particleSystemView.getParticleSystem().isAlive();
	}
	
	/**
	 * Common surface for the TextureView and SurfaceView children, so the outer view forwards
	 * without knowing which one it created.
	 */
	protected interface ParticleSystemViewInterface {
		void pauseDrawing();
		void resumeDrawing(boolean resetTime);
		void addParticle(Particle particle);
		void setOnParticleDisapperListener(Runnable particleAddRunnable);
		Bitmap renderCurrentFrame(boolean drawBackground);
		void bringSurfaceToFront();
		void finilize();
		void setOpaque(boolean b);
		ParticleSystem getParticleSystem();
	}
}
