/*
 * Registers itself as its own touch listener, so the single flag mScrollable decides whether
 * touches are intercepted and consumed. It also reports each measure pass to an optional listener,
 * flagging the first one.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class and respective touch listener simply disable user scrolls while
 * still allowing programmed scrolls.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView
		implements View.OnTouchListener {

	// //////////////////////////////////////// ////////////////////////////////////////
	// Constants //
	// //////////////////////////////////////// ////////////////////////////////////////
	public static final int MENU_WIDTH = 250;
	public static final int MENU_SEPARATOR_WIDTH = 50;
	public static final int BUTTONS_WIDTH = 75;

	// //////////////////////////////////////// ////////////////////////////////////////
	// Inner Classes //
	// //////////////////////////////////////// ////////////////////////////////////////
	public interface OnMeasureListener {
		/**
		 * firstTime is true only for the first onMeasure call on this view.
		 */
		public void measureInvoked(boolean firstTime, int widthSpec,
				int heightSpec);
	}

	// //////////////////////////////////////// ////////////////////////////////////////
	// Members //
	// //////////////////////////////////////// ////////////////////////////////////////
	private boolean mScrollable = true;
	boolean firstMeasure = true;

	private OnMeasureListener measureListener;

	// //////////////////////////////////////// ////////////////////////////////////////
	// Constructor //
	// //////////////////////////////////////// ////////////////////////////////////////
	public HorizontalScrollView(Context context) {
		super(context);
		this.setOnTouchListener(this);
	}

	public HorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}

	public void setMeasureListener(OnMeasureListener listener) {
		this.measureListener = listener;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (measureListener != null) {
			measureListener.measureInvoked(firstMeasure, widthSpec, heightSpec);
		}
		// The flag is cleared even when no listener is set yet, so a listener added later never
		// sees true.
		firstMeasure = false;
		super.onMeasure(widthSpec, heightSpec);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		//Return false to let the event go into onTouch callback,
		//But return super to let the inner elements get the touch.
		if (!mScrollable) {
			// Not intercepting lets child views receive the touch.
			return false;
		}
		boolean result = false;
		try {
			// An IllegalArgumentException from the superclass is logged and treated as not
			// intercepting.
			result = super.onInterceptTouchEvent(arg0);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handler is never called; the event counts as consumed only while
		// scrolling is disabled.
		return !mScrollable;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs before onTouchEvent; returning true while disabled consumes the touch, so
		// onTouchEvent is skipped.
		return !mScrollable;
	}
}
