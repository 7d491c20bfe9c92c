/*
 * Draws shelf bitmaps behind a GridView's items, one per row, with a separate top shelf for the
 * first row. Two resources, chosen by screen size, are decoded once and scaled to a shelf size
 * that halves in portrait. dispatchDraw tiles them from the first child's top so they scroll with
 * the items, then draws the children over them.
 */
package com.alvovan.lib.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.ImageUtils;

/**
 * This class represents the look of the bookcase window
 */
public class BookCaseView extends GridView {

	// //////////////////////////////////////// ////////////////////////////////////////
	// Members //
	// //////////////////////////////////////// ////////////////////////////////////////
	private Context mContext;
	/**
	 * background and backgroundTop are the drawn copies at shelf size; the other two are the
	 * decoded sources they are scaled from.
	 */
	private Bitmap background, backgroundTop, mShelfBackground,
			mBackgroundTopSmall;
	/**
	 * Row width and height as drawn, after any portrait halving.
	 */
	private int mShelfWidth, mShelfHeight;

	// //////////////////////////////////////// ////////////////////////////////////////
	// Constructor //
	// //////////////////////////////////////// ////////////////////////////////////////
	public BookCaseView(Context context, AttributeSet attributes) {
		super(context, attributes);

		mContext = context;

		// setBitmaps must run first, because setBackground reads the decoded bitmaps.
		setBitmaps();
		setBackground();
		setUiIssues();
	}

	private void setUiIssues() {
		// Un-clickable, but still focusable.
		this.setClickable(false);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	private void setBitmaps() {

		mShelfBackground = ImageUtils.decodeResource(mContext.getResources(),
				isScreenLarge() ? R.drawable.green_shelv_with_rope
						: R.drawable.green_shelf_with_rope_phone);

		mBackgroundTopSmall = ImageUtils.decodeResource(
				mContext.getResources(), isScreenLarge() ? R.drawable.first_shelf
						: R.drawable.first_shelf_phone);
	}

	/**
	 * Calling this again rescales from the decoded sources using the current orientation.
	 */
	public void setBackground() {
		mShelfWidth = mShelfBackground.getWidth();
		mShelfHeight = mShelfBackground.getHeight();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			// For example, an 800×200 shelf is drawn at 400×100 in portrait.
			mShelfWidth /= 2;
			mShelfHeight /= 2;
		}

		background = Bitmap.createScaledBitmap(mShelfBackground, mShelfWidth,
				mShelfHeight, false);
		// Both bitmaps are scaled to the same size, so the top shelf takes exactly one row height.
		backgroundTop = Bitmap.createScaledBitmap(mBackgroundTopSmall,
				mShelfWidth, mShelfHeight, false);
	}

	/**
	 * Before API 11, the column count is estimated as view width divided by the first child's
	 * measured width, or -1 when there is no child or it has no width yet.
	 */
	private int getNumColumnsCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return getNumColumnsCompat11();
		} else {
			int columns = 0;
			int children = getChildCount();

			if (children > 0) {
				int width = getChildAt(0).getMeasuredWidth();
				if (width > 0) {
					columns = getWidth() / width;
				}
			}

			return columns > 0 ? columns : -1;
		}
	}

	private int getNumRows() {
		// Only attached child views are counted. For example, 7 children in 3 columns give 2.33,
		// rounded up to 3 rows; a -1 column count gives zero or fewer rows, so the loop draws no
		// plain shelves.
		float temp = (float) getChildCount() / getNumColumnsCompat();
		return (int) Math.ceil(temp);
	}

	@TargetApi(11)
	private int getNumColumnsCompat11() {
		return getNumColumns();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int top = 0;

		int count = getChildCount();
		if (count > 0) {
			View child = getChildAt(0);
			// Using the first child's top makes the shelves follow the scroll offset.
			top = child.getTop();
		}

		// Draw whole shelfs part and offset them down.
		int shelfHeight = mShelfHeight;

		// Number of rows we should draw.
		int rowsNum = getNumRows();

		// When the grid is scrolled to its start, the top shelf takes the first row and the plain
		// shelves begin below it.
		if (getFirstVisiblePosition() == 0) {
			// The only shelf that needs to be rendered separately is the first.
			canvas.drawBitmap(backgroundTop, 0, top, null);
			top += backgroundTop.getHeight();
			rowsNum--;
		}

		for (int y = 0; y < rowsNum; y++) {
			// Shelves are painted before super.dispatchDraw, so the items appear on top of them.
			canvas.drawBitmap(background, 0, y * shelfHeight + top, null);
		}

		// Draw childs
		super.dispatchDraw(canvas);
	}

	public boolean isScreenLarge() {
		// Masking keeps only the size bits of screenLayout.
		final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
