/*
 * Provides an abstract FrameLayout that wraps a view supplied by a subclass, builds it lazily on
 * the first prepare or show, and slides it in and out with animations. show raises the popup,
 * makes it visible and starts the slide-in, whose end calls onShown. hide runs the slide-out only
 * while the shown flag is set, then makes the layout invisible and calls onHidden. Subclasses hook
 * in through willBeShown, willBeHidden, onViewInitialized and the listener.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.alvovan.lib.R;

abstract public class BasePopup extends FrameLayout {

	private boolean initialized = false;
	protected View popupView;
	private PopupListener listener;
	private Animation showAnimation;
	/**
	 * Set by show and cleared by hide, so a hide while not shown does nothing.
	 */
	private boolean isPopoupShown = false;

	public interface PopupListener{
		public void popupDidAppear(BasePopup popup);
		public void popupDidDisappear(BasePopup popup);
	}

	public BasePopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts GONE, so the layout takes no space and draws nothing until show.
		this.setVisibility(GONE);
	}

	private void initializeWithView(View v) {
		popupView = v;
		this.addView(popupView);
		onViewInitialized();
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on this layout, so touches never reach views
				// behind the popup.
				return true;
			}
		});
	}
	
	protected void onViewInitialized() {
		
	}

	private void initializeIfNeeded(){
		if (!initialized){
			// The flag is set before building, so if getViewForPopup throws, later calls do not
			// retry; prepare and show only log the exception.
			initialized = true;
			initializeWithView(this.getViewForPopup());
			showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
			showAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// onShown, and with it the listener callback, fires only after the slide-in
					// finishes.
					onShown();
				}
			});

		}
	}

	public void prepare() {
		try {
			initializeIfNeeded();
		} catch (Exception ex) {
			Log.e(BasePopup.class.getSimpleName(), ex.getMessage());
		}

	}

	abstract protected View getViewForPopup();

	protected void willBeShown(){
	}

	protected void willBeHidden() {

	}

	protected void onShown() {
		clearAnimation();
		if (listener != null) {
			listener.popupDidAppear(this);
		}
	}

	protected void onHidden() {
		if (listener != null) {
			listener.popupDidDisappear(this);
		}
	}

	public void show() {
		isPopoupShown  = true;
		
		this.bringToFront();
		
		try {
			initializeIfNeeded();
		} catch (Exception ex) {
			Log.e(BasePopup.class.getSimpleName(), ex.getMessage());
		}

		this.willBeShown();
		this.setVisibility(VISIBLE);

		viewToAnimate().startAnimation(showAnimation);
	}

	public void hide(){
		if(isPopoupShown){
			isPopoupShown = false;
			willBeHidden();
			Animation fuderOutAnimationButnotParent = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
			viewToAnimate().startAnimation(fuderOutAnimationButnotParent);
			fuderOutAnimationButnotParent.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Uses INVISIBLE, unlike the GONE set in the constructor, so the layout keeps
					// its space after hiding.
					BasePopup.this.setVisibility(View.INVISIBLE);
					onHidden();
				}
			});
		}
	}

	protected View viewToAnimate() {
		return popupView;
	}

	@Override
	public void bringToFront() {
		// Raises the popup view inside this layout, then raises this layout inside its parent.
		popupView.bringToFront();
		super.bringToFront();
	}

	public boolean isPopupShown() {
		return isPopoupShown;
	}

	public PopupListener getListener() {
		return listener;
	}

	public void setListener(PopupListener listener) {
		this.listener = listener;
	}
	
	public boolean onBackPressed() {
		// By default the back press is reported as not handled; subclasses may override this to
		// consume it.
		return false;	
	}

}
