/*
 * Turns a horizontal scroll view into a slide-out panel with two resting positions: scroll 0 is
 * open, and the closed offset from getClosedOffset is closed. Touches are filtered through
 * isXInProperArea, and releasing a drag schedules animateToSide, which snaps to the nearer side.
 * Every delayed action goes through one handler and the lastRunnable field, so scheduling a new
 * one cancels the pending one. Listener callbacks report when a scroll starts, each scroll step,
 * when an automatic snap starts and when a snap finishes. After finilize, snaps are ignored and
 * the listener is dropped.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvovan.lib.utils.Utils;

public class PlayHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener {
	/**
	 * Set once scrollStarted has been sent for the current gesture, so the MOVE path does not send
	 * it again; an accepted ACTION_UP clears it.
	 */
	private boolean notificationSent = false;

	/**
	 * These four limits are pixel values converted from dp in init, and they are compared against
	 * content x (touch x plus scrollX).
	 */
	private int maxDetectingX = 0;
	private int listStartX= 0;
	private int listFinishX = 0;
	private int buttonsLastY = 0;
	/**
	 * The view starts as closed, which selects the 60% snap threshold and the maxDetectingX
	 * rejection rule.
	 */
	private boolean closed = true;
	private boolean finilized = false;
	private OnScrollListener scrollListener;
	Handler handler = new Handler();
	Runnable lastRunnable = null;

	public interface OnScrollListener {
		void scrollStarted();

		void scrollChanged(int l, int t, int oldl, int oldt);

		void autoScrollStarted();

		void scrollFinished();
	}

	public PlayHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	/**
	 * Example: a view 400 px wide with a 1000 px child gives 600; a child narrower than the view
	 * gives 0, so open and closed coincide. A child at index 0 must exist.
	 */
	private int getClosedOffset() {
		int width = getWidth();
		View child = getChildAt(0);
		int right = child.getWidth();
		return Math.max(0, right - width);
	}

	public boolean isClosed() {
		return closed;
	}

	private void init() {
		maxDetectingX = (int) Utils.convertDpToPixel(250, getContext());
		listFinishX = (int)Utils.convertDpToPixel(200, getContext());
		listStartX = (int) Utils.convertDpToPixel(50, getContext());
		buttonsLastY =  (int) Utils.convertDpToPixel(75, getContext());
		setOnTouchListener(this);
	}

	/**
	 * Events outside the accepted area are never intercepted, so they reach the children. Inside
	 * it, UP schedules a snap and DOWN reports a start. An IllegalArgumentException from the
	 * superclass is printed and treated as not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		if (!isXInProperArea(x, y)) {
			return false;
		} else {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				animateToSide();
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN && scrollListener != null) {
				scrollListener.scrollStarted();
			}

			try {
				return super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}

			return false;
		}
	}

	/**
	 * Rejects touches by three rules in content coordinates. With listStartX 100, listFinishX 400
	 * and buttonsLastY 150: x 200 is rejected as between the list limits, and x 50 at y 100 is
	 * rejected as in the top-left strip. While closed, anything beyond maxDetectingX is also
	 * rejected.
	 */
	private boolean isXInProperArea(int x, int y) {
		final int realX = x + getScrollX();
		boolean res = true;

		if (realX > maxDetectingX  && closed) {
			res = false;
		}
		if ( realX > listStartX && realX < listFinishX) {
			res = false;
		}

		if (realX < listStartX && y < buttonsLastY) {
			res = false;
		}

		return res;
	}

	/**
	 * Waits 200 ms, replacing any pending action, then snaps. Example with a closed offset of 600:
	 * when closed the border is 360, so scroll 400 stays closed and 300 opens; when open the
	 * border is 180, so 200 closes.
	 */
	public void animateToSide() {
		if (finilized) {
			return;
		}
		if (lastRunnable != null) {
			handler.removeCallbacks(lastRunnable);
		}

		lastRunnable = new Runnable() {
			public void run() {
				if (scrollListener != null) {
					scrollListener.autoScrollStarted();
				}
				float maxScroll = getClosedOffset();
				int currentScroll = getScrollX();
				float border = maxScroll * (closed ? 0.6f : 0.3f);
				if (currentScroll > border ) {
					closeNavigationInternal();
				} else {
					openNavigationInternal();
				}
			}
		};
		handler.postDelayed(lastRunnable, 200);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		requestLayout();
		if (scrollListener != null) {
			scrollListener.scrollChanged(l, t, oldl, oldt);
		}
	}

	/**
	 * Returning true for out-of-area events consumes them, so the scroll view's own onTouchEvent
	 * does not scroll for them. Returning false lets normal scrolling proceed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				if (!isXInProperArea(x, y)) {
					return true;
				} else {
					if (scrollListener != null) {
						scrollListener.scrollStarted();
					}
					notificationSent = true;
					if (lastRunnable != null) {
						handler.removeCallbacks(lastRunnable);
					}
				}
				break;
		}

		// Handles gestures whose DOWN was not seen here, for example one taken by a child: the
		// first accepted non-UP event reports the start once and cancels a pending snap.
		if (!notificationSent && ev.getAction() != MotionEvent.ACTION_UP) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			if (!isXInProperArea(x, y)) {
				return true;
			} else {
				if (scrollListener != null) {
					scrollListener.scrollStarted();
				}
				notificationSent = true;
				if (lastRunnable != null) {
					handler.removeCallbacks(lastRunnable);
				}
			}
		}
		// An accepted UP starts the snap and re-arms the start notification for the next gesture.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			if (!isXInProperArea(x, y)) {
				return true;
			} else {
				animateToSide();
				notificationSent = false;
			}
		}
		return false;
	}

	public void setScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Keeps the view disabled while the smooth scroll runs. After half the distance plus 100 ms,
	 * it sends scrollFinished, relays out and re-enables the view. Example: a distance of 600 px
	 * gives 400 ms.
	 */
	private void runScrollFinished(int scrollDistance) {
		setEnabled(false);
		if (lastRunnable != null) {
			handler.removeCallbacks(lastRunnable);
		}
		lastRunnable = new Runnable() {
			public void run() {
				if (scrollListener != null) {
					scrollListener.scrollFinished();
				}
				requestLayout();
				setEnabled(true);
			}
		};
		handler.postDelayed(lastRunnable, scrollDistance / 2 + 100);
	}

	/**
	 * Programmatic close: reports a start immediately and performs the scroll 50 ms later,
	 * replacing any pending snap or finish action.
	 */
	public void closeNavigation() {
		if (scrollListener != null) {
			scrollListener.scrollStarted();
		}
		if (lastRunnable != null) {
			handler.removeCallbacks(lastRunnable);
		}
		lastRunnable = new Runnable() {
			public void run() {
				closeNavigationInternal();
			}
		};
		handler.postDelayed(lastRunnable, 50);

	}

	public void openNavigation() {
		if (scrollListener != null) {
			scrollListener.scrollStarted();
		}
		if (lastRunnable != null) {
			handler.removeCallbacks(lastRunnable);
		}
		lastRunnable = new Runnable() {
			public void run() {
				openNavigationInternal();
			}
		};
		handler.postDelayed(lastRunnable, 50);
	}

	/**
	 * The distance is measured against the scroll position when the call is made, and it sets the
	 * finish delay. The closed flag then selects the thresholds for the next snap.
	 */
	private void closeNavigationInternal() {
		if (!finilized) {
			smoothScrollTo(getClosedOffset(), 0);
			int scrollDistance = getClosedOffset() - getScrollX();
			runScrollFinished(scrollDistance);
			closed = true;
		}
	}

	private void openNavigationInternal() {
		if (!finilized) {
			smoothScrollTo(0, 0);
			int scrollDistance = getScrollX();
			runScrollFinished(scrollDistance);
			closed = false;
		}
	}

	/**
	 * Swallows IllegalArgumentException from the superclass and reports the event as unhandled.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Runnables already posted still run, but they find finilized set or the listener null and do
	 * nothing visible.
	 */
	public void finilize() {
		finilized = true;
		scrollListener = null;
	}
}
