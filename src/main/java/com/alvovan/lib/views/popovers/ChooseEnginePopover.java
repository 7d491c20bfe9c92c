/*
 * Shows a 300 by 300 dp menu popover anchored to a view, offering four choices. Each choice tells
 * the caller through ChooseEngineListener and then closes the popover. The done view closes it
 * without telling the caller anything.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.Utils;

public class ChooseEnginePopover {

	/**
	 * Each callback fires from its click handler in showPopover, just before the popover is
	 * dismissed.
	 */
	public static interface ChooseEngineListener {
		public void questionSelected();
		public void puzzleSelected();
		public void readingSelected();
		public void soundboardSelected();
	}

	public static PopoverView showPopover(BaseActivity activity, ViewGroup parentView, View origin, ChooseEngineListener listener) {
		final PopoverView popoverView = new PopoverView(activity, R.layout.choose_engine_popover_layout);
		// The 300 dp size is converted to pixels for the current screen density.
		popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(300, activity), (int) Utils.convertDpToPixel(300, activity)));
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(origin, -1, -1), 15, true, -1, -1);

		popoverView.findViewById(R.id.done_text_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popoverView.dissmissPopover(true);
			}
		});

		popoverView.findViewById(R.id.question_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The listener is called before dismissal, so a null listener would throw here on
				// the first tap of any choice.
				listener.questionSelected();				
				popoverView.dissmissPopover(true);
			}
		});
		
		popoverView.findViewById(R.id.reading_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.readingSelected();				
				popoverView.dissmissPopover(true);
			}
		});

		popoverView.findViewById(R.id.puzzle_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.puzzleSelected();				
				popoverView.dissmissPopover(true);
			}
		});

		popoverView.findViewById(R.id.soundboard_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.soundboardSelected();				
				popoverView.dissmissPopover(true);
			}
		});

		return popoverView;
	}

}
