/*
 * Holds the drawing state of a shape editor canvas: it turns finger strokes into an outline, lets
 * the user confirm that outline as a new shape, and draws existing shapes with their buttons over
 * a darkened copy of a background image. Touches go first to the buttons, then to shape selection
 * or dragging, and only if neither consumes them to the free-hand stroke. That stroke's points are
 * kept unscaled in pointsToAdd and replayed into a Path by updatePath. A stroke of more than ten
 * points becomes a candidate shape that is clipped against overlapping shapes and gets an add
 * button; tapping it hands the points to the current action. Observers are notified when the
 * outline changes and, with a shape state as argument, when a shape should be edited. Several
 * steps read the offscreen bitmap that the first draw call creates.
 */
package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * Extends Observable so the hosting view can react to outline changes and edit requests; every
 * notification here is preceded by setChanged, without which Observable would not notify anyone.
 */
public class CreatorGraphicsState extends Observable{
	
	/**
	 * Finger picture drawn at the tip of the demo circle; loaded each time a demo starts.
	 */
	private Bitmap fingerBmp;
	/**
	 * Current finger position during the demo, already raised by the finger bitmap height; null
	 * outside the demo, which isAnimating relies on.
	 */
	private volatile Point animatedPoint;
	/**
	 * Precomputed points of the demo circle, consumed one per timer tick; null when no demo runs.
	 */
	private volatile List<Point> animatedPoints; 
	
	/**
	 * Non-null while a demo is scheduled; startAnimation(int, int) does nothing while it is set.
	 */
	private Handler animationTimer;
	/**
	 * Screen-space outline of the stroke being drawn, extended incrementally by updatePath.
	 */
	private Path path = new Path();

    /**
     * Index of the next demo point; a float so cancelAnimation can push it past the end of the
     * list.
     */
    private volatile float counter = 0.0f;
	/**
	 * The part of the demo circle traced so far.
	 */
	private volatile Path animationPath;
	/**
	 * Busy flag set while drawAnimation reads the demo fields; the timer runnable spins on it
	 * before changing them.
	 */
	private volatile boolean animationLock = false;
	/**
	 * Factor between stored point coordinates and screen pixels: touch positions are divided by it
	 * and stored points are multiplied by it when drawn. With 2, a touch at (200, 100) is stored
	 * as (100, 50).
	 */
	private float pathScale = 1.0f;
    /**
     * Passed through, together with pathScale, to the GraphicsHelper image cut-outs.
     */
    private float imageScale = 1.0f;

	/**
	 * Offscreen layer the size of the canvas, created on the first draw; it holds the shadow with
	 * the stroke area cut out.
	 */
	public Bitmap image = null;
	Canvas canvasDe = null;
	/**
	 * Given CLEAR transfer mode in the constructor, so drawing the outline with it erases that
	 * area of the shadow layer and lets the background show through.
	 */
	Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Dashed stroke for the outline; fgShadowPaintSel is drawn first, beneath it, with the same
	 * dash pattern and phase so the dashes line up.
	 */
	Paint fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	Paint fgShadowPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Bitmap backgroundImage;
	/**
	 * Translucent black that fills the offscreen layer at the start of each frame.
	 */
	private int shadowColor = Color.argb(100, 0, 0, 0);
    /**
     * Index of the first point in pointsToAdd not yet added to path; reset to 0 whenever the path
     * is rebuilt from scratch.
     */
    private int cursor = 0;
    /**
     * Current stroke in unscaled coordinates: one MOVE_TO, then LINE_TOs, then a CLOSE on
     * touch-up.
     */
    private List<Point> pointsToAdd = Collections.synchronizedList(new ArrayList<Point>());
    private boolean isReady = false;
    /**
     * Action whose shapes are shown; set by processShapesFrom and consulted for puzzle or
     * soundboard behaviour.
     */
    private MutableActivityType mAction = null;

    float pxOffset = 6.f;
    /**
     * Shape states hit-tested in list order; the first match wins.
     */
    private List<MutableShapeState> mShapes = new ArrayList<>();
    /**
     * Shape held since ACTION_DOWN, or null.
     */
    private MutableShapeState selectedShape = null;
    /**
     * Candidate shape built from a finished stroke while its add button is shown; null when there
     * is none.
     */
    private MutableShapeState addPuzzleShape = null;
    /**
     * First shape whose background the current stroke crossed; crossing a second, different one
     * discards the stroke.
     */
    private MutableShapeState intersectedShape = null;
    /**
     * One pair per shape: the shape drawer and its edit or done button.
     */
    private ArrayList <Pair<PuzzleAnimationHandler, ButtonAnimationHandler>> mShapeDrawers = new ArrayList<>();
    /**
     * Add button of the candidate shape; null when no candidate is shown.
     */
    private ButtonAnimationHandler mAddButtonDrawer;
    
