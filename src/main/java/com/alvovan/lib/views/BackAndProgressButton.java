/*
 * A back button that swaps itself for an indeterminate spinner when tapped. Clicks on the inner
 * back image are forwarded to the listener set through setOnClickListener, and reset() shows the
 * back image again.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alvovan.lib.R;

public class BackAndProgressButton extends FrameLayout {

	private ProgressBar progressBar;
	private OnClickListener listener;
	private View backButton;

	public BackAndProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(getContext(), R.layout.back_progress_button, this);
		backButton = this.findViewById(R.id.back_image_view);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick(BackAndProgressButton.this);
				}
				// The spinner stays visible until reset() is called.
				progressBar.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.INVISIBLE);
			}
		});
		progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		reset();

	}

	/**
	 * Only stores the listener, which then receives this view rather than the inner image as its
	 * argument.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		this.listener = l;
	}

	public void reset(){
		progressBar.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.VISIBLE);
	}

}
