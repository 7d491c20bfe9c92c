/*
 * Lets the user pick one photo to link to, or clear the link, and leaves the result in the public
 * selectedPhotoIndex field for the caller to read after dismissal. PagesAdapter shows the photos
 * and asks back for the current selection and the page descriptions. Tapping any row or the delete
 * button updates the index and closes the popover.
 */
package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.dialogs.NoteDialog;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LinksPopover extends PopoverView {

	/**
	 * -1 means no photo is linked; any other value is an index into the photos list.
	 */
	public int selectedPhotoIndex = -1;

	public LinksPopover(Context context, int resource) {
		super(context, resource);
	}

	public static LinksPopover showPopover(final BaseActivity activity, final ViewGroup parentView, View origin, final List<MutablePhoto> photos, int initialState) {
		final LinksPopover popoverView = new LinksPopover(activity, R.layout.links_popover_layout);

		// The height grows by 140 dp per row, capped at three rows, plus 40 dp. One photo gives
		// 180 dp, five photos give 460 dp and an empty list gives 40 dp.
		int cellsCount = photos.size();

		if (cellsCount > 3) {
			cellsCount = 3;
		}

		int height = cellsCount * 140 + 40;

		popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(240, activity), (int) Utils.convertDpToPixel(height, activity)));
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(origin, -1, -1), 15, true, -1, -1);

		popoverView.setDissmissOnTouch(true);

		popoverView.selectedPhotoIndex = initialState;

		final View deleteButton = popoverView.findViewById(R.id.delete_link_button);
		// The delete button is shown only when a link already exists.
		deleteButton.setVisibility(initialState >= 0 ? View.VISIBLE: View.INVISIBLE);
		ListView listView = (ListView) popoverView.findViewById(R.id.pagesListView);
		// The photos are copied into a List<Photo> for the adapter, because a List<MutablePhoto>
		// is not assignable to List<Photo>.
		final List<Photo> photosIm = new ArrayList<Photo>(photos);

		final PagesAdapter adapter = new PagesAdapter(activity, photosIm, new PagesAdapter.PagesAdapterListener() {

			@Override
			public void setPageSelectedIndex(int selectedIndex) {
				deleteButton.setVisibility(View.VISIBLE);
				// Tapping the selected row again toggles the link off to -1. A page that is not
				// ready is still selected, but a note asks the user to add an activity to it.
				if (popoverView.selectedPhotoIndex == selectedIndex) {
					popoverView.selectedPhotoIndex = -1;

				} else {
					Photo photo = photosIm.get(selectedIndex);
					if (!photo.isReady()) {
						NoteDialog noteDialog = new NoteDialog();
						Bundle bundle = new Bundle();
						bundle.putString("title", activity.getString(R.string.add_activity));
						bundle.putString("note",
								activity.getString(R.string.please_add_an_activity_to_the_selected_page));
						noteDialog.setArguments(bundle);
						noteDialog.show(activity.getSupportFragmentManager(), "NoteDialog");
					}
					popoverView.selectedPhotoIndex = selectedIndex;
				}
				popoverView.dissmissPopover(true);
			}

			@Override
			public int getSelectedPageIndex() {
				return popoverView.selectedPhotoIndex;
			}

			@Override
			public String getPageDescription(int index) {
				return photos.get(index).getPhotoDescription();
			}
		});

		listView.setAdapter(adapter);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing stores -1 and dismisses; the caller applies the change in its dismiss
				// callback.
				popoverView.selectedPhotoIndex = -1;
				popoverView.dissmissPopover(true);
			}
		});

		UiUtils.setTypefaceToAllObject(popoverView,
				Typeface.createFromAsset(activity.getAssets(), "font-medium.ttf"));

		return popoverView;
	}

}