    private Context context;
	public CreatorGraphicsState(Context context) {
		this.context = context;
		
		paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
		fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));
		
		fgPaintSel.setStyle(Paint.Style.STROKE);
		fgShadowPaintSel.setStyle(Paint.Style.STROKE);
		
		float dashGap = context.getResources().getDimension(R.dimen.dash_gap);
		float dashLength = context.getResources().getDimension(R.dimen.dash_length);
		float dashWidth = context.getResources().getDimension(R.dimen.dash_width_thik);
		float dashWidthShadow = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

        // Computed while pathScale still holds its initial 1, which gives 4.
        pxOffset = (int)(pathScale * 4);

		fgPaintSel.setPathEffect(new DashPathEffect(new float [] {dashLength, dashGap},0));
		fgShadowPaintSel.setPathEffect(new DashPathEffect(new float [] {dashLength, dashGap},0));
		fgPaintSel.setStrokeWidth(dashWidth);
		fgShadowPaintSel.setStrokeWidth(dashWidthShadow);
		
		path.setFillType(Path.FillType.WINDING);
	}

    /**
     * Rebuilds the drawer pair of a shape after its data changed, which also re-picks its done or
     * edit icon. The old pair is removed by identity and the new one appended, so that shape is
     * drawn after all others. The rebuilt drawer is always the soundboard kind.
     */
    public void shapeChanged(Shape aShape) {
        Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer = getHandlerForShape(aShape);
        mShapeDrawers.remove(shapeDrawer);
        MutableShapeState state = getShapeStateForShape(aShape);
        addSoundboardAnimation(mAction, state);
    }

    /**
     * Linear search by reference identity; returns null if the shape is not in mShapes.
     */
    private MutableShapeState getShapeStateForShape(Shape aShape) {
        MutableShapeState answer = null;
        for (MutableShapeState s : mShapes) {
            if (s.getShape() == aShape) {
                answer = s;
                break;
            }
        }
        return answer;
    }

    /**
     * Replaces all displayed shapes with those of the given action, clearing selection, drawers
     * and the add button first. For each shape it builds hit regions and a polygon at the current
     * pathScale, then a puzzle or soundboard drawer depending on the action mode.
     */
    public void processShapesFrom(MutableActivityType action, boolean animate) {
        mAction = action;
        mShapeDrawers.clear();
        mShapes.clear();
        mAddButtonDrawer = null;
        selectedShape = null;
        intersectedShape = null;
        if (action != null) {
            if (action.getShapes() != null) {
                for (Shape shape : action.getShapes()) {
                    MutableShapeState state = new MutableShapeState(shape);

                    state.generateRegionsWithScale(pathScale);

                    Polygon poly = GraphicsHelper.createPolygonFrom(state.getPoints(), state
                            .getTopLeftPoint(), state.getBottomRightPoint(), pathScale);
                    state.setPolygon(poly);

                    // Puzzle pieces start untransformed here; only shapes added later through
                    // addShape play the turn-back animation.
                    if (action.isPuzzleMode()) {
                        addPuzzleAnimation(action, state, false);
                    } else {
                        addSoundboardAnimation(action, state);
                    }
                    mShapes.add(state);
                    if (animate) {
                        //Start animation
                        int delay = (int) ((Math.random() * 900) + 300); //Up to 1.2 sec
                        // The random delay lies between 300 and just under 1200 ms, so shapes
                        // start their help animations at different times.
                        state.startHelpAnimation(context, delay);
                    }
                }
                // Both lists are reversed, so loops over them now visit the action's shapes from
                // last to first.
                Collections.reverse(mShapeDrawers);
                Collections.reverse(mShapes);

                // An action with an empty shape list starts the demo finger circle; a null list
                // does not.
                if (mShapes.isEmpty()) {
                    startAnimation();
                }
            }
        }
    }

    /**
     * Cuts the spot and shape images for a puzzle piece from the background and pairs a drawer
     * with a done button. With animate true the piece plays its turn-back animation, otherwise its
     * transform is reset.
     */
    private void addPuzzleAnimation(MutableActivityType action, MutableShapeState state,
            boolean animate) {
        Pair<Bitmap, Bitmap> images = GraphicsHelper.puzzleCreatorImagesFrom(backgroundImage, state
                .getPoints(), state.getTopLeftPoint(), state.getBottomRightPoint(), pathScale,
                imageScale, context);

        state.setShapeSpotBitmap(images.first);
        state.setShapeBitmap(images.second);

        PuzzleAnimationHandler puzzleAnimationDrawer = new PuzzleAnimationHandler(state, true,
                pathScale);

        if (animate) {
            state.startTurnBackAnimation(context);
        } else {
            state.resetTransform();
        }

        ButtonAnimationHandler buttonDrawer = addEditButton(state, R.drawable.shape_view_done);
        mShapeDrawers.add(new Pair<PuzzleAnimationHandler, ButtonAnimationHandler>(
                puzzleAnimationDrawer, buttonDrawer));
    }

    /**
     * Cuts the shape image from the background and pairs a drawer with a button whose icon is done
     * for a shape completed for the soundboard and edit otherwise.
     */
    private void addSoundboardAnimation(MutableActivityType action, MutableShapeState state) {

        Bitmap img = GraphicsHelper.soundboardCreatorImagesFrom(backgroundImage, state.getPoints(),
                state.getTopLeftPoint(), state.getBottomRightPoint(), pathScale, imageScale,
                context);

        state.setShapeBitmap(img);

        PuzzleAnimationHandler puzzleAnimationDrawer = new PuzzleAnimationHandler(state, true,
                pathScale);

        ButtonAnimationHandler buttonDrawer = addEditButton(state, state.getShape()
                .isCompletedForSoundboard() ? R.drawable.shape_view_done
                : R.drawable.shape_view_edit);
        mShapeDrawers.add(new Pair<PuzzleAnimationHandler, ButtonAnimationHandler>(
                puzzleAnimationDrawer, buttonDrawer));
    }

    /**
     * Overload used for shapes added by the user, which always animate.
     */
    private void addPuzzleAnimation(MutableActivityType action, MutableShapeState state) {
        addPuzzleAnimation(action, state, true);
    }
	
	/**
	 * Renders one frame; the first call creates the offscreen layer from the canvas size. Outside
	 * the demo the layer is filled with the shadow color and the stroke area is cleared from it,
	 * then the layer, the shapes, the dashed outline (shadow beneath line) and the add button are
	 * drawn. Always returns true.
	 */
	public boolean draw(Canvas canvas, float elapsed)
	{
		if(!isReady)
			prepareWithCanvas(canvas);
		
		if(isAnimating())
			drawAnimation(canvas);
		else
		{
			image.eraseColor(shadowColor);
			canvasDe.drawPath(path, paintBM);
			canvas.drawBitmap(image, 0, 0, null);
            // Shapes are drawn after the shadow layer, so they are not darkened by it.
            drawShapes(canvas, elapsed);
            canvas.drawPath(path, fgShadowPaintSel);
			canvas.drawPath(path, fgPaintSel);

            if (mAddButtonDrawer != null) {
                mAddButtonDrawer.drawAnimationOn(canvas, elapsed, 0, 0);
            }
		}
		
		return true;
	}

    /**
     * Draws every shape's first layer (flag true), then the second layers with buttons, and
     * finally the selected shape and its button so they end on top. Buttons drawn after all shapes
     * cannot be covered by a later shape.
     */
    private void drawShapes(Canvas canvas, float elapsed) {
        if (!mShapeDrawers.isEmpty()) {
            for (Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer : mShapeDrawers) {
                PuzzleAnimationHandler handler = shapeDrawer.first;
                handler.drawAnimationOn(canvas, elapsed, true);
            }

            //If puzzle mode draw button next to the shape otherwise draw all buttons together
            boolean drawButtonWithShape = mAction.isPuzzleMode();

            Pair<PuzzleAnimationHandler, ButtonAnimationHandler> selected = null;
            for (Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer : mShapeDrawers) {
                PuzzleAnimationHandler handler = shapeDrawer.first;
                if (selectedShape == handler.getShapeState()) {
                    selected = shapeDrawer;
                } else {
                    handler.drawAnimationOn(canvas, elapsed, false);
                    if (drawButtonWithShape) {
                        shapeDrawer.second.drawAnimationOn(canvas, elapsed, 0, 0);
                    }
                }
            }

            if (!drawButtonWithShape) {
                for (Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer : mShapeDrawers) {
                    PuzzleAnimationHandler handler = shapeDrawer.first;
                    if (selectedShape != handler.getShapeState()) {
                        shapeDrawer.second.drawAnimationOn(canvas, elapsed, 0, 0);
                    }
                }
            }

            if (selected != null) {
                selected.first.drawAnimationOn(canvas, elapsed, false);
                selected.second.drawAnimationOn(canvas, elapsed, 0, 0);
            }
        }

    }

    /**
     * Handles touches that belong to existing shapes or to the candidate; returns true when the
     * event is consumed, in which case onTouchEvent does not extend the stroke. Shape hit tests
     * take pathScale, while touchedShapeBackground gets raw pixels.
     */
    private boolean processPuzzleShapeMotionEvent(MotionEvent aEvent) {
        boolean answer = false;

        if(mAction == null)
            return false;

        int x = (int) aEvent.getX();
        int y = (int) aEvent.getY();


        float realScale = pathScale;
        switch (aEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always starts with no selection.
                selectedShape = null;
                // Touching inside the candidate selects it and replays the add button animation
                // instead of starting a new stroke.
                if (addPuzzleShape != null &&
                        addPuzzleShape.containsPoint(x, y, realScale)) {
                    selectedShape = addPuzzleShape;
                    answer = true;
                    if (mAddButtonDrawer != null) {
                        mAddButtonDrawer.reset();
                        mAddButtonDrawer.startAnimation();
                    }
                    break;
                }
                for (MutableShapeState shape : mShapes) {
                    if (shape.containsPoint(x, y, realScale)) {
                        selectedShape = shape;
                        break;
                    }
                }
                // Soundboard shapes are not dragged; a touch on one only replays its button
                // animation.
                if (!mAction.isPuzzleMode()) {
                    if (selectedShape != null) {

                        Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer = getSelectedHandler();
                        if (shapeDrawer != null) {
                            shapeDrawer.second.reset();
                            shapeDrawer.second.startAnimation();
                        }
                        answer = true;
                    }
                } else {
                    if (selectedShape != null) {
                        // Stored unscaled to match the shape's point coordinates; with pathScale 2
                        // a touch at (300, 120) is recorded as (150, 60).
                        selectedShape.setTouchDownPoint(x/realScale, y/realScale);
                        answer = true;
                    } else {
                        // A touch on a shape's background area is still consumed, so no stroke
                        // starts on top of it.
                        MutableShapeState underTouchShape = touchedShapeBackground(x, y);
                        if (underTouchShape != null) {
                            answer = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While the candidate is held, moves are swallowed so the stroke is neither
                // extended nor dragged.
                if (addPuzzleShape != null && addPuzzleShape == selectedShape) {
                    answer = true;
                    break;
                } else {
                    // While a stroke is in progress, crossing the backgrounds of two different
                    // shapes discards it.
                    if (pointsToAdd.size() > 0) {
                        MutableShapeState newShape = touchedShapeBackground(x, y);
                        if (newShape != null) {
                            if (intersectedShape == null) {
                                intersectedShape = newShape;
                            } else if (intersectedShape != newShape) {
                                cleanShape();
                                answer = true;
                                break;
                            }
                        }
                    }
                }
                // Soundboard mode consumes moves only while a shape is held; puzzle mode drags the
                // held shape in unscaled coordinates.
                if (!mAction.isPuzzleMode()) {
                    answer = selectedShape != null;
                } else {
                    if (selectedShape != null) {
                        selectedShape.touchMove(x / realScale, y / realScale);
                        answer = true;
                    }
                }
                break;
            // Up, cancel and any other action end the touch: a held puzzle shape is released and
            // the selection cleared.
            default:
                if (selectedShape != null) {
                    if (mAction.isPuzzleMode()) {
                        selectedShape.endTouch(false, null);
                    }
                    selectedShape = null;
                    answer = true;
                }
                break;
        }

        return answer;
    }

    /**
     * Requires selectedShape to be non-null.
     */
    private Pair<PuzzleAnimationHandler, ButtonAnimationHandler> getSelectedHandler() {
        return getHandlerForShape(selectedShape.getShape());
    }

    /**
     * Finds the drawer pair whose shape state wraps this shape, compared by identity; null if
     * none.
     */
    private Pair<PuzzleAnimationHandler, ButtonAnimationHandler> getHandlerForShape(Shape shape) {
        Pair<PuzzleAnimationHandler, ButtonAnimationHandler> answer = null;
        for (Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer : mShapeDrawers) {
            PuzzleAnimationHandler handler = shapeDrawer.first;
            if (shape == handler.getShapeState().getShape()) {
                answer = shapeDrawer;
                break;
            }
        }
        return answer;
    }

    /**
     * Returns the first shape in mShapes whose background contains the raw pixel point, or null.
     */
    public MutableShapeState touchedShapeBackground(int x, int y) {
        MutableShapeState answer = null;
        for (MutableShapeState shape : mShapes) {
            if (shape.backgroundContainsPoint(x, y)) {
                answer = shape;
                break;
            }
        }
        return answer;
    }

    /**
     * Draws a demo frame: the full shadow with no cut-out, the shapes with elapsed 0, the traced
     * part of the circle and the finger. It is synchronized on this like cleanAnimation and sets
     * animationLock, so the timer runnable, which spins on that flag, waits until the frame is
     * done.
     */
    private void drawAnimation(Canvas canvas) {
		synchronized (this) {
		while(animationLock == true){};
		animationLock = true;
		try {
		
		image.eraseColor(shadowColor);
		canvas.drawBitmap(image, 0, 0, null);

        if (isAnimating()) {
            drawShapes(canvas, 0);
            canvas.drawPath(animationPath, fgShadowPaintSel);
            if (isAnimating()) {
                canvas.drawPath(animationPath, fgPaintSel);

                if (mAddButtonDrawer != null) {
                    mAddButtonDrawer.drawAnimationOn(canvas, 0, 0, 0);
                }
                // Because animatedPoint already has the finger height subtracted, the bitmap's
                // bottom-left corner sits on the current circle point.
                canvas.drawBitmap(fingerBmp, animatedPoint.getX(), animatedPoint.getY(), null);

            }
        }
		} finally {
			animationLock = false;
		}
		}
	}
	
	/**
	 * Runs once: the layer is not recreated if the canvas size changes later.
	 */
	private void prepareWithCanvas(Canvas canvas)
	{
		isReady = true;
		image = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), GraphicsHelper.imageBitmapConfig());
		canvasDe = new Canvas(image);
	}
	 
	/**
	 * Entry point for touches, in priority order: buttons, then shape interaction, then the
	 * free-hand stroke. A button tap clears the stroke, stops the demo and returns false.
	 * Otherwise each event appends one point in unscaled coordinates and updatePath extends the
	 * outline.
	 */
	public boolean onTouchEvent(MotionEvent event) 
	{
		Log.e("onTouchEvent", event.getX() + " : " + event.getY());

		if (isButtonTapped(event)) {
			cleanShape();
			cancelAnimation();
			return false;
		} else if (processPuzzleShapeMotionEvent(event)) {
            return true;
        } else {
			long currentEventTime = System.currentTimeMillis();
			
			float x = event.getX();
			float y = event.getY();
			
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// A new stroke stops any demo, discards the previous stroke and its add button,
				// and begins with MOVE_TO.
				cancelAnimation();
				cursor = 0;
				pointsToAdd.clear();
                mAddButtonDrawer = null;
				pointsToAdd.add(new Point(Point.POINT_MOVE_TO, x/pathScale, y/pathScale));
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Moves with no stroke started, for example after the stroke was discarded
				// mid-gesture, are ignored until the next down.
				if(pointsToAdd.size() == 0)
					return false;
				
				pointsToAdd.add(new Point(Point.POINT_LINE_TO, x/pathScale, y/pathScale));
			}
			else
			{
				// Any action other than down or move closes the stroke before it is checked.
				pointsToAdd.add(new Point(Point.POINT_CLOSE,0,0));
				
				handleTouchUpEvent();
			}
			
			updatePath();
			
			long drawTime = System.currentTimeMillis() - currentEventTime;
			
			return true;
		}

	}

    /**
     * Only ACTION_DOWN can tap a button. The add button is checked first, then the shape buttons
     * in mShapeDrawers order; the first hit's listener runs and the rest are skipped.
     */
    private boolean isButtonTapped(MotionEvent event) {
        boolean answer = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            if (mAddButtonDrawer != null && mAddButtonDrawer.isPointInView(x, y)) {
                mAddButtonDrawer.getOnClickListener().onClick(mAddButtonDrawer);
                answer = true;
            } else {
                for (Pair<PuzzleAnimationHandler, ButtonAnimationHandler> shapeDrawer : mShapeDrawers) {
                    ButtonAnimationHandler buttonDrawer = shapeDrawer.second;
                    if (buttonDrawer.isPointInView(x, y)) {
                        buttonDrawer.getOnClickListener().onClick(buttonDrawer);
                        answer = true;
                        break;
                    }
                }
            }
        }
        return answer;
    }

    /**
     * A stroke of ten points or fewer, CLOSE included, is discarded; a longer one becomes a
     * candidate with an add button. Without an action the stroke is left as it is.
     */
    private void handleTouchUpEvent() {
        if(mAction != null) {
            if(!isShapeFilled()) {
                cleanShape();
            } else {
                addAddButton();
            }
        }
    }

    /**
     * Builds the candidate from a copy of the stroke, clips it against overlapping shapes and, if
     * it is still large enough, centers an add button on its top-right point. When the clipped
     * outline has too few points the whole stroke is discarded; when there is no top-right point
     * only the candidate is dropped.
     */
    private void addAddButton() {
        Shape shape = new MutableShape("", new ArrayList<Point>(pointsToAdd));
        addPuzzleShape = new MutableShapeState(shape);
        addPuzzleShape.generateRegionsWithScale(pathScale);
        Polygon poly = GraphicsHelper.createPolygonFrom(addPuzzleShape.getPoints(),
                addPuzzleShape.getTopLeftPoint(), addPuzzleShape.getBottomRightPoint(), pathScale);
        addPuzzleShape.setPolygon(poly);

        if (processShape()) {
            addPuzzleShape.setPolygon(poly);

            Bitmap addImage = ImageUtils.decodeResource(
                    context.getResources(), R.drawable.shape_view_add);
            Point p = addPuzzleShape.getTopRightPoint();
            if (p != null) {
                ButtonAnimationHandler.OnClickListener listener =
                        new ButtonAnimationHandler.OnClickListener() {
                    @Override
                    public void onClick(ButtonAnimationHandler handler) {
                        // Clears the field only if it still refers to this button, then commits
                        // the points as a shape.
                        if (mAddButtonDrawer == handler) {
                            mAddButtonDrawer = null;
                        }
                        addShape();
                    }
                };

                ButtonAnimationHandler buttonDrawer =
                        addButtonWithImage(addImage, p, listener, null);
                mAddButtonDrawer = buttonDrawer;
            } else {
                addPuzzleShape = null;
            }
        } else {
            addPuzzleShape = null;
            cleanShape();
        }
    }

    /**
     * Subtracts each overlapping existing shape from the candidate in turn, so later subtractions
     * work on the already clipped outline. The remaining region's boundary is resampled into a
     * MOVE_TO, LINE_TOs and a CLOSE that replace pointsToAdd, and the screen path and candidate
     * geometry are rebuilt from them. Returns the same test as isShapeFilled.
     */
    private boolean processShape() {
        for (ShapeState state : mShapes) {
            if (addPuzzleShape.intersectsWithShape(state)) {
                Region clip = new Region(0, 0, image.getWidth(), image.getHeight());
                Region intersectionRegion = new Region();
                // Both paths are built at scale 1, in the stored unscaled units.
                Path shapePath = GraphicsHelper.generatePathFrom(state.getPoints(), 0, 0, 1);

                intersectionRegion.setPath(shapePath, clip);

                Region newShapeRegion = new Region();
                Path p = GraphicsHelper.generatePathFrom(pointsToAdd, 0, 0, 1);
                newShapeRegion.setPath(p, clip);

                newShapeRegion.op(intersectionRegion, Region.Op.DIFFERENCE);
                // PathMeasure starts on the first contour of the boundary, so if the difference
                // splits the shape only that contour is sampled.
                Path path = newShapeRegion.getBoundaryPath();
                PathMeasure pathMeasure = new PathMeasure(path, true);
                ArrayList<Point> newPoints = new ArrayList<>();
                float length = pathMeasure.getLength();
                float distance = 0;
                // Sampling step: a boundary 250 long gives samples at 0, 20, ..., 240, that is 13
                // points plus CLOSE = 14, which passes the size check; one 180 long gives 9 plus
                // CLOSE = 10, which fails.
                float speed = 20;
                float[] aCoordinates = new float[2];
                while (distance < length) {
                    // get point from the path
                    pathMeasure.getPosTan(distance, aCoordinates, null);
                    int type = newPoints.isEmpty() ? Point.POINT_MOVE_TO : Point.POINT_LINE_TO;
                    newPoints.add(new Point(type, aCoordinates[0], aCoordinates[1]));
                    distance = distance + speed;
                }
                newPoints.add(new Point(Point.POINT_CLOSE,0,0));

                pointsToAdd = newPoints;
                addPuzzleShape.setPoints(pointsToAdd);
                // The path is reset and cursor zeroed so updatePath replays the whole new outline.
                path.reset();
                cursor = 0;
                updatePath();
                addPuzzleShape.generateRegionsWithScale(pathScale);
                addPuzzleShape.setPolygon(GraphicsHelper.createPolygonFrom(addPuzzleShape.getPoints(),
                        addPuzzleShape.getTopLeftPoint(), addPuzzleShape.getBottomRightPoint(), pathScale));
            }
        }

        return pointsToAdd.size() > 10;
    }

    /**
     * Picks a sign per axis from where the shape's bounding-box center lies relative to the image
     * center: 1 when the shape center is at or before it, -1 when past it. With a 1000 px wide
     * image and a box from 600 to 800, 500 - 700 < 0 gives scaleX = -1.
     */
    public void initTransformForShapeState(MutableShapeState state) {

        int w = image.getWidth();
        int h = image.getHeight();

        int centerX = w/2;
        int centerY = h/2;

        Point topLeft = state.getTopLeftPoint();
        Point bottomRight = state.getBottomRightPoint();

        int shapeCenterX = (topLeft.getIntX() + bottomRight.getIntX())/2;
        int shapeCenterY = (topLeft.getIntY() + bottomRight.getIntY())/2;

        int scaleX = centerX - shapeCenterX >= 0 ? 1 : -1;
        int scaleY = centerY - shapeCenterY >= 0 ? 1 : -1;

        state.getShape().initParsedTransform(scaleX, scaleY);
    }

    /**
     * Button at the shape's top-right point whose tap notifies observers with this shape state.
     */
    private ButtonAnimationHandler addEditButton(final MutableShapeState state, int aImageId) {
        Bitmap editImage = ImageUtils.decodeResource(context.getResources(), aImageId);
        ButtonAnimationHandler.OnClickListener listener = new ButtonAnimationHandler.OnClickListener() {
            @Override
            public void onClick(ButtonAnimationHandler handler) {
                editShape(state);
            }
        };
        ButtonAnimationHandler buttonDrawer = addButtonWithImage(editImage,
                state.getTopRightPoint(), listener, state);
        return buttonDrawer;
    }

    /**
     * Centers the image on aPoint: a point at (300, 40) with a 64 x 64 image gives a top-left of
     * (268, 8). The button starts its animation at once.
     */
    private ButtonAnimationHandler addButtonWithImage(Bitmap editImage, Point aPoint,
            ButtonAnimationHandler.OnClickListener listener, MutableShapeState state) {
        Point topLeft = new Point(-1, aPoint.getX() - editImage.getWidth()/2.0f,
                aPoint.getY() - editImage.getHeight()/2.0f);
        ButtonAnimationHandler buttonDrawer = new ButtonAnimationHandler(editImage, topLeft,
                listener, state, pathScale);

        buttonDrawer.startAnimation();

        return buttonDrawer;
    }

    /**
     * Commits the current stroke as a new shape of the action and sets up its geometry and drawer.
     * In soundboard mode the editor is requested right away only if every other shape already has
     * audio, which also holds when it is the only shape. In puzzle mode the shape gets its
     * transform signs and a drawer that plays the turn-back animation.
     */
    private void addShape() {
        if (mAction != null) {
            MutableShapeState state = mAction.addShapeFromPoints(pointsToAdd);

            state.generateRegionsWithScale(pathScale);

            Polygon poly = GraphicsHelper.createPolygonFrom(state.getPoints(), state
                    .getTopLeftPoint(), state.getBottomRightPoint(), pathScale);
            state.setPolygon(poly);
            mShapes.add(state);
            if (!mAction.isPuzzleMode()) {
                addSoundboardAnimation(mAction, state);
                boolean showEditShape = true;
                for (MutableShapeState s : mShapes) {
                    if (s != state) {
                        if (!s.hasAudio()) {
                            showEditShape = false;
                            break;
                        }
                    }
                }
                if (showEditShape) {
                    editShape(state);
                }
            } else {
                initTransformForShapeState(state);
                addPuzzleAnimation(mAction, state);
            }
        }
    }

    /**
     * Notifies observers with the shape state to edit; the other notifications here carry no
     * argument.
     */
    private void editShape(MutableShapeState aState) {
        setChanged();
        notifyObservers(aState);
    }

    /**
     * Appends the points from cursor onward to path, scaled to pixels, so repeated calls only add
     * what is new. A MOVE_TO resets the path, starting it over. QUAD_TO passes the point's own
     * coordinates as quadTo's control point and its CP1 values as the end. Observers are notified
     * when this call processed a MOVE_TO, or processed any point while the stroke has more than
     * ten points.
     */
    public void updatePath()
    {
    	boolean isClosed =false;
        while (cursor < pointsToAdd.size()) {
        	Point point = pointsToAdd.get(cursor);
            float x = point.getX();
            float y = point.getY();
            if(point.getType() == Point.POINT_MOVE_TO)
            {
            	path.reset();
            	isClosed = true;
            	path.moveTo(x*pathScale, y*pathScale);
            }
            else if(point.getType() == Point.POINT_LINE_TO)
            	path.lineTo(x*pathScale, y*pathScale);
            else if(point.getType() == Point.POINT_QUAD_TO)
            	path.quadTo(x*pathScale, y*pathScale, point.getCP1X()*pathScale, point.getCP1Y()*pathScale);
            else if(point.getType() == Point.POINT_CLOSE)
            	path.close();

            isClosed = isClosed || isShapeFilled();

            cursor++;
        }
        
        if(isClosed) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Returns a thumbnail of the background cut to the stroke's bounding box, or null while the
     * stroke has ten points or fewer.
     */
    public Bitmap getShapeImage() {
        Bitmap answer = null;

        if(isShapeFilled()) {
            Point topLeft = new Point(-1,0,0);
            Point bottomRight = new Point(-1,0,0);
            GraphicsHelper.calculatePointsFrom(pointsToAdd, topLeft, bottomRight, pathScale);
            answer = GraphicsHelper.thumbImageFrom(backgroundImage, pointsToAdd, topLeft,
                    bottomRight, pathScale, imageScale);
        }
        return answer;
    }

    /**
     * Size threshold for strokes; processShape repeats the same test.
     */
    public boolean isShapeFilled() {
        return pointsToAdd.size() > 10;
    }

    /**
     * Drops the stroke, its path, the candidate and its add button, then notifies observers.
     * Existing shapes and their drawers are kept.
     */
    public void cleanShape() {
        mAddButtonDrawer = null;
        pointsToAdd.clear();
		cursor = 0;
		path.reset();
        intersectedShape = null;
        addPuzzleShape = null;
        setChanged();
        notifyObservers();
    }

    /**
     * Returns the field itself, not a copy; after processShape it refers to a different list than
     * before.
     */
    public List<Point> getShapePoints() {
        return pointsToAdd;
    }

    /**
     * Clears the current stroke, then loads the given points and rebuilds the path from them; null
     * only clears.
     */
    public void setShapePoints(List<Point> aPoints) {
		cleanShape();
        if (aPoints != null) {
        	for (Point point : aPoints) {
				pointsToAdd.add(point);
			}
            updatePath();
        }
    }

    /**
     * Only stores the factor; shapes already processed keep regions built with the old value until
     * processShapesFrom runs again.
     */
    public void setScale(float scale) {
        pathScale = scale;
	}
    
    public float getPathScale() {
        return pathScale;
	}

    public float getImageScale() {
        return imageScale;
	}
    
    public void setImageScale(float scale) {
       this.imageScale = scale;
	}

    /**
     * Starts the demo circle around the image center. If the offscreen layer does not exist yet, a
     * pool thread waits for the first draw to create it and onPostExecute retries on the main
     * thread.
     */
    public void startAnimation() {
        if (image == null) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                   while (image == null) {}
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    startAnimation();
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((Void[])null));
        } else {
            int centerX = image.getWidth()/2;
            int centerY = image.getHeight()/2;
            startAnimation(centerX, centerY);
        }

    }

	/**
	 * Builds roughly 100 points on a 100 dp radius circle around the center, stepping the angle
	 * down by pi/50 from 2 pi, then traces one point every 10 ms through a Handler. Ignored while
	 * a demo is already scheduled, and it first discards the current stroke. When the points run
	 * out or cancelAnimation was called, cleanAnimation nulls the demo fields, which ends
	 * isAnimating.
	 */
	public void startAnimation(final int centerX, final int centerY)
	{
		if(animationTimer == null)
		{
			cleanShape();
			
			fingerBmp = ImageUtils.decodeResource(context.getResources(), R.drawable.finger);

			animatedPoints = new ArrayList<Point>();

			animationPath = new Path();
			
			while (image == null){};
			
			float radius = Utils.convertDpToPixel(100, context);
			// The finger is raised by its own height so its bottom edge sits on the traced point.
			final int additionalHeight = fingerBmp.getHeight();
			for (float i = (float) (2 * Math.PI); i > 0; i = (float) (i - Math.PI / 50)) {
				float x = (float) (centerX + radius * Math.cos(i));
				float y = (float) (centerY + radius * Math.sin(i));
				animatedPoints.add(new Point(0, x, y));
			}
			
			// Created without a Looper argument, so the Handler is bound to the calling thread's
			// looper and the ticks run on that thread.
			animationTimer = new Handler();
			counter = 0.0f;
			animationTimer.postDelayed(new Runnable() {
			    public void run() 
			    {
			    	while(animationLock == true){};
			    	if(animatedPoints != null && !(counter >= animatedPoints.size())){
			    		Point animatedPointTmp = animatedPoints.get((int) counter);
			    		animatedPoint = new Point(0,
			    				animatedPointTmp.getX(), animatedPointTmp.getY() - additionalHeight);
			    		// The first point opens the path with moveTo; the following lineTo to the
			    		// same point adds nothing visible.
			    		if (counter == 0) {
			    			animationPath.moveTo(animatedPointTmp.getX(), animatedPointTmp.getY());
			    		}
			    		animationPath.lineTo(animatedPointTmp.getX(), animatedPointTmp.getY());
			    		counter++;
			    		if(counter >= animatedPoints.size())
			    		{
			    			while(animationLock == true){};
			    			cleanAnimation();
			    		}
			    		else
			    			animationTimer.postDelayed(this, 10);
			    	}
			    	else
			    	{
		    			while(animationLock == true){};
		    			cleanAnimation();
			    	}
			    }
			    
			    // Nulls the demo fields under the same monitor as drawAnimation and clears
			    // animationTimer so a new demo can start.
			    private void cleanAnimation()
			    {
			    	synchronized (CreatorGraphicsState.this) {
			    	animationLock = true;
			    	animatedPoint = null;
			    	animatedPoints = null;
			    	animationPath = null;
			    	animationLock = false;
					animationTimer = null;
			    	}
			    }
			}, 10);
		}
	}
	
	/**
	 * Pushes counter to 1000, past the end of the circle points, so the next tick takes the
	 * cleanup branch; nothing is removed from the Handler directly.
	 */
	public void cancelAnimation()
	{
		counter = 1000.0f;
	}
	/**
	 * True only while the demo has both its points and a current finger position, which first
	 * appears on the tick 10 ms after startAnimation.
	 */
	public boolean isAnimating()
	{
		return animatedPoints != null && animatedPoint !=null;
	}

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Source image that shape images and thumbnails are cut from; shapes processed earlier keep
     * the images cut from the previous value.
     */
    public void setBackgroundImage(Bitmap aBackgroundImage) {
        backgroundImage = aBackgroundImage;
    }
}
