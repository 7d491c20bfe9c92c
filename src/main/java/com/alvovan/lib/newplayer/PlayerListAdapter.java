/*
 * Fills the player's drawer with PAGE_COUNT rows, one per pager page, and every row shows the same
 * photo frame image.
 */
package com.alvovan.lib.newplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alvovan.lib.R;

/**
 * The drawer list of the player: one row a pager page
 */
public class PlayerListAdapter extends ArrayAdapter<Integer> {

	/**
	 * The items are just the numbers 0 to 8; getView never reads them.
	 */
	private static final int PAGE_COUNT = 9;

	private int mLayoutRes;

	public PlayerListAdapter(Context context, int layoutRes) {
		super(context, layoutRes);
		mLayoutRes = layoutRes;
		for (int i = 0; i < PAGE_COUNT; i++) {
			add(i);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, and only fresh rows are inflated.
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(mLayoutRes, parent, false);
		}
		ImageView imageView = (ImageView) rowView.findViewById(R.id.itemImageView);
		imageView.setImageResource(R.drawable.photo_frame);
		return rowView;
	}
}
