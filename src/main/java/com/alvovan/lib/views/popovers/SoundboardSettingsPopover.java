/*
 * Shows a 250 by 120 dp settings popover for a soundboard activity with two checkboxes, one for
 * fun mode and one for flat mode. Each checkbox starts as the inverse of its model flag and can be
 * flipped by tapping its row. The model itself changes only when the popover is about to dismiss:
 * both checkboxes are then read and written back inverted.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.Utils;

public class SoundboardSettingsPopover {

	
	public static PopoverView showPopover(BaseActivity activity, ViewGroup parentView, View view, final MutableActivityType soundboard) {
		
		final PopoverView popoverView = new PopoverView(activity, R.layout.soundboard_settings_popover_layout);
		int width = (int) Utils.convertDpToPixel(250, activity);
		int height = (int) Utils.convertDpToPixel(120, activity);
		popoverView.setContentSizeForViewInPopover(new Point(width, height));
		
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 
				PopoverView.PopoverViewArrowDirectionDown | 
				PopoverView.PopoverViewArrowDirectionUp |
				PopoverView.PopoverViewArrowDirectionLeft | 
				PopoverView.PopoverViewArrowDirectionRight, 
				true, -1, -1);
		
		final CheckBox soundFunCheckbox = (CheckBox)popoverView.findViewById(R.id.sound_fun_mode_check_box);
		// The display is inverted: if isSoundFunMode returns true, the box starts unchecked.
		soundFunCheckbox.setChecked(!soundboard.isSoundFunMode());
		
		// The whole row acts as the toggle, which gives a larger target than the checkbox.
		popoverView.findViewById(R.id.sound_fun_mode_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundFunCheckbox.setChecked(!soundFunCheckbox.isChecked());
			}
		});
		
		final CheckBox soundFlatCheckbox = (CheckBox)popoverView.findViewById(R.id.sound_flat_mode_check_box);
		// Same inverted mapping as fun mode: a true flat-mode flag shows as unchecked.
		soundFlatCheckbox.setChecked(!soundboard.isSoundFlatMode());
		
		popoverView.findViewById(R.id.sound_flat_mode_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundFlatCheckbox.setChecked(!soundFlatCheckbox.isChecked());
			}
		});
		
		// The checkbox state is read at will-dismiss time, while the views still exist. Both
		// setters run on every dismissal, even when nothing was toggled.
		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
			
			@Override
			public void popoverViewWillDismiss(PopoverView view) {
				soundboard.setSoundFunMode(!soundFunCheckbox.isChecked());
				// Negating again restores the model meaning. For example, an unchecked box stores
				// true.
				soundboard.setSoundFlatMode(!soundFlatCheckbox.isChecked());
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
		
		return popoverView;
	}
	
}
