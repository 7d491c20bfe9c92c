/*
 * Draws a circular progress view in this order: a filled circle, a rim, an optional outer contour,
 * the bar, and centred multi-line text. Styled attributes override the default sizes and colours
 * at construction. While spinning, onDraw advances progress by spinSpeed and schedules its own
 * redraw after delayMillis, so the wheel turns until stopSpinning or setProgress. progress is the
 * bar's rotation while spinning and the filled sweep otherwise.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;

/**
 * Circular progress view: a rim with a bar that either spins or shows a progress (in degrees, 0..360),
 * and a text in the middle.
 */
public class ProgressWheel extends View {

	private static final int FULL_CIRCLE = 360;

	// sizes (px)
	private float barLength = 60;
	/**
	 * Bar and rim are strokes centred on circleBounds, so half of each width lies outside it.
	 */
	private float barWidth = 20;
	private float rimWidth = 20;
	private float textSize = 20;
	/**
	 * 0 draws no contour.
	 */
	private float contourSize = 0;
	/**
	 * 0 leaves the diameter limited only by the view's size.
	 */
	private float radius = 0;

	// colors
	private int barColor = 0xAA000000;
	private int contourColor = 0xAA000000;
	private int circleColor = 0x00000000;
	private int rimColor = 0xAADDDDDD;
	private int textColor = 0xFF000000;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF circleBounds = new RectF();

	// animation
	private int spinSpeed = 2;
	/**
	 * Delay between spin frames; 0 redraws as soon as possible.
	 */
	private int delayMillis = 0;
	/**
	 * Degrees: the bar's start offset when spinning, the filled sweep when not.
	 */
	private int progress = 0;
	private boolean isSpinning = false;

	/**
	 * One element per text line; empty draws no text.
	 */
	private String[] splitText = {};

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each attribute falls back to the field's current default; the TypedArray must be
		// recycled once read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		barWidth = a.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
		rimWidth = a.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
		spinSpeed = a.getInt(R.styleable.ProgressWheel_spinSpeed, spinSpeed);
		delayMillis = a.getInt(R.styleable.ProgressWheel_delayMillis, delayMillis);
		barColor = a.getColor(R.styleable.ProgressWheel_barColor, barColor);
		barLength = a.getDimension(R.styleable.ProgressWheel_barLength, barLength);
		textSize = a.getDimension(R.styleable.ProgressWheel_textSize, textSize);
		textColor = a.getColor(R.styleable.ProgressWheel_textColor, textColor);
		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
		circleColor = a.getColor(R.styleable.ProgressWheel_circleColor, circleColor);
		contourColor = a.getColor(R.styleable.ProgressWheel_contourColor, contourColor);
		contourSize = a.getDimension(R.styleable.ProgressWheel_contourSize, contourSize);
		radius = a.getDimension(R.styleable.ProgressWheel_radius, radius);
		if (a.hasValue(R.styleable.ProgressWheel_text)) {
			setText(a.getString(R.styleable.ProgressWheel_text));
		}
		a.recycle();
		// Paints are built once here from the final attribute values.
		setupPaints();
	}

	private void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setStyle(Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);

		circlePaint.setColor(circleColor);
		circlePaint.setStyle(Style.FILL);

		textPaint.setColor(textColor);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(textSize);

		contourPaint.setColor(contourColor);
		contourPaint.setStyle(Style.STROKE);
		contourPaint.setStrokeWidth(contourSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// E.g. a 200x100 view with no padding, bar and rim 20 and no contour: diameter 100, inset
		// 10, bounds from (60,10) to (140,90).
		float width = w - getPaddingLeft() - getPaddingRight();
		float height = h - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height);
		if (radius > 0) {
			diameter = Math.min(diameter, 2 * radius);
		}
		// Inset by half the thicker stroke plus the contour, so all strokes stay inside the view.
		float inset = Math.max(barWidth, rimWidth) / 2 + contourSize;
		float left = getPaddingLeft() + (width - diameter) / 2 + inset;
		float top = getPaddingTop() + (height - diameter) / 2 + inset;
		circleBounds.set(left, top, left + diameter - 2 * inset, top + diameter - 2 * inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 360-degree sweep draws the full circle: first the fill, then the rim over it.
		canvas.drawArc(circleBounds, 360, 360, false, circlePaint);
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
		if (contourSize > 0) {
			// The contour stroke is centred half a contour width beyond the outer edge of the
			// thicker stroke, so it sits just outside the rim and bar.
			float outer = Math.max(barWidth, rimWidth) / 2 + contourSize / 2;
			canvas.drawOval(new RectF(circleBounds.left - outer, circleBounds.top - outer,
					circleBounds.right + outer, circleBounds.bottom + outer), contourPaint);
		}
		if (isSpinning) {
			// Angle -90 is twelve o'clock, so a bar of barLength degrees starts at progress
			// degrees clockwise from the top.
			canvas.drawArc(circleBounds, progress - 90, barLength, false, barPaint);
		} else {
			// The filled part runs clockwise from twelve o'clock, e.g. 180 fills the right half.
			canvas.drawArc(circleBounds, -90, progress, false, barPaint);
		}

		float lineHeight = textPaint.descent() - textPaint.ascent();
		// Centres the text block: e.g. two lines of height 24 with ascent -19 around centre 50 put
		// the first baseline at 45.
		float y = circleBounds.centerY() - lineHeight * splitText.length / 2 - textPaint.ascent();
		for (String line : splitText) {
			canvas.drawText(line, circleBounds.centerX() - textPaint.measureText(line) / 2, y, textPaint);
			y += lineHeight;
		}

		if (isSpinning) {
			// Modulo keeps the angle in 0..359, and the delayed invalidate makes the next frame.
			progress = (progress + spinSpeed) % FULL_CIRCLE;
			postInvalidateDelayed(delayMillis);
		}
	}

	/**
	 * Turn the bar around until stopSpinning() or setProgress() is called.
	 */
	public void spin() {
		isSpinning = true;
		postInvalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		// Resetting to 0 leaves an empty bar after spinning.
		progress = 0;
		postInvalidate();
	}

	/**
	 * @param degrees filled part of the circle, 0..360
	 */
	public void setProgress(int degrees) {
		isSpinning = false;
		// Values are not clamped; a sweep of 360 or more draws the full circle.
		progress = degrees;
		postInvalidate();
	}

	public void setText(String text) {
		// Lines split on newline; null clears the text.
		splitText = text == null ? new String[0] : text.split("\n");
		postInvalidate();
	}
}
