/*
 * Hosts a CreatorGraphicsState inside a particle-system view and forwards drawing, touch events,
 * shape data and animation control to it. Setup runs only outside layout edit mode, and isReady
 * gates both drawing and touch handling. An observer on the graphics state maps each notification
 * to the listener: a MutableShapeState payload calls editShape, and any other payload calls
 * traceChanged. Touch handling and shape updates run between pauseDrawing and
 * resumeDrawing(false).
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.CreatorGraphicsState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TraceView extends ParticleSystemView {
	/**
	 * Stays false in layout edit mode, where graphicsState is never created, so doDraw and
	 * onTouchEvent return early.
	 */
	private boolean isReady = false;
	private Paint paint = new Paint();
	private CreatorGraphicsState graphicsState;
	/**
	 * When false, doDraw skips the graphics state entirely.
	 */
	private boolean drawDim = true;
	private TraceViewListener traceViewListener;

	public interface TraceViewListener {
		void traceChanged();

		void editShape(MutableShapeState state);
	}

	public TraceViewListener getTraceViewListener() {
		return traceViewListener;
	}

	public void setTraceViewListener(TraceViewListener traceViewListener) {
		this.traceViewListener = traceViewListener;
	}

	public TraceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			paint.setStrokeWidth(2);
			paint.setTextSize(20);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);

			graphicsState = new CreatorGraphicsState(context);
			// Notifications are dropped while no listener is set.
			graphicsState.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					if (getTraceViewListener() != null) {
						if (data instanceof MutableShapeState) {
							getTraceViewListener().editShape(
									(MutableShapeState) data);
						} else {
							getTraceViewListener().traceChanged();
						}
					}
				}
			});

			particleSystemView.setOpaque(true);

			isReady = true;
		}
	}

	@Override
	protected void doDraw(Canvas canvas, float deltaInSeconds) {
		if (!isReady || !drawDim) {
			return;
		}

		graphicsState.draw(canvas, deltaInSeconds);
	}

	/**
	 * Disabled or unready views report the event as unhandled. Otherwise drawing is paused while
	 * the graphics state handles the event, and its result is returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled() || !isReady) {
			return false;
		}
		super.pauseDrawing();
		boolean result = graphicsState.onTouchEvent(event);
		resumeDrawing(false);

		return result;
	}

	public Bitmap getShapeImage() {
		return graphicsState.getShapeImage();
	}

	/**
	 * Returns a new list, so callers can change it without touching the graphics state's list.
	 */
	public List<Point> getShapePoints() {
		ArrayList<Point> newList = new ArrayList<Point>(
				graphicsState.getShapePoints());
		return newList;
	}

	public boolean hasShape() {
		return graphicsState.isShapeFilled();
	}

	public void cleanShape() {
		graphicsState.cleanShape();
	}

	public void setShapePoints(List<Point> shapePoints) {
		graphicsState.setShapePoints(shapePoints);
	}

	/**
	 * imageScale fits the image inside the view by its larger ratio. The path scale is normalised
	 * to a 2048 by 1536 reference. Example: a 2048 by 1536 image on a 1024 by 768 view gives
	 * imageScale 0.5, reference scale 1 and path scale 1. The view gets the resized bitmap, while
	 * the graphics state gets the original.
	 */
	@Override
	public void setBackgroundImage(Bitmap backgroundImage) {

		if (backgroundImage != null) {
			float wScale = backgroundImage.getWidth() / (float) getWidth();
			float hScale = backgroundImage.getHeight() / (float) getHeight();

			float imageScale = wScale > hScale ? wScale : hScale;
			imageScale = 1 / imageScale;

			float wScale2 = 2048.0f / backgroundImage.getWidth();
			float hScale2 = 1536.0f / backgroundImage.getHeight();

			float resultScale2 = wScale2 > hScale2 ? wScale2 : hScale2;

			graphicsState.setScale(1 / resultScale2 * imageScale * 2);
			graphicsState.setImageScale(imageScale);

			Bitmap scaled = Utils.resizedBitmapToScale(backgroundImage,
					imageScale);
			super.setBackgroundImage(scaled);
		} else {
			super.setBackgroundImage(backgroundImage);
		}

		graphicsState.setBackgroundImage(backgroundImage);
	}

	public float getPathScale() {
		return graphicsState.getPathScale();
	}

	public void startAnimation() {
		graphicsState.startAnimation();
	}

	public void cancelAnimation() {
		graphicsState.cancelAnimation();
	}

	public boolean isAnimating() {
		return graphicsState.isAnimating();
	}

	public boolean isDrawDim() {
		return drawDim;
	}

	public void setDrawDim(boolean drawDim) {
		this.drawDim = drawDim;
	}

	/**
	 * Drawing is paused while shapes are rebuilt from the previous activity, then resumed.
	 */
	public void processShapesFrom(MutableActivityType previousActivity,
			boolean isEditMode) {
		super.pauseDrawing();
		graphicsState.processShapesFrom(previousActivity, isEditMode);
		super.resumeDrawing(false);

	}

	public void shapeChanged(Shape shape) {
		super.pauseDrawing();
		graphicsState.shapeChanged(shape);
		super.resumeDrawing(false);
	}
}
