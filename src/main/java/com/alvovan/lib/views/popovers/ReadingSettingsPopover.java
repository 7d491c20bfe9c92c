/*
 * Shows a settings popover for a reading activity with two controls: a "tap to continue" checkbox
 * and a row that picks a linked photo to jump to. showPopover builds, sizes and displays the
 * popover. It then wires the checkbox, which holds the inverse of the activity's auto-advance flag
 * and is written back when the popover is about to dismiss. Tapping the jump row opens a
 * LinksPopover over the same parent. When that popover has fully dismissed, its chosen index
 * becomes the activity's link and updateLinkView redraws the thumbnail.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class ReadingSettingsPopover extends PopoverView {

	private List<MutablePhoto> links;
	private ImageView linkImageView;
	
	MutableActivityType readingActivity;
	
	public ReadingSettingsPopover(Context context, int resource) {
		super(context, resource);
	}
	
	public static PopoverView showPopover(final BaseActivity activity, final ViewGroup parentView, View view, final MutableActivityType readingActivity, final List<MutablePhoto> links) {
		
		final ReadingSettingsPopover popoverView = new ReadingSettingsPopover(activity, R.layout.reading_settings_popover_layout);
		// Content is 300 by 160 dp, converted to pixels for the current screen density.
		int width = (int) Utils.convertDpToPixel(300, activity);
		int height = (int) Utils.convertDpToPixel(160, activity);
		popoverView.setContentSizeForViewInPopover(new Point(width, height));
		
		// All four arrow directions are OR-ed together, so PopoverView may place the popover on
		// any side of the anchor view.
		popoverView.showPopoverFromRectInViewGroup(parentView, getFrameForView(view, -1, -1), 
				PopoverViewArrowDirectionDown | 
				PopoverViewArrowDirectionUp |
				PopoverViewArrowDirectionLeft |
				PopoverViewArrowDirectionRight, 
				true, -1, -1);
		
		final CheckBox checkbox = (CheckBox)popoverView.findViewById(R.id.tap_to_continue_check_box);
		// The checkbox is inverted against the model: checked means the activity does not move on
		// by itself once the question finishes playing.
		checkbox.setChecked(!readingActivity.shouldGoNextAfterQuestionFinishPlaying());
		
		// Tapping anywhere on the row flips the checkbox, not only the box itself.
		popoverView.findViewById(R.id.tap_to_continue_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkbox.setChecked(!checkbox.isChecked());
			}
		});
		
		// These three fields must be assigned before updateLinkView runs, because it reads all of
		// them.
		popoverView.readingActivity = readingActivity;
		popoverView.links = links;
		popoverView.linkImageView = (ImageView)popoverView.findViewById(R.id.jump_to_page_image_view);
		popoverView.updateLinkView();
		View jumpView = popoverView.findViewById(R.id.jump_to_page_layout);
		jumpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current link index is passed along with the same photo list, so the index
				// stored later refers to this list.
				final LinksPopover popover = LinksPopover.showPopover(activity, parentView, v, links, readingActivity.getLinkToPhoto());
				
				popover.setDelegate(new PopoverView.PopoverViewDelegate() {

					@Override
					public void popoverViewWillShow(PopoverView view) {
					}

					@Override
					public void popoverViewWillDismiss(PopoverView view) {
					}

					@Override
					public void popoverViewDidShow(PopoverView view) {
					}

					@Override
					public void popoverViewDidDismiss(PopoverView view) {
						// The selection is stored only once the child popover has fully dismissed.
						// updateLinkView then shows the new thumbnail in this still-open popover.
						readingActivity.setLinkToOtherPhoto(popover.selectedPhotoIndex);
						popoverView.updateLinkView();
					}
					
				});
				
			}
		});
		
		
		
		popoverView.setDelegate(new PopoverViewDelegate() {
			@Override
			public void popoverViewWillDismiss(PopoverView view) {
				// The checkbox is inverted back when written, and the write happens once per
				// dismissal rather than on each toggle.
				readingActivity.setAdvance(!checkbox.isChecked());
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
	
	/**
	 * If the activity links to a photo, shows that photo's thumbnail at the screen's density. The
	 * link index must be a valid position in links. Otherwise the image is made INVISIBLE, so the
	 * layout keeps its space.
	 */
	private void updateLinkView() {
		if (readingActivity.shouldLinkToPhoto()) {
			linkImageView.setVisibility(View.VISIBLE);
			int density = this.getContext().getResources().getDisplayMetrics().densityDpi;
			Bitmap bmp = links.get(readingActivity.getLinkToPhoto()).getThumbImage(density);
			linkImageView.setImageBitmap(bmp);
		}
		else {
			linkImageView.setVisibility(View.INVISIBLE);
		}
	}
	
}
