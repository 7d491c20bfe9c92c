/*
 * Shows a popover that edits three puzzle settings (free play, easy mode, and flat or 3D style)
 * and writes them back into the given MutableActivityType. The controls are filled from the puzzle
 * right after the popover is shown. The values are copied back only in the delegate's
 * popoverViewWillDismiss, so any dismissal, whether a tap outside or a call on the returned view,
 * saves them, and nothing is saved before that.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.Utils;

public class PuzzleSettingsPopover {

	public static PopoverView showPopover(BaseActivity activity, ViewGroup parentView, View view, final MutableActivityType puzzle) {

		final PopoverView popoverView = new PopoverView(activity, R.layout.puzzle_settings_popover_layout);
		// The bubble is capped at 250x160dp; showPopoverFromRectInViewGroup shrinks it if the
		// chosen side has less room.
		int width = (int) Utils.convertDpToPixel(250, activity);
		int height = (int) Utils.convertDpToPixel(160, activity);
		popoverView.setContentSizeForViewInPopover(new Point(width, height));

		// All four sides are allowed, so the side with the most room around the anchor view is
		// used; the -1 offsets mean no offset.
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1),
				PopoverView.PopoverViewArrowDirectionDown |
				PopoverView.PopoverViewArrowDirectionUp |
				PopoverView.PopoverViewArrowDirectionLeft |
				PopoverView.PopoverViewArrowDirectionRight,
				true, -1, -1);

		// The content was inflated in the PopoverView constructor, so these lookups work right
		// after construction.
		final CheckBox freePlayCheckbox = (CheckBox) popoverView.findViewById(R.id.free_play_check_box);
		freePlayCheckbox.setChecked(puzzle.isFunMode());

		// Tapping anywhere on the row toggles its checkbox.
		popoverView.findViewById(R.id.free_play_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freePlayCheckbox.setChecked(!freePlayCheckbox.isChecked());
			}
		});

		final CheckBox easyCheckbox = (CheckBox) popoverView.findViewById(R.id.easy_mode_check_box);
		easyCheckbox.setChecked(puzzle.isEasyMode());

		popoverView.findViewById(R.id.easy_mode_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				easyCheckbox.setChecked(!easyCheckbox.isChecked());
			}
		});

		final RadioGroup radioGroup = (RadioGroup) popoverView.findViewById(R.id.radio_group);
		// Any style other than STYLE_FLAT is shown as 3D.
		radioGroup.check(puzzle.getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_FLAT ?
				R.id.radio_button_2d : R.id.radio_button_3d);

		// Set after showing. The animated show calls popoverViewDidShow only when its fade ends,
		// so only popoverViewWillShow is missed, and this delegate ignores it.
		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {

			@Override
			public void popoverViewWillDismiss(PopoverView view) {
				puzzle.setFunMode(freePlayCheckbox.isChecked());
				puzzle.setEasyMode(easyCheckbox.isChecked());
				// Any checked id other than the 2D button, including none (-1), saves STYLE_3D.
				puzzle.setPuzzleStyle(radioGroup.getCheckedRadioButtonId() == R.id.radio_button_2d ?
						ActivityType.PuzzleStyle.STYLE_FLAT : ActivityType.PuzzleStyle.STYLE_3D);
			}

			@Override
			public void popoverViewWillShow(PopoverView view) {
			}

			@Override
			public void popoverViewDidShow(PopoverView view) {
			}

			@Override
			public void popoverViewDidDismiss(PopoverView view) {
			}
		});

		// Returned so the caller can dismiss it, which also saves the settings.
		return popoverView;
	}

}
