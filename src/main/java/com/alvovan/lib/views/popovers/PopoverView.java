/*
 * Shows a content layout inside a bubble with an arrow, placed in a full-size transparent overlay
 * that is added to a caller's view group, and later removes it. showPopoverFromRectInViewGroup
 * turns the target rect into group coordinates and has rectForDirection size a bubble for each
 * allowed side. It keeps the largest, positions the bubble and arrow by margins, then attaches the
 * overlay. dissmissPopover, called directly or from a touch on the overlay, fades the overlay out
 * and detaches it. The delegate hears will/did show and will/did dismiss, and contentSize must be
 * set before showing because it caps the bubble size.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

/**
 * A bubble with an arrow pointing at a rect, shown as a transparent full screen
 * overlay inside a view group. A tap outside the bubble dismisses it.
 */
public class PopoverView extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Callbacks around showing and dismissing. Every call is null-checked, so a delegate is
	 * optional. popoverViewWillShow fires before showPopoverFromRectInViewGroup returns, so only a
	 * delegate set before that call receives it.
	 */
	public static interface PopoverViewDelegate {
		public void popoverViewWillShow(PopoverView view);

		public void popoverViewDidShow(PopoverView view);

		public void popoverViewWillDismiss(PopoverView view);

		public void popoverViewDidDismiss(PopoverView view);
	}

	/**
	 * Bit flags that can be combined with | to offer several sides. Each names the way the arrow
	 * points, so Up puts the bubble below the target and Down puts it above.
	 */
	public static final int PopoverViewArrowDirectionUp = 1;
	public static final int PopoverViewArrowDirectionDown = 2;
	public static final int PopoverViewArrowDirectionLeft = 4;
	public static final int PopoverViewArrowDirectionRight = 8;

	/**
	 * Fade duration in milliseconds, used for both show and dismiss.
	 */
	private static final int FADE_ANIMATION_TIME = 300;

	private RelativeLayout popoverView;
	private ImageView arrowImageView;
	/**
	 * Largest bubble size in pixels; if it is left at 0,0 the bubble gets zero size.
	 */
	private Point contentSize = new Point(0, 0);
	private PopoverViewDelegate delegate;
	private boolean dissmissOnTouch = true;
	/**
	 * Set by the first dismiss and never cleared, so repeated taps during the fade-out do not
	 * start a second fade or call the delegate twice.
	 */
	private boolean isDismissing = false;

	public PopoverView(Context context, int layoutId) {
		super(context);

		// The bubble is a layout with a drawn background that holds the inflated content, so
		// findViewById on the popover reaches the content right after construction.
		popoverView = new RelativeLayout(context);
		popoverView.setBackgroundResource(R.drawable.background_popover);
		View content = LayoutInflater.from(context).inflate(layoutId, popoverView, false);
		popoverView.addView(content, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Taps inside the bubble must not reach the overlay
		popoverView.setClickable(true);

		addView(popoverView);

		// The arrow's image and position are set only when the popover is shown.
		arrowImageView = new ImageView(context);

		setOnTouchListener(this);
	}

	public void setContentSizeForViewInPopover(Point contentSize) {
		// Copied, so later changes to the caller's Point have no effect.
		this.contentSize = new Point(contentSize);
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	public void setDissmissOnTouch(boolean dissmissOnTouch) {
		this.dissmissOnTouch = dissmissOnTouch;
	}

	/**
	 * @return the frame of the view in screen coordinates, moved by the offsets (-1 = no offset).
	 */
	public static Rect getFrameForView(View v, int offsetX, int offsetY) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int x = location[0] + (offsetX == -1 ? 0 : offsetX);
		int y = location[1] + (offsetY == -1 ? 0 : offsetY);
		// Only the top-left corner moves; the width and height are the view's own.
		return new Rect(x, y, x + v.getWidth(), y + v.getHeight());
	}

	/**
	 * Adds the popover to the group, pointing at originRect (screen coordinates), on the side
	 * among arrowDirections that leaves the most room.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated, int offsetX, int offsetY) {
		if (delegate != null) {
			delegate.popoverViewWillShow(this);
		}

		// originRect is in screen coordinates but the margins are relative to the group, so the
		// group's screen position is subtracted and the optional offsets are added.
		int[] groupLocation = new int[2];
		group.getLocationOnScreen(groupLocation);
		Rect origin = new Rect(originRect);
		origin.offset(-groupLocation[0] + (offsetX == -1 ? 0 : offsetX), -groupLocation[1] + (offsetY == -1 ? 0 : offsetY));

		// Before the group is laid out its size is 0, so the display size is used instead.
		int groupWidth = group.getWidth() > 0 ? group.getWidth() : getResources().getDisplayMetrics().widthPixels;
		int groupHeight = group.getHeight() > 0 ? group.getHeight() : getResources().getDisplayMetrics().heightPixels;
		// The arrow is a 20dp square, e.g. 60px at density 3.
		int arrowSize = (int) (20 * getResources().getDisplayMetrics().density);

		// Picks the allowed side whose bubble has the largest area. Example: origin
		// (100,400)-(200,450) in a 1080x1920 group, arrow 60, content 750x480. Up gives 750x480 =
		// 360000. Down is capped to 400-60 = 340 high, giving 255000. Left ties Up at 360000, but
		// the strict > keeps the earlier side, so Up wins.
		int bestDirection = 0;
		long bestArea = -1;
		Rect bestRect = null;
		int[] directions = {PopoverViewArrowDirectionUp, PopoverViewArrowDirectionDown,
				PopoverViewArrowDirectionLeft, PopoverViewArrowDirectionRight};
		for (int direction : directions) {
			if ((arrowDirections & direction) == 0) {
				continue;
			}
			Rect rect = rectForDirection(direction, origin, groupWidth, groupHeight, arrowSize);
			// Width and height can come out negative when there is no room, and then count as 0.
			// Any allowed side's area therefore still beats the starting -1.
			long area = (long) Math.max(rect.width(), 0) * Math.max(rect.height(), 0);
			if (area > bestArea) {
				bestArea = area;
				bestRect = rect;
				bestDirection = direction;
			}
		}
		// Only reached when arrowDirections has none of the four bits set, e.g. 0.
		if (bestRect == null) {
			bestDirection = PopoverViewArrowDirectionUp;
			bestRect = rectForDirection(bestDirection, origin, groupWidth, groupHeight, arrowSize);
		}

		// The bubble and arrow are placed inside this RelativeLayout by their left and top
		// margins.
		LayoutParams bubbleParams = new LayoutParams(bestRect.width(), bestRect.height());
		bubbleParams.leftMargin = bestRect.left;
		bubbleParams.topMargin = bestRect.top;
		popoverView.setLayoutParams(bubbleParams);

		LayoutParams arrowParams = new LayoutParams(arrowSize, arrowSize);
		switch (bestDirection) {
			case PopoverViewArrowDirectionUp:
				arrowImageView.setImageResource(R.drawable.icon_popover_arrow_up);
				// Centers the arrow on the target, clamped to stay along the bubble's edge
				// wherever the bubble is at least arrowSize wide.
				arrowParams.leftMargin = clamp(origin.centerX() - arrowSize / 2, bestRect.left, bestRect.right - arrowSize);
				// The arrow fills the arrowSize gap that rectForDirection leaves between the
				// target and the bubble.
				arrowParams.topMargin = bestRect.top - arrowSize;
				break;
			case PopoverViewArrowDirectionDown:
				arrowImageView.setImageResource(R.drawable.icon_popover_arrow_down);
				arrowParams.leftMargin = clamp(origin.centerX() - arrowSize / 2, bestRect.left, bestRect.right - arrowSize);
				arrowParams.topMargin = bestRect.bottom;
				break;
			case PopoverViewArrowDirectionLeft:
				arrowImageView.setImageResource(R.drawable.icon_popover_arrow_left);
				arrowParams.leftMargin = bestRect.left - arrowSize;
				arrowParams.topMargin = clamp(origin.centerY() - arrowSize / 2, bestRect.top, bestRect.bottom - arrowSize);
				break;
			default:
				arrowImageView.setImageResource(R.drawable.icon_popover_arrow_right);
				arrowParams.leftMargin = bestRect.right;
				arrowParams.topMargin = clamp(origin.centerY() - arrowSize / 2, bestRect.top, bestRect.bottom - arrowSize);
				break;
		}
		// A popover is shown once. After this call the arrow and the overlay have parents, and
		// addView throws for a view that already has one.
		addView(arrowImageView, arrowParams);

		// The overlay fills the group, so its touch listener catches taps anywhere outside the
		// bubble.
		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Runnable didShow = new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					delegate.popoverViewDidShow(PopoverView.this);
				}
			}
		};
		// didShow fires when the fade ends, or on the next turn of the message loop when not
		// animated.
		if (animated) {
			fade(0.0f, 1.0f, didShow);
		} else {
			// the delegate is set after this call returns
			post(didShow);
		}
	}

	/**
	 * Runs an alpha animation on the whole overlay and calls onEnd when it finishes.
	 */
	private void fade(float from, float to, final Runnable onEnd) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(FADE_ANIMATION_TIME);
		// After a fade-out the final alpha of 0 is kept so the overlay does not flash back before
		// it is removed; removeFromParent clears it.
		animation.setFillAfter(to == 0.0f);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onEnd.run();
			}
		});
		startAnimation(animation);
	}

	/**
	 * Computes the bubble rect for one side in group coordinates. The bubble is capped by
	 * contentSize and by the room between the target and the group edge, minus the arrow gap.
	 * Along the other axis it is centered on the target and clamped inside the group. Example for
	 * Up with origin bottom 450, arrow 60 and group height 1920: height = min(480, 1410) = 480 and
	 * top = 510.
	 */
	private Rect rectForDirection(int direction, Rect origin, int groupWidth, int groupHeight, int arrowSize) {
		int left, top, width, height;
		switch (direction) {
			case PopoverViewArrowDirectionUp:
				width = Math.min(contentSize.x, groupWidth);
				height = Math.min(contentSize.y, groupHeight - origin.bottom - arrowSize);
				// Because width is capped by groupWidth, the clamp's upper bound stays at or above
				// 0.
				left = clamp(origin.centerX() - width / 2, 0, groupWidth - width);
				top = origin.bottom + arrowSize;
				break;
			case PopoverViewArrowDirectionDown:
				width = Math.min(contentSize.x, groupWidth);
				height = Math.min(contentSize.y, origin.top - arrowSize);
				left = clamp(origin.centerX() - width / 2, 0, groupWidth - width);
				// The bubble ends arrowSize above the target's top; a negative height here is
				// floored to 0 by the return.
				top = origin.top - arrowSize - height;
				break;
			case PopoverViewArrowDirectionLeft:
				width = Math.min(contentSize.x, groupWidth - origin.right - arrowSize);
				height = Math.min(contentSize.y, groupHeight);
				left = origin.right + arrowSize;
				top = clamp(origin.centerY() - height / 2, 0, groupHeight - height);
				break;
			default:
				width = Math.min(contentSize.x, origin.left - arrowSize);
				height = Math.min(contentSize.y, groupHeight);
				left = origin.left - arrowSize - width;
				top = clamp(origin.centerY() - height / 2, 0, groupHeight - height);
				break;
		}
		// Negative sizes become 0, so the rect is empty rather than inverted.
		return new Rect(left, top, left + Math.max(width, 0), top + Math.max(height, 0));
	}

	private static int clamp(int value, int min, int max) {
		// Returns min when max is below min.
		return Math.max(min, Math.min(value, max));
	}

	public void dissmissPopover(boolean animated) {
		if (isDismissing) {
			return;
		}
		// Set before the delegate runs, so a dismiss started from inside popoverViewWillDismiss
		// returns at once.
		isDismissing = true;

		// popoverViewWillDismiss runs while the content views are still attached and readable.
		if (delegate != null) {
			delegate.popoverViewWillDismiss(this);
		}

		if (animated) {
			fade(1.0f, 0.0f, new Runnable() {
				@Override
				public void run() {
					// removing a view from inside its own draw pass is not allowed
					post(new Runnable() {
						@Override
						public void run() {
							removeFromParent();
						}
					});
				}
			});
		} else {
			removeFromParent();
		}
	}

	private void removeFromParent() {
		// Stops any running fade or held fade-out alpha.
		clearAnimation();
		// With no parent the removal is skipped, but the delegate is still told.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (delegate != null) {
			delegate.popoverViewDidDismiss(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN starts a dismiss, so one gesture gives one call.
		if (dissmissOnTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
			dissmissPopover(true);
		}
		// Every touch that reaches the overlay is consumed, even with dismiss turned off, so views
		// under the popover get none. Taps on the bubble stop at the clickable bubble first.
		return true;
	}
}
