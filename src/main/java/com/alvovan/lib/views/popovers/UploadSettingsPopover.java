/*
 * Shows a 200 by 250 dp popover listing IDTitle entries. Choosing one reports it to an
 * UploadSettingsListener and closes the popover. TitleAdapter draws each entry's title into a list
 * cell, reusing a recycled cell when one is given.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.server.PublishOptionsResponse.IDTitle;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class UploadSettingsPopover {
	
	/**
	 * Callback that receives the IDTitle the user picked from the list.
	 */
	public static interface UploadSettingsListener {
		
		public void settingSelected(IDTitle idTitle);
		
	}
	
	public static PopoverView showPopover(BaseActivity activity, ViewGroup parentView, View view, final List<IDTitle> list, final UploadSettingsListener listener) {
		
		final PopoverView popoverView = new PopoverView(activity, R.layout.upload_settings_popover_layout);
		int width = (int) Utils.convertDpToPixel(200, activity);
		int height = (int) Utils.convertDpToPixel(250, activity);
		popoverView.setContentSizeForViewInPopover(new Point(width, height));
		
		// Unlike the other popovers, which OR all four direction constants, this one passes a
		// single fixed arrow value.
		int arrows = 2;
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), arrows, true, -1, -1 );
		
		ListView listView = (ListView)popoverView.findViewById(R.id.list_view);
		// The resource id 0 is never used for drawing, because getView inflates its own cell
		// layout.
		TitleAdapter adapter = new TitleAdapter(activity, 0, list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With a null listener a tap does nothing and the popover stays open.
				if (listener != null) {
					// position can index list directly because the adapter was built on this same
					// list.
					listener.settingSelected(list.get(position));
					popoverView.dissmissPopover(true);
				}
			}
			
		});
		return popoverView;
	}
	
	private static class TitleAdapter extends ArrayAdapter<IDTitle> {
		public TitleAdapter(Context context, int textViewResourceId, List<IDTitle> objects) {
			super(context, textViewResourceId, objects);
		}
		
		/**
		 * Returns null when parent is null. Otherwise it inflates a new cell or reuses
		 * convertView, then sets the cell's title text from the item at position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if ( parent != null ){
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.upload_properties_list_view_cell, null);
				}
				else {
					v = convertView;
				}
				
				TextView textView = (TextView)v.findViewById(R.id.title_text_view);
				textView.setText(this.getItem(position).title);
			}
			return v;
		}
	}

}
