/*
 * Moves and resizes a view by interpolating each edge linearly between two frames and writing the
 * result into its margins and size. The four edges are interpolated independently, so the view can
 * shrink, grow and move in a single run.
 */
package com.alvovan.lib.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Moves and resizes a view inside a RelativeLayout from one frame to another
 * by changing its layout params.
 */
public class ResizeMoveAnimation extends Animation {
	private View view;
	private int toLeft, toTop, toRight, toBottom;
	private int fromLeft, fromTop, fromRight, fromBottom;

	public ResizeMoveAnimation(View v, int toLeft, int toTop, int toRight, int toBottom,
			int fromLeft, int fromTop, int fromRight, int fromBottom) {
		this.view = v;
		this.toLeft = toLeft;
		this.toTop = toTop;
		this.toRight = toRight;
		this.toBottom = toBottom;
		this.fromLeft = fromLeft;
		this.fromTop = fromTop;
		this.fromRight = fromRight;
		this.fromBottom = fromBottom;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The value is truncated toward zero: with fromLeft 0, toLeft 100 and interpolatedTime
		// 0.25 the left edge is 25.
		int left = (int) (fromLeft + (toLeft - fromLeft) * interpolatedTime);
		int top = (int) (fromTop + (toTop - fromTop) * interpolatedTime);
		int right = (int) (fromRight + (toRight - fromRight) * interpolatedTime);
		int bottom = (int) (fromBottom + (toBottom - fromBottom) * interpolatedTime);

		// The view must sit in a RelativeLayout; any other params type throws ClassCastException
		// on the first frame.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		// Width and height are derived from the interpolated edges, so right must stay at or above
		// left, and bottom at or above top, for the size to be positive.
		params.width = right - left;
		params.height = bottom - top;
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Returns true because the view's bounds change on every frame.
		return true;
	}
}
