/*
 * Builds one Typeface per bundled font asset in the constructor and shows each as a row of the
 * user's text drawn in that font.
 */
package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvovan.lib.R;

/**
 * Lists the text sticker fonts, each row showing the user's text in its font
 */
public class FontListAdapter extends ArrayAdapter<Typeface> {

	// font.ttf, the text stickers' first font, is the fifth one
	private static final String[] FONTS = { "fonts/sans.ttf", "fonts/serif.ttf", "fonts/mono.ttf",
			"fonts/serif-italic.ttf", "font.ttf", "fonts/condensed-bold.ttf" };

	private String mUserText;

	public FontListAdapter(Context context, String userText) {
		super(context, R.layout.text_font_list_item);
		mUserText = userText;
		for (String font : FONTS) {
			// Typefaces are added in FONTS order, so row position i always shows FONTS[i].
			add(Typeface.createFromAsset(context.getAssets(), font));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Rows are inflated only when no recycled view is offered; a reused row just gets its text
		// and typeface reset.
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.text_font_list_item, parent, false);
		}
		TextView textView = (TextView) rowView.findViewById(R.id.font_list_item);
		textView.setText(mUserText);
		textView.setTypeface(getItem(position));
		return rowView;
	}
}
