/*
 * Builds a help popup on top of BasePopup: getViewForPopup inflates the help_popup layout, wires
 * the done button to hide the popup and makes the dim background swallow touches. willBeShown and
 * willBeHidden add a fade in or out of the dim view to the base behavior, and viewToAnimate gives
 * the base class the animated_part subview. A tap on the dimmed area does not close the popup; it
 * plays a one-shot fade on the done button, and animationStarted keeps repeated taps from
 * restarting it.
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.UiUtils;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class HelpPopup extends BasePopup {

	// True from the start of a done-button flicker until that animation ends.
	private boolean animationStarted = false;
	private Animation animation;
	private View dimView;
	private View doneButton;

	public HelpPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getViewForPopup() {
		LayoutInflater  mLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = mLayoutInflater.inflate(R.layout.help_popup, null);
		setupDoneButton(view);
		setupDimView(view);
		
		return view;
	}

	public void setHeading(String headingText) {
		// The lookup goes through this popup's view tree, so the inflated layout must already be
		// reachable from it; otherwise heading is null and setText throws a NullPointerException.
		TextView heading = (TextView) HelpPopup.this.findViewById(R.id.newsTextView);
		heading.setText(headingText);
	}
	@Override
	protected void willBeShown()
	{
		super.willBeShown();
		Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		// dimView is assigned in setupDimView during getViewForPopup, so that must have run before
		// this hook.
		dimView.startAnimation(fadein);
	}
	
	@Override
	protected void willBeHidden()
	{
		super.willBeHidden();
		Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		dimView.startAnimation(fadeout);
	}

	@Override
	protected View viewToAnimate() {
		return popupView.findViewById(R.id.animated_part);
	}

	private void setupDoneButton(View view)
	{
		final View button = view.findViewById(R.id.doneButton);
		UiUtils.makeButtonSelectable(button);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				hide();
			}
		});
		// Kept so flickrDoneButton can animate the same view later.
		doneButton = button;
	}


	private void setupDimView(View view)
	{
		dimView = view.findViewById(R.id.dim_view);
		// Touches on the dimmed area are consumed and only flicker the done button
		dimView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					flickrDoneButton();
				}
				// Returning true consumes every touch on the dim area, so the views under it never
				// receive one.
				return true;
			}
		});
	}

	private void flickrDoneButton()
	{
		if (animationStarted) return; // We do not need to flick twice
		animationStarted = true;
		// The animation is loaded once and reused; its listener clears animationStarted at each
		// end, which re-enables the next flicker.
		if (animation == null)
		{
			animation = AnimationUtils.loadAnimation(getContext(), R.anim.news_done_fadeout);
			animation.setAnimationListener(new Animation.AnimationListener(){

				public void onAnimationEnd(Animation animation) 
				{
					animationStarted = false;
				}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationStart(Animation animation) {}	
			});
		}
		
		// now start the animation
		doneButton.startAnimation(animation);
	}
	

	@Override
	public boolean onBackPressed() {
		// Back closes the popup just as the done button does.
		hide();
		return false;
	}
	
	
}
