/*
 * Holds the drawing and touch state of one game screen: the background scaled to cover the view,
 * the polygon of the right-answer area, optional sound or puzzle shapes with their bitmaps and
 * SoundPool, and the animation handlers drawn over them. prepareStateAsync builds a fresh instance
 * on a worker thread, and swapGraphicsStates copies such a prepared instance's data into the live
 * one, frees the old bitmaps and pool, and rebuilds the animators in postPrepare. draw is called
 * per frame and paints the layers in a fixed order. onTouchEvent sends touches to right or wrong
 * answers, soundboard shapes or puzzle dragging, and reports results to the PlayGameView. Answer
 * and help animators call back into this object, which drives two small state machines, TouchState
 * and HelpAnimationStatus.
 */
package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.animation.Animation;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.transition.TransitionHandler;
import com.alvovan.lib.views.PlayGameView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the AnimationListener of the answer and help animators (postPrepare passes this to
 * both), so the start and end of either arrive in the same callbacks.
 */
public class GameGraphicsState implements Animation.AnimationListener {

	/**
	 * Extra factor for pathScale when the caller asks for 2x images.
	 */
	private static final float RETINA_MULTIPLIER = 2.0f;

	/**
	 * Static, so shared by every instance; each tap during the answer animation, and each wrong
	 * answer while not idle, flips it, so only every other such event is forwarded to the view.
	 */
	static boolean sendAnimTouch = true;

	/**
	 * Events this state reports; the view receives calls of the same names from this class.
	 */
	public interface GameAnswerListener {
		public void rightAnswer(Point lastRightAnswerPoint);

		public void wrongAnswer(Point point, boolean playSounds);

		public void tapWhileAnimating(Point point);

		public void rightAnswerAnimationFinished();

		public void puzzleCompleted(Point lastRightAnswerPoint);

		public void puzzleReleased(boolean result, Point point, boolean completed);

		void transitionFinished();
	}

	/**
	 * DOWN and UP reset to IDLE; rightAnswer moves IDLE to RIGHT_ANSWER_START; touches during the
	 * answer animation set RIGHT_ANSWER_ANIMATION; wrongAnswer sets WRONG_ANSWER; onAnimationEnd
	 * returns to IDLE when no help animation is active.
	 */
	private enum TouchState {
		IDLE, WRONG_ANSWER, RIGHT_ANSWER_START, RIGHT_ANSWER_ANIMATION
	}

	/**
	 * startHelpAnimation moves IDLE to HELP_STARTING, its end gives HELP_WAITING;
	 * finishHelpAnimation turns STARTING into FINISH_PENDING and WAITING or FINISH_PENDING into
	 * FINSHING; the end of that outgoing animation falls to the default case and gives IDLE.
	 */
	private enum HelpAnimationStatus {
		IDLE, HELP_STARTING, HELP_WAITING, HELP_FINSHING, HELP_FINISH_PENDING
	}

	/**
	 * False while a state is being built or swapped; read through isReady.
	 */
	private boolean ready = false;
	/**
	 * Factor from answer-path coordinates to view pixels, including the 2x multiplier when
	 * requested.
	 */
	public float pathScale;
	public float imageScale;
	public Bitmap backgroundImage;
	List<Point> currentPath;
	/**
	 * Null until getIsCurrentQuestionUnderBanner first runs.
	 */
	private Boolean isCurrentQuestionUnderBanner = null;
	/**
	 * Right-answer area in view pixels; onTouchEvent throws if it is null for any event but UP.
	 */
	private Polygon polygon;

	PlayGameView playGameView;
	private boolean goodQuality = true;
	private boolean haveAnswerAnimation = true;
	private SoundPool soundPool = null;
	private Action mAction = null;
	private List<ShapeState> mShapes = null;
	private ShapeState selectedShape = null;
	/**
	 * Recomputed as pathScale * 4 and used as the emboss offset for shape bitmaps.
	 */
	int pxOffset = 6;
	private ScaleAnimationHandler animationHandler;
	private Pair<Bitmap, Bitmap> answerImagesPair;
	private HelpAnimationHandler helpAnimationHandler;
	private HelpAnimationStatus currentHelpAnimationStatus = HelpAnimationStatus.IDLE;
	private TouchState currentTouchState = TouchState.IDLE;
	private GameResultHandler resultHandler;
	/**
	 * At most one running highlight per sound ID; drawShapes drops entries once their animation
	 * stops.
	 */
	private HashMap<Integer, SoundboardAnimationHandler> mShapeDrawers = new HashMap<Integer, SoundboardAnimationHandler>();
	/**
	 * Reversed after building, so drawing goes opposite to readyShapes order and the first shape's
	 * piece is painted last.
	 */
	private ArrayList<PuzzleAnimationHandler> mPuzzleDrawers = new ArrayList<PuzzleAnimationHandler>();
	/**
	 * Non-null while a page transition plays; draw clears it when drawTransitionOn returns false.
	 */
	private TransitionHandler transitionAnimationHandler;
	/**
	 * Corners of the answer area, passed to createPolygonFrom with pathScale and later used as the
	 * answer frame in getIsCurrentQuestionUnderBanner.
	 */
	Point topLeftPoint;
	Point bottomRightPoint;

