package com.alvovan.lib.artist;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

/**
 * Base of the sticker panels of the artist screen
 */
public abstract class StickerFragment extends Fragment {

	protected View mRootView;
	protected LinearLayout mProgressBarLayout;
	protected ArrayList<StickerPack> mStickerPackArrayList;

	/** The panel is as wide as a row of the sticker grid */
	protected void setFragmentWidth() {
		int width = getResources().getInteger(R.integer.sticker_pack_grid_column_num)
				* getResources().getDimensionPixelSize(R.dimen.sticker_pack_grid_item_size);
		mRootView.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
