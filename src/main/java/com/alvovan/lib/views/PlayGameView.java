/*
 * Draws the current puzzle image through a GameGraphicsState, with particle effects on top, and
 * drives it from GamePlayer state notifications. A PRE_SETUP notification prepares the next
 * image's state asynchronously into nextQuestionState. A later SETUP notification starts a thread
 * that polls that field and, on the UI thread, swaps the prepared state in. Touches go to the
 * graphics state unless a transition is running. Answer callbacks from the graphics state spawn
 * clouds, stars or balloons and are passed on to the listener. A handler emits rising balloons
 * once per second until emission is stopped.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.alvovan.lib.R;
import com.alvovan.lib.particle.DirectMotionParticle;
import com.alvovan.lib.particle.DirectMotionParticleSystem;
import com.alvovan.lib.particle.Particle;
import com.alvovan.lib.particle.RandomMotionParticleSystem;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.GameGraphicsState;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class PlayGameView extends ParticleSystemView implements Observer, GameGraphicsState.GameAnswerListener {

	/**
	 * Callbacks the view sends outward; setGamePlayer stores the GamePlayer as this listener, so
	 * every call here reaches that player.
	 */
	public interface PlayGameViewListener {
		void drawingStarted();
		void shapeTapped(ShapeState shape, Float lastDuration);
		void transitionStarted();
		void transitionFinished();
		boolean shouldShowTransition();
		void animationBalloonFinished();
		void currentQuestionHelpAnimationStarted();
		void currentQuestionRightAnswerAnimationStarted();
		void currentQuestionWrongAnswered();
		void puzzleReleased(boolean currectAnswer, boolean prepearedForCurrectAnswer);
		void puzzleCompleted();
		void currentQuestionAnswered();
		boolean shouldProcessEvent();
	}

	/**
	 * Target ratio of view height to balloon bitmap height; balloons are scaled so the view is
	 * about four balloons tall.
	 */
	private static final float BEST_RATIO = 4.0f;
	private GameGraphicsState graphicsState = new GameGraphicsState();
	/**
	 * Set when a new state is swapped in and cleared by transitionFinished; while it is true,
	 * touches are reported as unhandled.
	 */
	private boolean transitionInProgress;
	/**
	 * One-shot flag: once the image has drawn three times, the foreground is cross-faded away and
	 * this is cleared.
	 */
	private boolean shouldResetForeground = true;
	private int drawedCount = 0;
	private ProgressDialog loadingPD;

	/**
	 * Lets resizeBalloons run once, on the first setup, when the view height is known to be
	 * nonzero.
	 */
	private boolean baloonsResized = false;
    private Bitmap wrongAnswerBmp;
    private Bitmap rightAnswerBmp;
    private Bitmap particleImage1;
    private Bitmap particleImage2;
    private Bitmap particleImage3;
    private Bitmap particleImage4;
	private PlayGameViewListener listener;


	/**
	 * In edit mode the bitmaps are not decoded and particle setup is skipped.
	 */
	public PlayGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setupParticleSystemView();
			particleSystemView.setOpaque(true);
		}
	}

	/**
	 * Unregisters from the previous player before registering with the new one; passing null just
	 * detaches the view.
	 */
	public void setGamePlayer(GamePlayer gamePlayer) {
		if (listener instanceof Observable)
			((Observable)listener).deleteObserver(this);
		
		listener = gamePlayer;
		if (listener != null)
			gamePlayer.addObserver(this);
	}

	@Override
	public void finilize() {
		setGamePlayer(null);
		stopEmittingBaloons();
		super.finilize();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		
		boolean haveState = graphicsState != null;
		boolean stateReady = haveState && graphicsState.isReady();
		
		if (stateReady) {
			if (stateReady && !transitionInProgress) {
				super.pauseDrawing();
				handled = graphicsState.onTouchEvent(event);
				resumeDrawing(false);
			} else
				handled = false;
		}
		
		return handled;
	}

	//may return before full setup
	private void setupCurrentQuestion(Pair<Bitmap, com.alvovan.lib.repository.model.Point> image, List<com.alvovan.lib.repository.model.Point> currentPath, boolean isRetina, Action action) {
		
		//sanity checks
		if (getWidth() == 0 || getHeight() == 0)
			throw new IllegalStateException("View has zero size");
		
		if (currentPath == null)
			throw new IllegalArgumentException("You must provide non null currentPath");
		
		if (image == null)
			throw new IllegalArgumentException("You must provide non null bitmap");
		
		Log.d("PlayGameView", "PlayGameView setupCurrentQuestion");
		// Clearing the slot makes a SETUP waiting thread wait for this preparation rather than an
		// older result.
		nextQuestionState = null;
		
		if (!baloonsResized) {
			baloonsResized = true;
			resizeBalloons();	
		}
		
		// The callback only fills nextQuestionState; the swap itself happens when a SETUP
		// notification's thread finds the field set.
		GameGraphicsState.prepareStateAsync(new GameGraphicsState.OnPreparedListener() {
			@Override
			public void onPrepeared(GameGraphicsState prepearedState) {
				Log.d("PlayGameView", "PlayGameView nextQuestionState received");
				nextQuestionState = prepearedState;
			}
		}, image, currentPath, this, isRetina, action);
		// Requests a collection after the new image was decoded; the JVM may ignore the request.
		System.gc();
	}
	
	/**
	 * Hand-off slot between the prepare callback and the SETUP waiting thread; null means no
	 * prepared state yet.
	 */
	GameGraphicsState nextQuestionState;
	/**
	 * Thread currently polling nextQuestionState; it clears this field itself once it has swapped
	 * the state in.
	 */
	Thread setupWaitingThread;
	
	/**
	 * Shown at most once; doDraw dismisses it and clears the field when the foreground cross-fade
	 * begins.
	 */
	public void showLoadingProgressDialog() {
		if (loadingPD == null) { 
			loadingPD = new ProgressDialog(getContext());
			loadingPD.setMessage("Loading...");
			loadingPD.show();
		}
	}
	
	/**
	 * The graphics state draws first and the superclass then draws particles over it. With
	 * shouldResetForeground set, drawedCount counts frames where the image was drawn; on the third
	 * such frame (3 > 2) the one-time foreground fade is scheduled and drawingStarted is sent.
	 */
	@Override
	protected void doDraw(Canvas canvas, float secondsFromLastDraw) {
		boolean imageDrawn = false;
		
		if (graphicsState != null)
			imageDrawn = graphicsState.draw(canvas, secondsFromLastDraw);
		
		super.doDraw(canvas, secondsFromLastDraw);
		
		if (imageDrawn && shouldResetForeground)
			drawedCount++;
		
		//if image drawn, foreground not reset yet and 3 draws passed
		if (imageDrawn && shouldResetForeground && drawedCount > 2) {
			// Cleared before posting, so later frames cannot schedule a second fade.
			shouldResetForeground = false;
			frontParticleHandler.post(new Runnable() {
				@Override
				public void run() {
					if (loadingPD != null) {
						loadingPD.dismiss();
						loadingPD = null;
					}				
					
					// Fades the current foreground into a snapshot of the live frame over 300 ms,
					// then removes the foreground 1 ms after the fade, leaving the live drawing
					// visible.
					Drawable d1 = getForeground();
					BitmapDrawable d2 = new BitmapDrawable(getResources(), renderCurrentFrame());
									  
					@SuppressLint("NewApi") 
					TransitionDrawable animatedFG = new TransitionDrawable(new Drawable[] {d1, d2});
					setForeground(animatedFG);
					animatedFG.startTransition(300);
					
					// The handler is null after stopEmittingBaloons, so the removal is skipped
					// then.
					if (frontParticleHandler != null)
						frontParticleHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setForeground(null);
							}
						}, 301);
				}
			});
			
			if (listener != null)
				listener.drawingStarted();
		}
	}
	
	/**
	 * Reacts only to GamePlayer notifications, switching on the player's current state; data
	 * carries an Integer only for CHANGE_RESULT.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof GamePlayer) {
			GamePlayer gamePlayer = (GamePlayer) observable;
			
			switch(gamePlayer.getCurrentState()) {
			case SETUP:
				Log.d("PlayGameView", "PlayGameView SETUP");
				cancelSetupIfNeeded();
				// Polls every 30 ms; an interrupt does not end the loop, only a prepared state
				// does.
				setupWaitingThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						while (nextQuestionState == null)
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								//keep waiting
							}

						((Activity)getContext()).runOnUiThread(new Runnable() {
							public void run() {
								// The state is taken and the slot cleared on the UI thread, so the
								// next PRE_SETUP starts from an empty slot.
								GameGraphicsState state = nextQuestionState;
								nextQuestionState = null;
								transiteToNewImage(state);
								setupWaitingThread = null;
							}
						});
					}
				});
				setupWaitingThread.start();
				break;
			case START_HELP:
				Log.d("PlayGameView", "PlayGameView START_HELP");
				// The listener hears about help only when startHelpAnimation reports that it
				// started.
				if (graphicsState.startHelpAnimation())
					listener.currentQuestionHelpAnimationStarted();
				break;
			case FINISH_HELP:
				Log.d("PlayGameView", "PlayGameView FINISH_HELP");
				graphicsState.finishHelpAnimation();
				break;
			case HIGHLIGHT_SHAPES:
				Log.d("PlayGameView", "PlayGameView HIGHLIGHT_SHAPES");
				graphicsState.highlightAllShapes();
				break;
			case CHANGE_RESULT:
				Log.d("PlayGameView", "PlayGameView CHANGE_RESULT");
				int result = (Integer)data;
				// The second argument is true for every result except 3.
				graphicsState.setResult(result, (result != 3));
				break;
			case PRE_SETUP:
				Log.d("PlayGameView", "PlayGameView PRE_SETUP");
				// Nothing is prepared unless the player has both a next photo and a next action;
				// the image is requested at the view's current size.
				cancelSetupIfNeeded();
				Photo curQ = gamePlayer.getNextPhoto();
				Action action = gamePlayer.getNextAction();
				if (curQ != null && action != null)
					setupCurrentQuestion(curQ.getImage(getWidth(), getHeight()), action.getPoints(), gamePlayer.isRetina(), action);
				break;
				
			case MAKE_SCREENSHOT:
				Log.d("PlayGameView", "PlayGameView MAKE_SCREENSHOT");
				// Once particles disappear, the current frame becomes the background, and 3100 ms
				// later the graphics state is dropped; the scale getters then return 1 and doDraw
				// draws only the superclass content.
				setOnParticleDisapperListener(new Runnable() {
					
					@Override
					public void run() {
						setBackgroundImage(renderCurrentFrame());
						if (frontParticleHandler != null)
							frontParticleHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									graphicsState = null;
									
								}
							}, 3100);
					}
				});
				break;

			}			
		}
	}

	/**
	 * Interrupts and forgets any SETUP waiting thread before a new setup begins.
	 */
	private void cancelSetupIfNeeded() {
		if (setupWaitingThread != null) {
			Log.d("PlayGameView", "PlayGameView setupWaitingThread interrupt");
			setupWaitingThread.interrupt();
			setupWaitingThread = null;
		}
	}
	
	@Override
	public void rightAnswer(com.alvovan.lib.repository.model.Point point) {
		if (listener != null)
			listener.currentQuestionRightAnswerAnimationStarted();
		
		if (point != null)
			placeBalloonAtX(point.getIntX());
	}

	@Override
	public void rightAnswerAnimationFinished() {
		if (listener != null)
			listener.currentQuestionAnswered();
	}
	
	@Override
	public void wrongAnswer(com.alvovan.lib.repository.model.Point point, boolean processEvent) {
		if (processEvent && listener != null)
			listener.currentQuestionWrongAnswered();
		addRandomMotionPartices(point, wrongAnswerBmp);
		
		Log.d("PlayGameView", "PlayGameView wrongAnswer");
	}

	@Override
	public void tapWhileAnimating(com.alvovan.lib.repository.model.Point point) {
		addRandomMotionPartices(point, rightAnswerBmp);
		Log.d("PlayGameView", "PlayGameView tapWhileAnimationg");
	}

	/**
	 * Centres the bitmap on the point: for point (100, 200) and a 40×30 bitmap the particle starts
	 * at (80, 185).
	 */
	protected void addRandomMotionPartices(
			com.alvovan.lib.repository.model.Point point, Bitmap bmp) {
		Particle particle = RandomMotionParticleSystem.createParticle(point.getIntX() - bmp.getWidth()/2, point.getIntY() - bmp.getHeight()/2, bmp);
	
		addParticle(particle);
	}

	/**
	 * Does nothing for a null state; otherwise it notifies the listener, blocks touches and swaps
	 * states while balloon emission is paused.
	 */
	private synchronized void transiteToNewImage(GameGraphicsState nextState) {
		if (nextState != null) {
			Log.d("PlayGameView", "PlayGameView transitionStarted");
			
			if (listener != null)
				listener.transitionStarted();
			
			transitionInProgress = true;
			Log.d("PlayGameView", "PlayGameView continue transitting");
			pauseDrawing();
			if (nextState != null)
				graphicsState.swapGraphicsStates(nextState);
			resumeDrawing(true);
		}
	}

	@Override
	public void transitionFinished() {
		transitionInProgress = false;
		if (listener != null)
			listener.transitionFinished();
		
		Log.d("GamePlayer", "transitionFinished");
	}

	private Bitmap getRandomParticleImage() {
		// floor(random·10) yields 0–9, and modulo 4 maps these to 0,1,2,3,0,1,2,3,0,1, so the blue
		// and green balloons are picked 3 times in 10 and red and yellow 2 in 10.
		int rand = (int)(Math.floor(Math.random() * 10) % 4);
	    Bitmap bmp;
	    switch (rand) {
	     case (0):
	    	 bmp = particleImage1;
	    	 break;
	     case (1):
	    	 bmp = particleImage2;
	    	 break;
	     case (2):
	    	 bmp = particleImage3;
	    	 break;
	     default:
	    	 bmp = particleImage4;
	    	 break;
	    }
	    return bmp;
	}


	private void setupParticleSystemView() {
		Log.d("Bitmap", "Bitmap creating patricles");
				
		wrongAnswerBmp = ImageUtils.decodeResource(getResources(), R.drawable.cloud);
		rightAnswerBmp = ImageUtils.decodeResource(getResources(), R.drawable.star_big_particle);
		particleImage1 = ImageUtils.decodeResource(getResources(), R.drawable.ballon_blue);
		particleImage2 = ImageUtils.decodeResource(getResources(), R.drawable.ballon_green);
		particleImage3 = ImageUtils.decodeResource(getResources(), R.drawable.ballon_red);
		particleImage4 = ImageUtils.decodeResource(getResources(), R.drawable.ballon_yellow);
	}

	/**
	 * Runs on a background thread and replaces each field as it finishes, so emission may still
	 * pick an unscaled bitmap briefly.
	 */
	private void resizeBalloons() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				particleImage1 = resizedBitmapDueToRatio(particleImage1);
				particleImage2 = resizedBitmapDueToRatio(particleImage2);
				particleImage3 = resizedBitmapDueToRatio(particleImage3);
				particleImage4 = resizedBitmapDueToRatio(particleImage4);				
			}
		}).start();
	}

	/**
	 * Bitmaps within 0.5 of the target are kept: height 420 with source 100 gives 4.2. Height 800
	 * with source 100 gives ratio 8 and factor 2, so a 200 px balloon, exactly a quarter of the
	 * view.
	 */
	private Bitmap resizedBitmapDueToRatio(Bitmap source) {
		int myH = getHeight();
		int  srcH = source.getHeight();
		float ratio = (float) myH / srcH;
		if (Math.abs(ratio - BEST_RATIO) < 0.5) {
			return source;
		}
		
		float scaleFactor = ratio / BEST_RATIO;
		Log.d("PlayGameView", "PlayGameView scaling balloon with: " + scaleFactor);
		Bitmap res = Bitmap.createScaledBitmap(source, (int)(source.getWidth() * scaleFactor), (int)(source.getHeight() * scaleFactor), true);
		return res;
	}
	
	/**
	 * Set by pauseDrawing and cleared by resumeDrawing; the emitter skips adding balloons while it
	 * is true.
	 */
	private boolean particlesPaused = false;
	
	private void setupParticleHandler() {
		// Removing any queued run first keeps a single self-reposting chain alive.
		frontParticleHandler.removeCallbacks(particleAddFrontRunnable);
		frontParticleHandler.postDelayed(particleAddFrontRunnable , 0);
	}
	
	public void startEmittingBaloons() {
		setupParticleHandler();
	}
	
	/**
	 * Nulls the balloon bitmaps and the handler, which ends emission; code that posts later must
	 * check the handler for null.
	 */
	private void stopEmittingBaloons() {
		particleImage1 = null;
		particleImage2 = null;
		particleImage3 = null;
		particleImage4 = null;
		frontParticleHandler.removeCallbacks(particleAddFrontRunnable);
		frontParticleHandler = null;
	}
	
	@Override
	public void pauseDrawing() {
		super.pauseDrawing();
		particlesPaused  = true;
	}
	
	@Override
	public void resumeDrawing(boolean resetTime) {
		super.resumeDrawing(resetTime);
		particlesPaused = false;
	}
	
	/**
	 * Created on the thread that constructs the view, so every runnable posted here runs on that
	 * thread.
	 */
	private Handler frontParticleHandler = new Handler();
	
	private Runnable particleAddFrontRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Reposts itself before the pause check, so the once-per-second chain keeps running
			// while paused and only skips adding a balloon.
			frontParticleHandler.postDelayed(this, 1000);
			if (!particlesPaused) {
				Point area = new Point(getWidth(), getHeight());
				int particlesNum = 3;
				
				// The large-screen check comes first, so a screen reported as both large and extra
				// large gets 6.
				if (Utils.isLargeScreen(getContext())) {
					particlesNum = 6;
				}
				else if (Utils.isExtraLargeScreen(getContext())) {
					particlesNum = 8;
				}
				
				Particle particle = DirectMotionParticleSystem.createParticle(getRandomParticleImage(), area, DirectMotionParticle.Direction.UP, (int)Utils.convertDpToPixel(particlesNum, getContext()));
				addParticle(particle);
			}
		}
	};
	
	/**
	 * Launches a balloon centred on x. animationBalloonFinished fires when particles disappear, or
	 * after 3000 ms if that comes first.
	 */
	private void placeBalloonAtX(int x) {
		Bitmap bmp = getRandomParticleImage();

		Point area = new Point(getWidth(), getHeight());
		
		int particlesNum = 9;
		
		if (Utils.isLargeScreen(getContext())) {
			particlesNum = 14;
		}
		else if (Utils.isExtraLargeScreen(getContext())) {
			particlesNum = 18;
		}
		
		addParticle(DirectMotionParticleSystem.createUpParticle(bmp, area, x - bmp.getWidth()/2, 
				(int)Utils.convertDpToPixel(particlesNum, getContext())));
		
		particleSystemView.setOnParticleDisapperListener(disappearListener);
		timeOutHandler.postDelayed(disappearListener, 3000);
	}
	
	/**
	 * Runs on particle disappearance or on the timeout; it removes the pending timeout so that
	 * timer does not run it again.
	 */
	private Runnable disappearListener = new Runnable() {
		
		@Override
		public void run() {
			if (listener != null)
				listener.animationBalloonFinished();
			
			timeOutHandler.removeCallbacks(disappearListener);
		}
	};
	
	private Handler timeOutHandler = new Handler();

	public int getRightOffset() {
		int res = graphicsState.getRightOffset();
		return res;
	}

	/**
	 * False when no graphics state is present.
	 */
	public boolean getIsCurrentQuestionUnderBanner(Rect banner) {
		return (graphicsState == null) ? false : graphicsState.getIsCurrentQuestionUnderBanner(banner);
	}

	public boolean shouldShowTransition() {
		return (listener == null) ? false : listener.shouldShowTransition();
	}

	public void shapeTapped(ShapeState shape, Float lastDuration) {
		if (listener != null && shape != null)
			listener.shapeTapped(shape, lastDuration);
	}

	@Override
	public void puzzleReleased(boolean currectAnswer, com.alvovan.lib.repository.model.Point point, boolean prepearedForCurrectAnswer) {
		if (listener != null) {
			listener.puzzleReleased(currectAnswer, prepearedForCurrectAnswer);
			if (currectAnswer)
				placeBalloonAtX(point.getIntX());
		}
	}

	@Override
	public void puzzleCompleted(com.alvovan.lib.repository.model.Point point) {
		if (listener != null) {
			listener.puzzleCompleted();
		}
	}

	/**
	 * Defaults to 1 once the graphics state has been dropped after a screenshot.
	 */
	public float getImageScale() {
		return (graphicsState == null) ? 1 : graphicsState.imageScale;
	}

	public float getPathScale() {
		return (graphicsState == null) ? 1 : graphicsState.pathScale;
	}

	/**
	 * Without a listener no event is processed.
	 */
	public boolean shouldProcessEvent() {
		return (listener == null) ? false : listener.shouldProcessEvent();
	}
}