	/**
	 * Runs on the worker thread of prepareStateAsync. Each scale picks the larger of the two axis
	 * ratios, so the image covers the view and overflows on the other axis: a 1024x768 bitmap in a
	 * 1080x1920 view gives max(1.05, 2.5) = 2.5, a 2560x1920 image drawn at 0,0.
	 */
	private void preSetupGameGraphicsStateFrom(final Pair<Bitmap, Point> pair, final List<Point> answerPath,
			PlayGameView view, boolean use2xImage, final Action action) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			System.gc();
		}

		ready = false;

		playGameView = view;

		final Bitmap origBitmap = pair.first;

		float vWidth = view.getWidth();
		float vHeight = view.getHeight();

		float scaleWidth = vWidth / origBitmap.getWidth();
		float scaleHeight = vHeight / origBitmap.getHeight();

		float imageScale = (scaleWidth > scaleHeight ? scaleWidth : scaleHeight);

		// pair.second is the size of the path coordinate space, scaled by the same cover rule;
		// 512x384 in 1080x1920 gives 5.0, or 10.0 with use2xImage.
		scaleWidth = vWidth / pair.second.getIntX();
		scaleHeight = vHeight / pair.second.getIntY();

		float path_scale = (scaleWidth > scaleHeight ? scaleWidth : scaleHeight);

		this.imageScale = imageScale;
		this.pathScale = path_scale * (use2xImage ? RETINA_MULTIPLIER : 1);

		// Emboss offset grows with the path scale: pathScale 5.0 gives 20 px.
		pxOffset = (int) (pathScale * 4);

		this.currentPath = answerPath;

		bottomRightPoint = new Point(-1, 0f, 0f);
		topLeftPoint = new Point(-1, 0f, 0f);
		// Must follow the pathScale assignment, because the polygon is built in view pixels.
		polygon = GraphicsHelper.createPolygonFrom(answerPath, topLeftPoint, bottomRightPoint, pathScale);
		backgroundImage = Utils.resizedBitmapToScale(origBitmap, imageScale);

		// Needs pathScale, pxOffset and backgroundImage already set, since the embossed shape
		// bitmaps are cut from the resized background.
		processShapesFrom(view.getContext(), action, origBitmap);

		// Built last because it reads this state's fields, which must all be set by now.
		answerImagesPair = GraphicsHelper.createAnswerImageFrom(this);
		ready = true;
	}

	/**
	 * When getReadyShapes is null, mShapes and soundPool stay null and only the answer polygon
	 * takes touches.
	 */
	private void processShapesFrom(Context context, final Action action, final Bitmap origBitmap) {
		mAction = action;

		if (action.getReadyShapes() != null) {
			// In sound fun mode two streams per shape, so 3 shapes allow 6 sounds at once;
			// otherwise SoundPool plays a single stream.
			soundPool = new SoundPool((mAction.isSoundFunMode() ? action.getReadyShapes().size() * 2 : 1),
					AudioManager.STREAM_MUSIC, 0);
			mShapes = new ArrayList<ShapeState>(action.getReadyShapes().size());
			for (Shape shape : action.getReadyShapes()) {
				ShapeState shapeState = new ShapeState(shape);

				Polygon shapePolygon = GraphicsHelper.createPolygonFrom(shapeState.getPoints(),
						shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale);
				shapeState.setPolygon(shapePolygon);

				// Puzzle mode gets piece and spot bitmaps plus a drawer; other modes get one
				// highlight bitmap, flat or embossed from the background.
				if (action.isPuzzleMode()) {
					addPuzzleAnimationIfNeeded(action, origBitmap, shapeState);
				} else {
					if (shapeState.isFlat()) {

						final Bitmap answerImageBitmap = GraphicsHelper.createAnswerImageFromState(shapeState,
								pathScale);
						shapeState.setShapeBitmap(answerImageBitmap);
					} else {
						Bitmap answerImage = GraphicsHelper.createEmbossAnswerImageFromState(shapeState, pathScale,
								pxOffset, backgroundImage);
						shapeState.setShapeBitmap(answerImage);
					}
				}
				shapeState.loadSoundsToPool(soundPool, context);
				mShapes.add(shapeState);
			}

			// Reversal pairs with processPuzzleShapeMotionEvent: the first shape in mShapes order
			// wins a hit test and is also painted on top.
			if (mPuzzleDrawers != null) {
				Collections.reverse(mPuzzleDrawers);
			}
		}
	}

	/**
	 * Casts the action to ActivityType, so puzzle-mode actions must be of that type or a
	 * ClassCastException is thrown.
	 */
	private void addPuzzleAnimationIfNeeded(final Action action, final Bitmap origBitmap, ShapeState shapeState) {
		final Pair<Bitmap, Bitmap> puzzleImages;
		if (((ActivityType) action).getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_3D) {
			puzzleImages = GraphicsHelper.puzzle3DImagesFrom(origBitmap, shapeState.getPoints(),
					shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale, imageScale);
		} else {
			puzzleImages = GraphicsHelper.puzzleImagesFrom(origBitmap, shapeState.getPoints(),
					shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale, imageScale);
		}
		// first of the pair is the spot image, second the movable piece.
		shapeState.setShapeSpotBitmap(puzzleImages.first);
		shapeState.setShapeBitmap(puzzleImages.second);
		PuzzleAnimationHandler puzzleAnimationHandler = new PuzzleAnimationHandler(shapeState, goodQuality, pathScale);
		mPuzzleDrawers.add(puzzleAnimationHandler);
	}

	/**
	 * Runs on the live instance during a swap, after the new fields are copied; animators are
	 * rebuilt here, not copied, so they wrap the new answer images and report to this object.
	 */
	private void postPrepare() {
		goodQuality = Utils.isGoodGraphicsQualitySelected(playGameView.getContext());

		// Without answer images no answer animator exists, and shouldReceiveTouch then depends
		// only on shapes.
		haveAnswerAnimation = false;

		animationHandler = null;
		helpAnimationHandler = null;
		resultHandler = null;
		if (answerImagesPair != null) {
			// animator handle
			animationHandler = new ScaleAnimationHandler(answerImagesPair.first, answerImagesPair.second, topLeftPoint,
					this, goodQuality);
			helpAnimationHandler = new HelpAnimationHandler(answerImagesPair.first, answerImagesPair.second,
					topLeftPoint, this, goodQuality);
			haveAnswerAnimation = true;
		}

		// Only prepares; help animations start later in transitionFinished.
		prepareHelpPuzzleInfo();

		// handle score
		if (mAction.shouldCountScore())
			initResultsHandler();
	}

	/**
	 * initialize and set up help animation
	 */
	private void prepareHelpPuzzleInfo() {
		// Only in easy puzzle mode.
		if (mAction.isPuzzleMode() && mAction.isEasyMode())
			for (ShapeState shapeState : mShapes)
				shapeState.prepareHelpAnimation(playGameView.getContext());
	}

	/**
	 * run help animation for every shape in easy puzzle mode
	 */
	private void runHelpPuzzleInfo() {
		if (mAction.isPuzzleMode() && mAction.isEasyMode())
			for (ShapeState shapeState : mShapes)
				shapeState.startHelpAnimation();
	}

	/**
	 * Called either at the end of swapGraphicsStates when there is no transition, or from draw
	 * once the transition ends, so puzzle help starts only after the page is shown.
	 */
	private void transitionFinished() {
		playGameView.transitionFinished();
		runHelpPuzzleInfo();
	}

	/**
	 * Star size is 8% of the view height capped at 35 dp: at height 1920 and 3 px per dp, 153.6 is
	 * capped to 105 px.
	 */
	protected void initResultsHandler() {

		int offset = (int) (Utils.convertDpToPixel(10, playGameView.getContext()));

		int sizeOffset = (int) (Utils.convertDpToPixel(35, playGameView.getContext()));

		Bitmap resultStar = ImageUtils.decodeResource(playGameView.getResources(),
				R.drawable.star_score);

		float size = playGameView.getHeight() * 0.08f;

		size = size < sizeOffset ? size : sizeOffset;
		resultHandler = new GameResultHandler(resultStar, offset, offset + 3, size);
	}

	/**
	 * Uses a plain Thread, so onPrepeared is called on that worker thread, not the UI thread; the
	 * view's size is read from that thread too.
	 */
	public static void prepareStateAsync(final OnPreparedListener swapCallback, final Pair<Bitmap, Point> pair,
			final List<Point> answerPath, final PlayGameView view, final boolean use2xImage, final Action action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GameGraphicsState newstate = new GameGraphicsState();
				newstate.preSetupGameGraphicsStateFrom(pair, answerPath, view, use2xImage, action);
				swapCallback.onPrepeared(newstate);
			}
		}).start();
	}

	public interface OnPreparedListener {
		public void onPrepeared(GameGraphicsState state);
	}

	/**
	 * The transition snapshot is rendered while the old fields are still in place, and only then
	 * are they replaced.
	 */
	public void swapGraphicsStates(GameGraphicsState newState) {
		ready = false;

		if (backgroundImage != null && playGameView.shouldShowTransition()) {
			Log.d("Bitmap", "Bitmap create curl bitmap");
			Bitmap oldImage = playGameView.renderCurrentFrame();
			transitionAnimationHandler = new TransitionHandler(oldImage, newState.backgroundImage, goodQuality);

			// The old background is recycled only when the new state holds a different bitmap.
			if (backgroundImage != newState.backgroundImage) {
				backgroundImage.recycle();
				backgroundImage = null;
			}
		}

		this.playGameView = newState.playGameView;
		this.pathScale = newState.pathScale;
		this.imageScale = newState.imageScale;
		this.currentPath = newState.currentPath;
		this.polygon = newState.polygon;
		this.backgroundImage = newState.backgroundImage;
		// The old answer images are recycled before the new pair replaces them.
		if (answerImagesPair != null) {
			answerImagesPair.first.recycle();
			answerImagesPair.second.recycle();
		}
		this.answerImagesPair = newState.answerImagesPair;
		this.topLeftPoint = newState.topLeftPoint;
		this.bottomRightPoint = newState.bottomRightPoint;
		this.isCurrentQuestionUnderBanner = newState.isCurrentQuestionUnderBanner;
		// Releasing a pool still used by the new state would break its loaded sounds, hence the
		// identity check.
		if (soundPool != null && soundPool != newState.soundPool) {
			soundPool.release();
		}
		this.soundPool = newState.soundPool;
		this.mAction = newState.mAction;
		this.mShapes = newState.mShapes;
		this.resultHandler = newState.resultHandler;
		this.pxOffset = newState.pxOffset;
		this.mPuzzleDrawers = newState.mPuzzleDrawers;

		// Highlights of the old shapes are dropped, since their keys are sound IDs of the previous
		// pool.
		cleanShapes();

		postPrepare();

		ready = true;

		// With a transition pending, draw calls transitionFinished when it ends.
		if (transitionAnimationHandler == null)
			transitionFinished();

	}

	private synchronized void cleanShapes() {
		mShapeDrawers.clear();
	}

	/**
	 * Returns true when a background exists. Layers, bottom to top: background, answer animation,
	 * help animation, sound highlights, puzzle pieces, score stars, transition. Shapes and stars
	 * are skipped when xActuantionStep is 0 or less.
	 */
	public boolean draw(Canvas canvas, float xActuantionStep) {
		boolean draw = false;

		if (playGameView != null) {

			boolean haveAnimation = animationHandler != null;

			// The background is skipped only when an answer animation is expected but no handler
			// exists.
			if (backgroundImage != null && (haveAnimation || !haveAnswerAnimation)) {
				canvas.drawBitmap(backgroundImage, 0, 0, null);
			}

			if (haveAnimation) {
				animationHandler.drawAnimationOn(canvas, xActuantionStep, 0, 0);
			}

			if (helpAnimationHandler != null) {
				helpAnimationHandler.drawAnimationOn(canvas, xActuantionStep, 0, 0);
			}

			// draw new sounds on board
			if (mShapeDrawers.size() > 0 && xActuantionStep > 0) {
				drawShapes(canvas, xActuantionStep);
			}

			// Puzzle pieces are hidden while the answer animator runs, such as the completion zoom
			// built in handlePuzzleEndTouch.
			if (mPuzzleDrawers.size() > 0 && (!haveAnimation || !animationHandler.isAnimating())) {
				drawPuzzles(canvas, xActuantionStep);
			}

			if (resultHandler != null && xActuantionStep > 0) {
				resultHandler.doDraw(canvas, xActuantionStep);
			}

			if (transitionAnimationHandler != null) {
				boolean result = transitionAnimationHandler.drawTransitionOn(canvas, xActuantionStep);
				if (!result) {
					transitionAnimationHandler = null;
					transitionFinished();
				}
			}

			// The result depends only on the background, not on whether any animation drew.
			draw = backgroundImage != null;

		}

		return draw;
	}

	/**
	 * @param canvas
	 * @param xActuantionStep
	 * @synchronized here to lock mShapeDrawers, which is also changed by @method putAnimationForSoundID and @method
	 *               cleanShapes
	 */
	private synchronized void drawShapes(Canvas canvas, float xActuantionStep) {
		ArrayList<Integer> removeMe = null;

		for (Iterator<Integer> iterator = mShapeDrawers.keySet().iterator(); iterator.hasNext();) {
			Integer key = iterator.next();
			AnimationHandler animHandler = mShapeDrawers.get(key);

			animHandler.drawAnimationOn(canvas, xActuantionStep, 0, 0);

			if (!animHandler.isAnimating()) {
				if (removeMe == null) {
					removeMe = new ArrayList<Integer>();
				}
				removeMe.add(key);
			}
		}

		// Finished keys are removed after the loop, because removing from the map while iterating
		// its key set would throw ConcurrentModificationException.
		if (removeMe != null) {
			for (Iterator<Integer> iterator = removeMe.iterator(); iterator.hasNext();) {
				Integer key = iterator.next();
				mShapeDrawers.remove(key);
			}
		}
	}

	/**
	 * First pass calls every handler with true, second with false, holding back the selected
	 * shape's handler so its false-pass drawing lands above all others.
	 */
	private synchronized void drawPuzzles(Canvas canvas, float xActuantionStep) {
		for (PuzzleAnimationHandler handler : mPuzzleDrawers) {
			handler.drawAnimationOn(canvas, xActuantionStep, true);
		}

		PuzzleAnimationHandler selectedHandler = null;

		for (PuzzleAnimationHandler handler : mPuzzleDrawers) {
			if (selectedShape == handler.getShapeState()) {
				selectedHandler = handler;
			} else {
				handler.drawAnimationOn(canvas, xActuantionStep, false);
			}
		}

		if (selectedHandler != null) {
			selectedHandler.drawAnimationOn(canvas, xActuantionStep, false);
		}
	}

	private void drawForCurl(Canvas canvas) {
		boolean haveAnimation = (animationHandler != null);

		canvas.drawBitmap(backgroundImage, 0, 0, null);

		if (haveAnimation) {
			animationHandler.drawAnimationOn(canvas, 0, 0, 0);
		}
	}

	/**
	 * Returns false when there is neither an answer animation nor a shape, or when the x
	 * coordinate lies outside the view width; y is not checked.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		boolean handled = true;

		if (shouldReceiveTouch()) {
			final boolean isTouchDownEvent = event.getAction() == MotionEvent.ACTION_DOWN;
			final boolean isTouchUpEvent = event.getAction() == MotionEvent.ACTION_UP;

			if (isTouchDownEvent) {
				currentTouchState = TouchState.IDLE;
			}

			// UP never counts as an answer; it only ends a puzzle drag.
			if (isTouchUpEvent) {
				currentTouchState = TouchState.IDLE;
				// bubbling event (touch end) only in puzzle mode
				if (mShapes != null && mAction.isPuzzleMode()) {
					processShapeMotionEvent(event);
				}
			} else {

				if (polygon == null) {
					throw new IllegalStateException("Plolygon not ready in GameGraphicsState");
				}

				// DOWN, MOVE and other non-UP events during the answer animation land here. With
				// sendAnimTouch true the first is forwarded and the flag turns false, so the next
				// is dropped.
				if (animationHandler != null
						&& (animationHandler.isAnimating() || currentTouchState == TouchState.RIGHT_ANSWER_START || currentTouchState == TouchState.RIGHT_ANSWER_ANIMATION)) {

					currentTouchState = TouchState.RIGHT_ANSWER_ANIMATION;
					if (sendAnimTouch) {
						playGameView.tapWhileAnimating(new Point(-1, event.getX(), event.getY()));
					}
					sendAnimTouch = sendAnimTouch ? false : true;
					handled = true;
				} else {
					boolean horizontalBorders = false;

					int mX = Math.round(event.getX());
					int mY = Math.round(event.getY());
					// check if in animations borders
					horizontalBorders = (mX >= 0) && (mX <= playGameView.getWidth());

					if (horizontalBorders) {

						// The point is stored before rightAnswer so onAnimationStart can report
						// it.
						if (polygon != null && polygon.contains(mX, mY)) {
							lastRightAnswerPoint = new Point(-1, event.getX(), event.getY());
							if (rightAnswer()) {
								handled = true;
								return handled;
							} else {
								// rightAnswer refused because the state was not IDLE, so the touch
								// falls through to shapes or to a wrong answer.
								lastRightAnswerPoint = null;
							}
						}

						// With shapes present a miss is never a wrong answer; it goes to shape
						// handling.
						if (mShapes != null) {
							processShapeMotionEvent(event);
						} else {
							wrongAnswer(event);
						}
					} else {
						handled = false;
					}
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	private void processShapeMotionEvent(MotionEvent event) {
		if (mAction.isPuzzleMode()) {
			processPuzzleShapeMotionEvent(event);
		} else {
			processAudioShapeMotionEvent(event);
		}
	}

	/**
	 * Handles only DOWN, except in sound fun mode where MOVE also plays shapes as the finger
	 * slides. The loop stops at the first hit shape whose sound ID has no running highlight; in
	 * fun mode a shape still animating is skipped and the next hit shape tried.
	 */
	private void processAudioShapeMotionEvent(MotionEvent event) {
		if (playGameView.shouldProcessEvent()) {

			boolean isTouchEvent = (event.getAction() == MotionEvent.ACTION_DOWN);
			int mX = (int) event.getX();
			int mY = (int) event.getY();

			ShapeState shapeState = null;
			Float lastDuration = null;

			// Outside fun mode cleanShapes empties the map before the check below, so a hit shape
			// always plays.
			boolean shouldProcessTap = isTouchEvent || mAction.isSoundFunMode();

			if (shouldProcessTap) {
				for (ShapeState state : mShapes) {
					Integer soundID = state.getSound1ID();

					if (state.backgroundContainsPoint(mX, mY)) {
					
						if (!mAction.isSoundFunMode()) {
							cleanShapes();
						}

						// one animation handler per soundID
						if (mShapeDrawers.get(soundID) == null) {
							// A returned 2500 gives a 2.5 s highlight; null gives 1.0 s.
							Integer durationInt = state.playSound1(soundPool);
							// Duration here in seconds, or 1.0f if no valid answer
							Float duration = durationInt != null ? ((float) durationInt) / 1000.0f : 1.0f;
							shapeState = state;
							lastDuration = duration;

							SoundboardAnimationHandler anim = new SoundboardAnimationHandler(state.getShapeBitmap(),
									state.getTopLeftPoint(), goodQuality, duration);
							anim.startAnimation();
							putAnimationForSoundID(anim, soundID);
							break;
						}
					}

				}

				// Called even when no shape was hit, with null state and duration.
				shapeTapped(shapeState, lastDuration);
			}
		}
	}

	/**
	 * Coordinates are divided by pathScale to compare with shape points in path space.
	 */
	private void processPuzzleShapeMotionEvent(MotionEvent event) {
		int mX = (int) event.getX();
		int mY = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				selectedShape = null;
				for (ShapeState state : mShapes) {
					boolean cont = state.containsPoint(mX, mY, pathScale);
					if (cont) {
						selectedShape = state;
						break;
					}
				}

				if (selectedShape != null) {
					selectedShape.playSound1(soundPool);
					selectedShape.setTouchDownPoint(mX / pathScale, mY / pathScale);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (selectedShape != null) {
					selectedShape.touchMove(mX / pathScale, mY / pathScale);
				}
				break;
			// Covers UP and any other non-DOWN, non-MOVE action that reaches here, such as CANCEL.
			default:
				handlePuzzleEndTouch(mX, mY);
				break;
		}
	}

	/**
	 * selectedShape is not cleared here; the next DOWN resets it.
	 */
	private void handlePuzzleEndTouch(final int x, final int y) {
		if (selectedShape != null) {
			final boolean result = selectedShape.endTouch(!mAction.isFunMode(), playGameView.getContext());

			// On a true result, the puzzle counts as complete only when every shape reports
			// isAnswered.
			if (result) {
				boolean isCompleted = true;
				for (ShapeState shape : mShapes) {
					if (!shape.isAnswered()) {
						isCompleted = false;
						break;
					}
				}

				if (isCompleted) {
					if (resultHandler != null) {
						resultHandler.fadeOut();
					}

					for (PuzzleAnimationHandler handler : mPuzzleDrawers) {
						handler.fadeOut();
					}

					// The worker waits 1.5 s while the fades play, then renders the frame;
					// onPostExecute runs on the UI thread and sets a zoom of that frame as the
					// answer animator, whose end reports puzzleCompleted.
					new AsyncTask<Void, Void, Bitmap>() {

						@Override
						protected Bitmap doInBackground(Void... params) {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return playGameView.renderCurrentFrame();
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							animationHandler = new ScaleAnimationHandler(result, null, new Point(),
									new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(Animation arg0) {
										}

										@Override
										public void onAnimationRepeat(Animation arg0) {
										}

										@Override
										public void onAnimationEnd(Animation arg0) {
											playGameView.puzzleCompleted(new Point(-1, x, y));
										}
									}, goodQuality);
							animationHandler.startAnimation();
						}
					}.execute();

					// puzzleReleased with completed true is sent at once, before the delayed zoom
					// and puzzleCompleted.
					playGameView.puzzleReleased(result, new Point(-1, x, y), true);
				} else {
					playGameView.puzzleReleased(result, new Point(-1, x, y), false);
				}
			} else {
				playGameView.puzzleReleased(result, new Point(-1, x, y), false);
			}
		}
	}

	private void shapeTapped(ShapeState state, Float duration) {
		playGameView.shapeTapped(state, duration);
	}

	private void wrongAnswer(MotionEvent event) {
		boolean userTapedPerson = false;

		// Sounds play only on a wrong tap while both touch and help are idle. A later MOVE in the
		// same gesture finds WRONG_ANSWER and is forwarded on every other call with playSounds
		// false.
		userTapedPerson = currentTouchState == TouchState.IDLE && currentHelpAnimationStatus == HelpAnimationStatus.IDLE;

		if (userTapedPerson) {
			playGameView.wrongAnswer(new Point(-1, event.getX(), event.getY()), userTapedPerson);
		} else {
			if (sendAnimTouch) {
				playGameView.wrongAnswer(new Point(-1, event.getX(), event.getY()), userTapedPerson);
			}
			sendAnimTouch = sendAnimTouch ? false : true;
		}
		currentTouchState = TouchState.WRONG_ANSWER;
	}

	/**
	 * Position of the hit that started the answer animation; null after a refused right answer.
	 */
	Point lastRightAnswerPoint;

	/**
	 * Accepts only from IDLE: cancels help, starts the answer animator, fades the score.
	 */
	private boolean rightAnswer() {
		boolean result = false;
		if (currentTouchState == TouchState.IDLE) {

			currentHelpAnimationStatus = HelpAnimationStatus.IDLE;
			if (helpAnimationHandler != null) {
				helpAnimationHandler.reset();
			}
			currentTouchState = TouchState.RIGHT_ANSWER_START;

			animationHandler.startAnimation();

			if (resultHandler != null) {
				resultHandler.fadeOut();
			}

			// Darkens the background bitmap itself with black at alpha 50 of 255, about 20%; this
			// persists until the background is replaced, and Canvas(Bitmap) requires a mutable
			// bitmap.
			Canvas tempcanvas = new Canvas(backgroundImage);
			tempcanvas.drawARGB(50, 0, 0, 0);
			tempcanvas.setBitmap(backgroundImage);
			result = true;
		}
		return result;
	}

	/**
	 * Returns true only when help is idle, a help handler exists and the answer animator is not
	 * running.
	 */
	public boolean startHelpAnimation() {

		if (currentHelpAnimationStatus != HelpAnimationStatus.IDLE)
			Log.e("Help Canceled", "startHelpAnimation not IDLE " + currentHelpAnimationStatus);
		else if (helpAnimationHandler == null || animationHandler.isAnimating())
			Log.e("Help Canceled", "animationHandler isAnimating ");
		else {
			currentHelpAnimationStatus = HelpAnimationStatus.HELP_STARTING;
			Log.e("Help", "startHelpAnimation");
			helpAnimationHandler.startIncomingHelpAnimation();
			return true;
		}

		return false;
	}

	public void finishHelpAnimation() {

		if (currentHelpAnimationStatus != HelpAnimationStatus.HELP_FINSHING) {
			// A finish asked for while the incoming animation still plays is deferred;
			// onAnimationEnd sees FINISH_PENDING and calls this again.
			if (currentHelpAnimationStatus == HelpAnimationStatus.HELP_STARTING) {
				currentHelpAnimationStatus = HelpAnimationStatus.HELP_FINISH_PENDING;
			} else if (currentHelpAnimationStatus != HelpAnimationStatus.HELP_WAITING
					&& currentHelpAnimationStatus != HelpAnimationStatus.HELP_FINISH_PENDING) {
				String message = "finishHelpAnimation callsed while not waiting for finish. Current state: "
						+ currentHelpAnimationStatus.toString();
				Log.e("Help", message);
			} else {
				currentHelpAnimationStatus = HelpAnimationStatus.HELP_FINSHING;
				Log.e("Help", "finishHelpAnimation");
				helpAnimationHandler.startOutcomingHelpAnimation();
			}
		}
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		// The same callbacks receive help animation starts, so the right answer is reported only
		// while help is idle.
		if (HelpAnimationStatus.IDLE == currentHelpAnimationStatus) {
			playGameView.rightAnswer(lastRightAnswerPoint);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		Log.e("Animation", "onAnimationEnd currentHelpAnimationStatus = " + currentHelpAnimationStatus);
		if (HelpAnimationStatus.IDLE == currentHelpAnimationStatus) {
			currentTouchState = TouchState.IDLE;
			playGameView.rightAnswerAnimationFinished();
		} else {
			// FINSHING falls to the default case, which ends the help cycle at IDLE.
			switch (currentHelpAnimationStatus) {
				case HELP_FINISH_PENDING:
					finishHelpAnimation();
					break;
				case HELP_STARTING:
					currentHelpAnimationStatus = HelpAnimationStatus.HELP_WAITING;
					break;
				case IDLE:
					break;
				default:
					Log.e("Animation", "HelpAnimationStatus.IDLE from currentHelpAnimationStatus = "
							+ currentHelpAnimationStatus);
					currentHelpAnimationStatus = HelpAnimationStatus.IDLE;
					break;
			}
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void setResult(int result, boolean animated) {
		if (resultHandler != null) {
			resultHandler.setResult(result, animated);
		}
	}

	public int getRightOffset() {
		return 0;
	}

	/**
	 * Rect.intersect sets bannerFrame to the overlap, so the caller's Rect changes. bannerSquare
	 * is then the overlap area and the union equals answerFrame. Answer 100x100 with 40x100
	 * covered gives uncovered 6000; 6000 / 0.7 ≈ 8571 < 10000, so it counts as under the banner,
	 * which happens once more than 30% is covered.
	 */
	public boolean getIsCurrentQuestionUnderBanner(Rect bannerFrame) {
		isCurrentQuestionUnderBanner = false;
		Rect answerFrame = new Rect(topLeftPoint.getIntX(), topLeftPoint.getIntY(), bottomRightPoint.getIntX(),
				bottomRightPoint.getIntY());
		boolean intersect = bannerFrame.intersect(answerFrame);
		if (intersect) {
			int answerSquare = (answerFrame.right - answerFrame.left) * (answerFrame.bottom - answerFrame.top);
			int bannerSquare = (bannerFrame.right - bannerFrame.left) * (bannerFrame.bottom - bannerFrame.top);
			answerFrame.union(bannerFrame);
			int unionSquare = (answerFrame.right - answerFrame.left) * (answerFrame.bottom - answerFrame.top);

			unionSquare -= bannerSquare;
			float percents = (float) unionSquare / answerSquare;
			isCurrentQuestionUnderBanner = (unionSquare / 0.7f < answerSquare) ? true : false;
			Log.d("GameGraphicsState", "GameGraphicsState " + answerFrame + (100.f - percents * 100) + "% covered by"
					+ bannerFrame);
		} else {
			Log.d("GameGraphicsState", "GameGraphicsState " + answerFrame + "not covered by" + bannerFrame);
		}
		return isCurrentQuestionUnderBanner;
	}

	/**
	 * Touches are handled when an answer animation exists or at least one shape is present.
	 */
	private boolean shouldReceiveTouch() {
		return haveAnswerAnimation || (mShapes != null && mShapes.size() > 0);
	}

	/**
	 * Replaces all highlights with 1 s animations on every non-puzzle shape, without playing
	 * sounds.
	 */
	public void highlightAllShapes() {
		if (mShapes != null && !mAction.isPuzzleMode()) {
			cleanShapes();
			for (ShapeState state : mShapes) {

				SoundboardAnimationHandler anim = new SoundboardAnimationHandler(state.getShapeBitmap(),
						state.getTopLeftPoint(), goodQuality, 1f);
				anim.startAnimation();
				Integer soundID = state.getSound1ID();
				putAnimationForSoundID(anim, soundID);
			}
		}
	}

	/**
	 * @param animation
	 * @param soundID
	 * @synchronized keeps one animation handler per sound id; mShapeDrawers is shared with the drawing code
	 */
	private synchronized void putAnimationForSoundID(SoundboardAnimationHandler animation, Integer soundID) {
		// A put for an existing sound ID replaces its running handler.
		mShapeDrawers.put(soundID, animation);
	}
}
