/*
 * Binds a list of Photo items to page thumbnails and lets the user pick one page as selected. The
 * selected index and each page's description live in a PagesAdapterListener, not in the adapter.
 * getView asks the listener on every bind. A tap on a row or its thumbnail writes the new index
 * back and calls notifyDataSetChanged, so every visible row redraws with the right frame and text
 * color. Both frame drawables and the typeface are built once and shared by all rows.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.UiUtils;

import java.util.List;

public class PagesAdapter extends ArrayAdapter<Photo>
{
	public static interface PagesAdapterListener
	{
		int getSelectedPageIndex();
		void setPageSelectedIndex(int index);
		String getPageDescription(int index);
	}
	
	/**
	 * Holds the child views of one inflated page_item; it is kept as the row's tag so reused rows
	 * skip findViewById.
	 */
	private static class PageViewWrapper
	{
		ImageView pageImageView;
		TextView pageTextView;
		TextView questionTextView;
		ImageView linkImageView;
		ImageView engineImageView;
		View frameView;
		
		PageViewWrapper(View v)
		{
			pageImageView = (ImageView)v.findViewById(R.id.page_image_view);
			pageTextView = (TextView)v.findViewById(R.id.page_text_view);
			questionTextView = (TextView)v.findViewById(R.id.question_text_view);
			frameView = v.findViewById(R.id.frame_relative_layout);
			linkImageView = (ImageView)v.findViewById(R.id.link_image_view);
			engineImageView = (ImageView)v.findViewById(R.id.engine_image_view);
		}
	}

	PagesAdapterListener listener;
	//Save expensive bitmap operation
	BitmapDrawable frame;
	BitmapDrawable selectedFrame;
	Typeface normaltypeface;

	public PagesAdapter(Context context, List<Photo> items, PagesAdapterListener l) {
		// The -1 resource ids are never inflated because getView is overridden.
		super(context, -1, -1, items);
		
		Log.d("Bitmap", "Bitmap creating frames for table");
		frame = new BitmapDrawable(ImageUtils.decodeResource(context.getResources(), com.alvovan.lib.R.drawable.frame));
		selectedFrame = new BitmapDrawable(ImageUtils.decodeResource(context.getResources(), com.alvovan.lib.R.drawable.frame_selcted));

		
		normaltypeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");
		
		listener = l;
	}

	/**
	 * Handles touches on the thumbnail: a press tints the background with a black overlay of alpha
	 * 25 out of 255, about 10%, and a release or cancel clears it. It uses the background drawable
	 * that getView sets before installing this listener.
	 */
	private View.OnTouchListener touchListenerForPosition(final int position) {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getBackground().setColorFilter(Color.argb(25, 0, 0, 0),
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.getBackground().clearColorFilter();

					Rect r = new Rect();
					v.getHitRect(r);
					v.invalidate();

					// Event coordinates are relative to v, but getHitRect is in parent
					// coordinates, so v's left and top are added. A release at (5, 5) on a view at
					// left 100, top 40 is tested as (105, 45), and only a release inside the view
					// selects the page.
					if (r.contains((int) event.getX() + v.getLeft(),
							(int) event.getY() + v.getTop())) {
						listener.setPageSelectedIndex(position);
						notifyDataSetChanged();
					}
					
					v.invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}

				return true;
			}
		};
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (parent == null || this.listener == null) {
			return null;
		}

		View v = convertView;

		PageViewWrapper viewWrapper;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.page_item, null);
			viewWrapper = new PageViewWrapper(v);
			UiUtils.setTypefaceToAllObject(v, normaltypeface);
			v.setTag(viewWrapper);
		}
		else
		{
			viewWrapper = (PageViewWrapper)v.getTag();
		}

		Photo photo = getItem(position);

		// Recomputed on each bind, so a recycled view never keeps an old highlight.
		boolean selected = listener.getSelectedPageIndex() == position;
		
		// The thumbnail, sized for the screen density, goes in the background, and the foreground
		// image is cleared.
		viewWrapper.pageImageView.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), photo.getThumbImage(getContext().getResources().getDisplayMetrics().densityDpi)));
		viewWrapper.pageImageView.setImageDrawable(null);
		
		viewWrapper.frameView.setBackgroundDrawable(selected ? selectedFrame : frame);

		int color = selected ? Color.WHITE : Color.rgb(15, 166, 219);
		viewWrapper.pageTextView.setTextColor(color);
		viewWrapper.questionTextView.setTextColor(color);
		viewWrapper.linkImageView.setVisibility(photo.isLinkIconVisible() ? View.VISIBLE : View.INVISIBLE);
		
		viewWrapper.engineImageView.setImageResource(photo.getEngineBitmapResource());
		
		// Pages are numbered from 1: position 0 shows "1".
		viewWrapper.pageTextView.setText("" + (position + 1));
		viewWrapper.questionTextView.setText(listener.getPageDescription(position));
		
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				listener.setPageSelectedIndex(position);
				notifyDataSetChanged();
			}
		});
	
		viewWrapper.pageImageView.setOnTouchListener(touchListenerForPosition(position));
		
		return v;
	}
}
